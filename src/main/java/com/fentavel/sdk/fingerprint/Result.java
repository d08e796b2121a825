package com.fentavel.sdk.fingerprint;

import java.util.List;

/**
 * What a fingerprint command answered: its status (0 = success) and what came with it.
 */
public class Result {
    private final int error;
    private int arg1;
    private int arg2;
    private byte[] data;
    private List<Integer> list;

    public Result(int error) {
        this.error = error;
    }

    public Result(int error, byte[] data) {
        this.error = error;
        this.data = data;
    }

    public Result(int error, int arg1, int arg2, byte[] data) {
        this.error = error;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.data = data;
    }

    public Result(int error, List<Integer> list) {
        this.error = error;
        this.list = list;
    }

    public int getError() {
        return error;
    }

    public int getArg1() {
        return arg1;
    }

    public int getArg2() {
        return arg2;
    }

    public byte[] getData() {
        return data;
    }

    public List<Integer> getList() {
        return list;
    }
}

package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's start: holds the SmartPosJni singleton that SmartPosJni.getJni hands over, and hands
 * out the device classes built on it.
 *
 * 示例：
 * Sys sys = DriverManager.getInstance().getBaseSysDevice();
 */
public class DriverManager {

    private static DriverManager instance;
    /**
     * Static, so every DriverManager, including the ones SmartPosJni.getJni creates by reflection,
     * sees the jni it was given.
     */
    private static SmartPosJni jni;
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Public and without arguments, because SmartPosJni.getJni creates it by reflection.
     */
    public DriverManager() {
    }

    public static DriverManager getInstance() {
        if (instance == null) {
            synchronized (DriverManager.class) {
                if (instance == null) {
                    instance = new DriverManager();
                }
            }
        }
        if (jni == null) {
            SmartPosJni.getJni();
        }
        return instance;
    }

    /**
     * Called by SmartPosJni.getJni with the native singleton.
     */
    public void setJni(SmartPosJni smartPosJni) {
        jni = smartPosJni;
    }

    /**
     * One single-thread executor, so card searches run one after another.
     */
    public ExecutorService getSingleThreadExecutor() {
        return singleThreadExecutor;
    }

    public Sys getBaseSysDevice() {
        return Sys.getInstance(jni);
    }

    public Printer getPrinter() {
        return Printer.getInstance(jni);
    }
}

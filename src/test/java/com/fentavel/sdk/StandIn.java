/*
 * Gives the tests what the terminal wrote into the directory named by SMARTPOS_OUT: a File for a
 * name, its text as UTF-8, or a P4 bitmap decoded into a grid of booleans, whose black dots dark()
 * counts over a rectangle.
 */
package com.fentavel.sdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads what the stand-in terminal (stubs/SmartPosJni.c) wrote into SMARTPOS_OUT.
 */
public class StandIn {

    public static File out(String name) {
        // With SMARTPOS_OUT unset, getenv gives null and the File holds only the bare name,
        // relative to the working directory.
        return new File(System.getenv("SMARTPOS_OUT"), name);
    }

    public static String text(String name) throws IOException {
        return new String(Files.readAllBytes(out(name).toPath()), StandardCharsets.UTF_8);
    }

    /** A PBM (P4) image: dots[y][x] is true where the stand-in put a black dot. */
    public static boolean[][] pbm(String name) throws IOException {
        byte[] file = Files.readAllBytes(out(name).toPath());
        String[] header = new String(file, 0, 32, StandardCharsets.US_ASCII).split("\\s+");
        int width = Integer.parseInt(header[1]);
        int height = Integer.parseInt(header[2]);
        // Pixel data starts after the three header fields plus one whitespace byte after each;
        // e.g. "P4\n384 2\n" gives 2 + 3 + 1 + 3 = 9.
        int start = header[0].length() + header[1].length() + header[2].length() + 3;
        // Rows are padded to whole bytes: 384 dots take 48 bytes, 576 take 72.
        int row = (width + 7) / 8;
        boolean[][] dots = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bits run most significant first, so x = 383 is bit 0 of byte 47 in its row.
                dots[y][x] = (file[start + y * row + x / 8] >> (7 - x % 8) & 1) != 0;
            }
        }
        return dots;
    }

    /** How many black dots lie in the rectangle [x0, x1) x [y0, y1). */
    public static int dark(boolean[][] dots, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                count += dots[y][x] ? 1 : 0;
            }
        }
        return count;
    }
}

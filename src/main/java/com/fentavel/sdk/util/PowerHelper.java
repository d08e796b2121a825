package com.fentavel.sdk.util;

import android.os.Build;

public class PowerHelper {

    /**
     * Whether this terminal is a Z91, from its model name.
     */
    public static boolean isZ91() {
        return Build.MODEL != null && Build.MODEL.startsWith("Z91");
    }
}

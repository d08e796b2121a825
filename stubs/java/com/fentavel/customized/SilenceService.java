/*
 * Installs and uninstalls nothing: each request returns 0 and stores 0 or NOT_FOUND, depending on
 * whether the file or package exists. The next status query reports UNDER_WAY, and later ones
 * return that stored result.
 */
package com.fentavel.customized;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * STAND-IN for the terminal's silent-install service (com.fentavel.customized/.SilenceService),
 * another program on the terminal. It does not install anything: it checks what it is asked to
 * install or uninstall and answers the way the service does. Bind it where the terminal would,
 * e.g. under Robolectric with ShadowApplication.setComponentNameAndServiceForBindService.
 */
public class SilenceService extends Silence.Stub {

    /** queryInstallStatus while the last request is under way. */
    public static final int UNDER_WAY = 1;
    /** queryInstallStatus when the apk or the package is not there. */
    public static final int NOT_FOUND = -1;

    private final Context context;
    private int queriesUnderWay = 0;
    private int result = 0;

    public SilenceService(Context context) {
        this.context = context;
    }

    @Override
    public synchronized int runInstall(String path) {
        return start(path != null && new File(path).isFile());
    }

    @Override
    public synchronized int runUninstall(String packageName) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return start(installed);
    }

    /** The request is under way for the next status query, then done. */
    private int start(boolean found) {
        queriesUnderWay = 1;
        result = found ? 0 : NOT_FOUND;
        return 0;
    }

    @Override
    public synchronized int queryInstallStatus() {
        if (queriesUnderWay > 0) {
            queriesUnderWay--;
            return UNDER_WAY;
        }
        return result;
    }
}

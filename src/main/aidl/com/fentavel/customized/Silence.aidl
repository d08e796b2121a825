// The terminal's silent-install service (com.fentavel.customized/.SilenceService).
package com.fentavel.customized;

interface Silence {
    int runInstall(String path);
    int runUninstall(String packageName);
    int queryInstallStatus();
}

/*
 * Decides whether the current process may use this library: checkAPPInfo returns true only when
 * the process name read from /proc/<pid>/cmdline equals an entry in kalayPackageNames and
 * ActivityManager also reports that same name for the current pid. If either source fails or
 * disagrees, the result is false.
 */
package com.tutk.IOTC;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class APPInfo {
    private static final String[] kalayPackageNames = {"com.tutk.kalay"};

    // Reads the current process name from /proc/<pid>/cmdline.
    private static final String readCmdlineProcessName() {
        String procName = null;
        BufferedReader buffReader = null;
        int pid = android.os.Process.myPid();
        try {
            buffReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            procName = buffReader.readLine();
            // trim() also strips the trailing NUL bytes that pad cmdline, because String.trim
            // removes every edge char with code at most U+0020. A failed read leaves procName
            // null.
            if (!TextUtils.isEmpty(procName)) procName = procName.trim();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return procName;
    }

    /**
     * Scans the running app processes for the current pid. It returns "" when none matches, and ""
     * never equals a listed name.
     */
    private static final String getRunningProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String runningPorcess = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                runningPorcess = processInfo.processName;
                break;
            }
        }
        return runningPorcess;
    }

    private static final boolean isAllowedProcess(Context ctx, String runProc) {
        boolean result = false;
        int i = 0;
        for (String str : kalayPackageNames) {
            // A null runProc makes equals false. The && short-circuits, so ActivityManager is
            // queried only after the cmdline name matches a listed entry.
            if (str.equals(runProc) && getRunningProcessName(ctx).equals(runProc)) {
                result = true;
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Both lookups run on each call, and nothing is cached.
     */
    public static final boolean checkAPPInfo(Context context) {
        return isAllowedProcess(context, readCmdlineProcessName());
    }
}

/*
 * Restarts the app. On creation the activity reads the main process id from its intent, kills that
 * process and any other listed process named exactly like the package, then polls on the main
 * looper until none remains or a time cap passes. It then starts the package's launch intent in a
 * fresh task, finishes itself and kills its own process shortly afterwards. A static flag limits
 * the relaunch to once per process.
 */
package com.minedor.sim.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.util.List;

public class ConfigRestartActivity extends Activity {
    /**
     * The pid is read with getStringExtra, so an int extra under this key reads as null and gives
     * -1.
     */
    public static final String EXTRA_MAIN_PID = "main_pid";

    private static final String TAG = "ConfigRestartActivity";
    /**
     * Liveness is not checked until this long after onCreate; relaunch also waits this long before
     * killing its own process.
     */
    private static final long MIN_DELAY_MS = 300L;
    /**
     * Once elapsed time reaches this, relaunch runs even if a process still looks alive.
     */
    private static final long MAX_WAIT_MS = 1500L;
    private static final long POLL_MS = 50L;

    /**
     * -1 means unknown; killGameProcess skips any pid that is not positive.
     */
    private int mainPid = -1;
    private long startedAtMs;

    /**
     * Static, so it applies to every instance in this process, and a second call to relaunch
     * returns at once.
     */
    private static boolean relaunchStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before the poll starts, since every elapsed time is measured from it.
        startedAtMs = SystemClock.uptimeMillis();
        mainPid = readMainPid();

        killGameProcess();
        waitUntilGameProcessIsGone();
    }

    private int readMainPid() {
        Intent intent = getIntent();

        String value = null;

        if (intent != null) {
            value = intent.getStringExtra(EXTRA_MAIN_PID);
        }

        if (value == null) {
            return -1;
        }

        // For example "1234" gives 1234, while "abc" is logged and gives -1.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException unused) {
            Log.e(TAG, "Invalid main pid '" + value + "'.");

            return -1;
        }
    }

    private void killGameProcess() {
        int currentPid = Process.myPid();

        // Skips this process's own pid and the -1 used when no pid was read.
        if (mainPid > 0 && mainPid != currentPid) {
            Process.killProcess(mainPid);
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes == null) {
            return;
        }

        String packageName = getPackageName();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == currentPid) {
                continue;
            }

            // Only an exact match counts, so a process named with a suffix after the package name
            // is left running.
            boolean ownedByPackage = process.processName != null
                && packageName.equals(process.processName);

            if (ownedByPackage) {
                Process.killProcess(process.pid);
            }
        }
    }

    /**
     * Returns false when the service or process list is missing, so the poll then relaunches at
     * its first check.
     */
    private boolean isGameProcessAlive() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        if (processes == null) {
            return false;
        }

        String packageName = getPackageName();
        int currentPid = Process.myPid();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == currentPid) {
                continue;
            }

            if (process.pid == mainPid || packageName.equals(process.processName)) {
                return true;
            }
        }

        return false;
    }

    private void waitUntilGameProcessIsGone() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Trace: at 120 ms the check is put off; at about 300 ms liveness is first
                // checked; if a process is still alive at 1500 ms, relaunch runs anyway.
                long elapsedMs = SystemClock.uptimeMillis() - startedAtMs;

                if (elapsedMs < MIN_DELAY_MS) {
                    handler.postDelayed(this, POLL_MS);

                    return;
                }

                boolean gameIsAlive = isGameProcessAlive();

                if (!gameIsAlive || elapsedMs >= MAX_WAIT_MS) {
                    relaunch();

                    return;
                }

                handler.postDelayed(this, POLL_MS);
            }
        });
    }

    private void relaunch() {
        if (relaunchStarted) {
            return;
        }

        relaunchStarted = true;

        // A second pass also catches matching processes that appeared during the wait.
        killGameProcess();

        String packageName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            // CLEAR_TASK only takes effect together with NEW_TASK; the pair opens the app in a new
            // task with earlier activities removed.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            safedk_ConfigRestartActivity_startActivity_ccdc5619b557c6b9f771634b5ffa3866(this, launchIntent);
        } else {
            Log.e(TAG, "Launch intent was missing. The pending config stays on disk for the next open.");
        }

        finish();

        // End this restart process shortly after handing off the relaunch.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs MIN_DELAY_MS after the launch intent is handed off.
                Process.killProcess(Process.myPid());
            }
        }, MIN_DELAY_MS);
    }

    /**
     * Logs each call, then does nothing for a null intent.
     */
    public static void safedk_ConfigRestartActivity_startActivity_ccdc5619b557c6b9f771634b5ffa3866(ConfigRestartActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/minedor/sim/game/ConfigRestartActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}

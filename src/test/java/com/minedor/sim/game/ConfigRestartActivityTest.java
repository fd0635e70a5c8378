/*
 * Tests ConfigRestartActivity under Robolectric, which fakes the process list, process kills and
 * the main looper's clock. setUp clears the activity's static relaunch flag and fixes this
 * process's pid. Each test fills the activity manager's list with listProcesses, launches the
 * activity with start, and moves time forward with idle so that delayed posts run. The assertions
 * cover which pids get killed, when and how the game activity is relaunched, what is logged on bad
 * input, and the app's manifest attributes.
 */
package com.minedor.sim.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ConfigRestartActivityTest {
    /**
     * OWN_PID is the restart process itself and MAIN_PID is the game pid passed in the extra.
     * OTHER_PID is a process named exactly as the package, and SUFFIX_PID is another process of
     * the package with its own suffix.
     */
    private static final int OWN_PID = 100;
    private static final int MAIN_PID = 200;
    private static final int OTHER_PID = 300;
    private static final int SUFFIX_PID = 400;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // relaunchStarted is static and outlives each test in this JVM: start every test as a new process.
        Field relaunchStarted = ConfigRestartActivity.class.getDeclaredField("relaunchStarted");
        relaunchStarted.setAccessible(true);
        relaunchStarted.setBoolean(null, false);
        // Process.myPid() now returns OWN_PID, and the tests expect the activity never to kill
        // that pid before it finishes.
        ShadowProcess.setPid(OWN_PID);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void restartKillsTheGameAndRelaunchesItOnceItIsGone() {
        listProcesses(MAIN_PID, OTHER_PID, SUFFIX_PID);
        Activity activity = start("" + MAIN_PID);

        assertTrue(ShadowProcess.wasKilled(MAIN_PID));
        assertTrue(ShadowProcess.wasKilled(OTHER_PID));
        assertFalse(ShadowProcess.wasKilled(SUFFIX_PID));
        assertFalse(ShadowProcess.wasKilled(OWN_PID));

        // Only the suffixed process is left, so the game counts as gone. The relaunch is not sent
        // within 250 ms but has been sent by 300 ms.
        listProcesses(SUFFIX_PID);
        idle(250);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(50);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, UnityPlayerActivity.class), launch.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, launch.getFlags() & flags);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(OWN_PID));
        // The restart process kills itself only later: not yet when the launch is sent, but within
        // another 300 ms.
        idle(300);
        assertTrue(ShadowProcess.wasKilled(OWN_PID));

        // The static flag is still set, so a second start in the same process never relaunches,
        // even after the longest wait.
        Activity second = start("" + MAIN_PID);
        idle(1500);
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void relaunchesAfterTheLongestWaitWhenTheGameStaysListed() {
        listProcesses(MAIN_PID);
        Activity activity = start("" + MAIN_PID);

        // With the game always listed, the wait gives up at 1500 ms and relaunches anyway; 1450 ms
        // is still too early.
        idle(1450);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(50);
        assertEquals(new ComponentName(app, UnityPlayerActivity.class),
            shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void invalidMainPidIsLoggedAndThePackageIsStillKilled() {
        listProcesses(OTHER_PID);
        // A pid that is not a number is logged, but killing by process name still goes ahead.
        start("abc");

        assertEquals("Invalid main pid 'abc'.", ShadowLog.getLogsForTag("ConfigRestartActivity").get(0).msg);
        assertTrue(ShadowProcess.wasKilled(OTHER_PID));
    }

    @Test
    public void missingLaunchIntentIsLogged() {
        // With the game activity removed there is no launch intent, so after the 300 ms wait
        // nothing starts, and the activity logs and finishes.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, UnityPlayerActivity.class));
        listProcesses();
        Activity activity = start("" + MAIN_PID);

        idle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("ConfigRestartActivity").get(0).msg.startsWith("Launch intent was missing."));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applicationShowsItsNameIconAndNetworkSecurityConfig() {
        ApplicationInfo info = app.getApplicationInfo();

        assertEquals(app.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
        assertEquals(R.mipmap.app_icon, info.icon);
        assertEquals(R.xml.network_security_config, info.networkSecurityConfigRes);
    }

    /** Lists this restart process, named with its ":suffix", and the given pids under their test names. */
    private void listProcesses(int... pids) {
        String packageName = app.getPackageName();
        List<RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(new RunningAppProcessInfo(packageName + ":config_restart", OWN_PID, null));
        for (int pid : pids) {
            // SUFFIX_PID is named package:other and OTHER_PID gets the bare package name. Any
            // other pid, such as MAIN_PID, gets an unrelated name, so only its pid can match it.
            String name = pid == SUFFIX_PID ? packageName + ":other" : pid == OTHER_PID ? packageName : "main";
            processes.add(new RunningAppProcessInfo(name, pid, null));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    private static Activity start(String mainPid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigRestartActivity.class)
            .putExtra(ConfigRestartActivity.EXTRA_MAIN_PID, mainPid);
        // Only create() is called, so the kills asserted right after start must happen in
        // onCreate.
        return Robolectric.buildActivity(ConfigRestartActivity.class, intent).create().get();
    }

    private static void idle(long ms) {
        // idleFor advances the fake clock and runs every post due by then, and successive calls
        // add up: 250 ms followed by 50 ms reaches 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

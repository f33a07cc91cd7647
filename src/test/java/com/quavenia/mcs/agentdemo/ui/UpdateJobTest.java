/*
 * checkUpdate signs in, taps row 5 of the settings list, and runs the UpdateVersionService start
 * with type FORCE_CHECK that the tap requested. One test accepts the has_new_version dialog, runs
 * the UPDATE start, waits for an ACTION_VIEW intent for the downloaded APK, and checks its type,
 * file name, size and the service's foreground notification. The other sets the installed
 * versionName to 2.0.0 and expects the version_is_newest toast. run drains started services until
 * it finds the one of the wanted type, then executes it.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.services.UpdateVersionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.concurrent.Callable;

/** Settings' check update asks the stand-in for the newest version; a newer one is downloaded and installed. */
public class UpdateJobTest extends JobTestBase {

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        final LauncherActivity home = checkUpdate();
        waitFor("update dialog", 30, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null
                        && home.getString(R.string.has_new_version).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button makes the app request an UPDATE start, which run then executes.
        ShadowService download = shadowOf(run(home, UpdateVersionService.UPDATE));
        final Intent[] install = new Intent[1];
        waitFor("install intent", 30, new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(home).getNextStartedActivity();
                // Keeps the last ACTION_VIEW intent seen; other started activities are skipped.
                install[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
                return install[0] != null;
            }
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        assertEquals("mcs_agent_demo_2.0.0.apk", apk.getName());
        assertEquals(20480, apk.length());
        // The foreground notification id is the resource id R.string.update_version, and the
        // service must have left the foreground by the end.
        assertEquals(R.string.update_version, download.getLastForegroundNotificationId());
        assertTrue(download.isForegroundStopped());
    }

    @Test
    public void sameVersionIsNewest() throws Exception {
        // Changes the package info reported for the app to 2.0.0, the version named in the APK the
        // other test downloads, so the check finds nothing newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.quavenia.mcs.agent").versionName = "2.0.0";
        LauncherActivity home = checkUpdate();
        waitForToast(home.getString(R.string.version_is_newest), 30);
    }

    /** Signs in, opens settings and taps check update; runs the check the tap started. */
    private static LauncherActivity checkUpdate() throws Exception {
        final LauncherActivity home = signInAndEnter("bob@agents.test", "bob-pw2", "Sales");
        click(home, R.id.rdoBtn_me);
        waitFor("settings", 10, new Callable<Boolean>() {
            public Boolean call() {
                ListView l = (ListView) home.findViewById(R.id.lv_setting);
                // A count above 5 ensures row 5, the check-update row, exists before it is
                // clicked.
                return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 5;
            }
        });
        ((ListView) home.findViewById(R.id.lv_setting)).performItemClick(null, 5, 0);
        run(home, UpdateVersionService.FORCE_CHECK);
        return home;
    }

    /** Runs the UpdateVersionService start of this type that the app asked for, as Android would. */
    private static UpdateVersionService run(final Activity from, final int type) throws Exception {
        final Intent[] i = new Intent[1];
        waitFor("UpdateVersionService type " + type, 10, new Callable<Boolean>() {
            public Boolean call() {
                // Drains started services until it finds an UpdateVersionService intent whose TYPE
                // extra matches; a missing extra reads as -1. Intents that do not match are
                // discarded.
                for (Intent n; i[0] == null && (n = shadowOf(from).getNextStartedService()) != null; ) {
                    boolean update = UpdateVersionService.class.getName().equals(n.getComponent().getClassName());
                    i[0] = update && n.getIntExtra(UpdateVersionService.TYPE, -1) == type ? n : null;
                }
                return i[0] != null;
            }
        });
        // Services are not started automatically here, so the service is built from the captured
        // intent and given flags 0 and start id 1.
        return Robolectric.buildIntentService(UpdateVersionService.class, i[0]).create().startCommand(0, 1).get();
    }
}

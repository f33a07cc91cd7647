/*
 * Two tests. One starts CatchActivity with a package name and an array of crash-log lines as
 * intent extras, then reads each row back through the list adapter and checks which rows carry
 * spans. The other throws from a new thread under a SecurityManager that records System.exit, and
 * checks the exit status, that the process was killed, and that no activity was started.
 */
package com.quavenia.mcs.agentdemo.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import static org.robolectric.Shadows.shadowOf;

/** An uncaught exception ends the process as DemoApplication says; CatchActivity lists the crash log it is given. */
public class CrashJobTest extends JobTestBase {

    @Test
    public void catchActivityListsTheCrashLog() throws Exception {
        // A header line, a frame from the agentdemo package and a framework frame; only index 1,
        // the agentdemo frame, is expected to carry spans.
        String[] logs = {"java.lang.IllegalStateException: boom",
                "at com.quavenia.mcs.agentdemo.ui.LoginActivity.onClick(LoginActivity.java:120)", "at android.view.View.performClick(View.java:7448)"};
        CatchActivity a = Robolectric.buildActivity(CatchActivity.class, new Intent(RuntimeEnvironment.getApplication(), CatchActivity.class)
                .putExtra("extra_package", "com.quavenia.mcs.agent").putExtra("extra_crash_logs", logs)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_crash);
        assertEquals(logs.length, list.getAdapter().getCount());
        for (int i = 0; i < logs.length; i++) {
            // getView with a null convertView builds a fresh row each time, so the check does not
            // depend on the ListView having laid out its children.
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_trace);
            assertEquals(logs[i], row.getText().toString());
            // getSpans(0, 1, ...) finds only spans that touch the first character, so a row counts
            // as styled only if a span reaches its start.
            assertEquals(i == 1, row.getText() instanceof Spanned && ((Spanned) row.getText()).getSpans(0, 1, Object.class).length > 0);
        }
    }

    @Test
    public void uncaughtExceptionEndsTheProcess() throws Exception {
        // Uses a one-element array so the anonymous SecurityManager can write the status; -1 stays
        // if exit is never called.
        final int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing the manager denies nothing else the test or the app
            // does.
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                exit[0] = status;
                // Throwing here keeps System.exit from ending the JVM that runs the tests, after
                // the status is recorded.
                throw new SecurityException("the test JVM stays");
            }
        });
        try {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Nothing on this thread catches it, so it reaches the default
                    // uncaught-exception handler the application installed.
                    throw new IllegalStateException("boom");
                }
            });
            t.start();
            // Waits at most 10 s; if the handler has not exited by then, exit[0] is still -1 and
            // the first assertion fails.
            t.join(10000);
        } finally {
            // Runs in finally so later tests never run under the recording manager, even if the
            // thread or the join fails.
            System.setSecurityManager(null);
        }
        assertEquals(1, exit[0]);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

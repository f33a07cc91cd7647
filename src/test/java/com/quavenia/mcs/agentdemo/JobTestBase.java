package com.quavenia.mcs.agentdemo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandIns;

/** Job tests: the app under Robolectric (through DemoApplication) against the stand-ins from stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
        if (System.getenv("JOBLOG") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    /** Runs the main looper until the condition holds, or fails after the given seconds. */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static void waitForToast(final String text, int seconds) throws Exception {
        waitFor("toast " + text, seconds, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** Waits for the activity to start another of the given class and starts it, as Android would. */
    public static <T extends Activity> T next(final Activity from, Class<T> type, int seconds) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("start of " + type.getSimpleName(), seconds, new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(from).getNextStartedActivity();
                while (i != null && started[0] == null) {
                    started[0] = i;
                    i = null;
                }
                return started[0] != null;
            }
        });
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            fail("started " + started[0].getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<T> c = Robolectric.buildActivity(type, started[0]);
        return c.setup().get();
    }
}

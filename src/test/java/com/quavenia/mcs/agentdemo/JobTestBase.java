package com.quavenia.mcs.agentdemo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.CurrentConversationAdapter;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;
import com.quavenia.mcs.agentdemo.ui.LoginActivity;
import com.quavenia.mcs.agentdemo.ui.MainActivity;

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

    /** Signs in from the launcher screen as a user does; MainActivity opens. */
    public static MainActivity signIn(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.autoTv_email, email);
        type(login, R.id.edt_password, password);
        click(login, R.id.btn_login);
        return next(login, MainActivity.class, 30);
    }

    /** The row of a list whose text view {@code textId} shows {@code text}, laid out as the list shows it. */
    public static View row(final ListView list, final int textId, final String text, int seconds) throws Exception {
        final View[] found = new View[1];
        waitFor("row " + text, seconds, new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter a = list.getAdapter();
                for (int i = 0; a != null && i < a.getCount(); i++) {
                    View v = a.getView(i, null, list);
                    TextView t = (TextView) v.findViewById(textId);
                    if (t != null && text.equals(t.getText().toString())) {
                        found[0] = v;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Signs in and enters the workgroup shown as {@code workgroup}; the home screen opens. */
    public static LauncherActivity signInAndEnter(String email, String password, String workgroup) throws Exception {
        MainActivity main = signIn(email, password);
        ListView groups = (ListView) main.findViewById(R.id.lv_groups);
        View row = row(groups, R.id.tv_displayName, workgroup, 30);
        if (groups.getAdapter().getCount() > 1) { // the only workgroup is entered without a tap
            row.findViewById(R.id.rl_workgroup).performClick();
        }
        return next(main, LauncherActivity.class, 30);
    }

    /** The home screen's current-conversation list (a ViewPager page without an id), or null before it shows. */
    public static ListView currentConversations(Activity home) {
        return find(home.getWindow().getDecorView());
    }

    private static ListView find(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() instanceof CurrentConversationAdapter) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** The index of the row whose text view {@code id} shows {@code text}, or -1. */
    public static int position(ListView l, int id, String text) {
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Hands the finished activity's result to the one that started it, as Android does. */
    public static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}

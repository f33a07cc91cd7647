/*
 * Two tests drive LauncherActivity's settings list by row index: 0 workgroup, 1 account, 2 max
 * sessions, 3 status, 4 version, with the last adapter item acting as a footer that holds the
 * switch and logout buttons. The helpers click a row or footer button, fill the dialog it opens
 * and press its positive button through ok. standInSees polls the presence mode that StandIns
 * reports, so each UI change is checked on the server side as well as on the screen.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.StandIns;

/** The settings tab shows the account, max sessions and status, changes them, switches workgroup and logs out. */
public class SettingJobTest extends JobTestBase {

    @Test
    public void settingsShowAndChangeThenSwitchAndLogOut() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        ListView list = settings(home);
        shows(list, 0, "Sales");
        shows(list, 1, "alice@agents.test");
        // Five is the max session count shown right after sign-in.
        shows(list, 2, "5");
        shows(list, 3, home.getString(R.string.online));
        shows(list, 4, "1.0");

        setMax(list, "8");
        shows(list, 2, "8");
        // The screen and the SDK must agree on the new count.
        assertEquals(8, JXMcsManager.McsService.getInstance().getMaxSessionCount());

        // Item 1 sets invisible; the toast confirms it, the row then shows cs_leave, and the
        // server sees dnd.
        setStatus(list, 1);
        waitForToast(home.getString(R.string.invisiblestatus_tips), 30);
        shows(list, 3, home.getString(R.string.cs_leave));
        standInSees("dnd");
        setStatus(list, 0);
        waitForToast(home.getString(R.string.onlinestatus_tips), 30);
        standInSees("available");

        // Switching workgroup leaves the current one, so the server reports no mode at all.
        footer(list, R.id.btn_switch);
        MainActivity main = next(home, MainActivity.class, 30);
        standInSees(null);

        row((ListView) main.findViewById(R.id.lv_groups), R.id.tv_displayName, "Sales", 30).findViewById(R.id.rl_workgroup).performClick();
        home = next(main, LauncherActivity.class, 30);
        // Logging out returns to LoginActivity and also leaves the workgroup.
        footer(settings(home), R.id.btn_logout);
        next(home, LoginActivity.class, 30);
        standInSees(null);
    }

    @Test
    public void maxSessionsOverTheLimitOrNegativeAreRefused() throws Exception {
        LauncherActivity home = signInAndEnter("bob@agents.test", "bob-pw2", "Sales");
        ListView list = settings(home);
        shows(list, 2, "5");
        // 51 is refused with the setMaxRecvMoreThan toast.
        setMax(list, "51");
        waitForToast(home.getString(R.string.setMaxRecvMoreThan), 10);
        // The field takes digits only, so a negative count never reaches the SDK from the screen;
        // the SDK refuses one with 1802, which the screen shows as setMaxRecvNegative.
        setMax(list, "-3");
        waitForToast(home.getString(R.string.setMaxRecvillegal), 10);
        try {
            JXMcsManager.McsService.getInstance().setMaxSessionCount(-1);
            fail("negative max sessions accepted");
        } catch (JXException e) {
            assertEquals(1802, e.getErrorCode());
        }
        // After both refusals, the row and the SDK still hold 5.
        shows(list, 2, "5");
        assertEquals(5, JXMcsManager.McsService.getInstance().getMaxSessionCount());

        // Without a connection the change fails, and the row keeps its value.
        StandIns.drop("bob@agents.test");
        waitFor("disconnected", 30, new Callable<Boolean>() {
            public Boolean call() {
                return !JXMcsManager.Login.getInstance().isConnected();
            }
        });
        setMax(list, "9");
        waitForToast(home.getString(R.string.cant_connected_server), 10);
        shows(list, 2, "5");
    }

    /** Alice's presence mode in the workgroup as the stand-in keeps it; null: in no workgroup. */
    private static void standInSees(final String mode) throws Exception {
        waitFor("stand-in sees alice as " + mode, 30, new Callable<Boolean>() {
            public Boolean call() {
                String m = StandIns.agentMode("alice@agents.test");
                // A null mode means the wait succeeds only when the server reports no mode.
                return mode == null ? m == null : mode.equals(m);
            }
        });
    }

    private static ListView settings(LauncherActivity home) throws Exception {
        click(home, R.id.rdoBtn_me);
        final ListView[] list = new ListView[1];
        // The tab's list may not exist or have an adapter right after the click, so it is polled.
        waitFor("settings tab", 10, new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (ListView) home.findViewById(R.id.lv_setting);
                return list[0] != null && list[0].getAdapter() != null;
            }
        });
        return list[0];
    }

    private static void shows(final ListView list, final int row, final String value) throws Exception {
        waitFor("row " + row + " shows " + value, 30, new Callable<Boolean>() {
            public Boolean call() {
                // A fresh row is built from the adapter on each poll, so the value reflects
                // current data whether or not the list has laid out its children.
                View v = list.getAdapter().getView(row, null, list);
                return value.equals(((TextView) v.findViewById(R.id.tv_value)).getText().toString());
            }
        });
    }

    private static void setMax(ListView list, String value) throws Exception {
        list.performItemClick(null, 2, 0);
        waitFor("max dialog", 5, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_value) != null;
            }
        });
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_value)).setText(value);
        ok();
    }

    /** Picks item 0 (online) or 1 (invisible) in the status chooser. */
    private static void setStatus(ListView list, int item) throws Exception {
        list.performItemClick(null, 3, 0);
        waitFor("status dialog", 5, new Callable<Boolean>() {
            public Boolean call() {
                // Waits for a dialog with no built-in list of its own whose view tree still
                // contains a ListView; that nested list holds the status choices.
                return ShadowAlertDialog.getLatestAlertDialog().getListView() == null
                        && choices(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()) != null;
            }
        });
        // Checks the requested choice before OK applies it.
        choices(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).setItemChecked(item, true);
        ok();
    }

    /**
     * Searches depth first and returns v itself if it is a ListView, otherwise the first ListView
     * among its descendants, or null if there is none.
     */
    private static ListView choices(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = choices(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** Clicks a button of the list's footer, then OK in the confirmation. */
    private static void footer(ListView list, int button) throws Exception {
        // The footer is the adapter's last item; its button is clicked on a freshly built row
        // view.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(button).performClick();
        ok();
    }

    private static void ok() throws Exception {
        waitFor("dialog", 5, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the latest dialog is showing before pressing its positive button.
                return ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}

/*
 * Covers the agent's conversation lists in three flows. A visitor held in the wait queue is shown
 * with a join time and taken into a chat, and taking one who has already left gives a failure
 * toast. A visitor offered straight to the agent appears among current conversations with an
 * unread count, opens into a chat and is closed with a long press. The max session count set on
 * JXMcsManager's service picks the flow: 0 holds the visitor in the queue for a manual take, and 5
 * lets the session reach the agent with no tap. waitRow() and current() find the lists each flow
 * fills.
 */
package com.quavenia.mcs.agentdemo.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;

import org.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/** The wait queue, taking a visitor from it, and the current conversations. */
public class ConversationJobTest extends JobTestBase {

    @Test
    public void queuedVisitorIsListedAndTaken() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        JXMcsManager.McsService.getInstance().setMaxSessionCount(0); // no offers: the visitor waits
        // Cut to whole seconds, as the shown time has no milliseconds: a join at 12,345 ms becomes
        // 12,000 ms, so a row showing that same second still passes the lower bound below.
        long joined = System.currentTimeMillis() / 1000 * 1000;
        final Visitor v = new Visitor("v1");
        v.joinQueue("sales");
        click(home, R.id.rdoBtn_wait);
        View row = waitRow(home);
        // The join time is parsed back with the pattern the row shows, giving epoch milliseconds
        // at whole seconds.
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse(((TextView) row.findViewById(R.id.tv_jointime)).getText().toString()).getTime();
        // The shown time may lie anywhere from the start of the join's second to 60,000 ms after
        // it.
        assertTrue("join time " + shown, shown >= joined && shown < joined + 60000);
        row.findViewById(R.id.btn_recv).performClick();
        AgentChatActivity chat = next(home, AgentChatActivity.class, 30);
        // The chat is opened for shop_v1, the visitor's user v1 with the shop_ prefix.
        assertEquals("shop_v1", chat.getIntent().getStringExtra("username"));
        waitFor("visitor in the room", 30, new Callable<Boolean>() {
            public Boolean call() {
                // Two occupants: the visitor and a second party who joined after the take; the
                // message is sent only then.
                return v.room != null && v.room.getOccupants().size() == 2;
            }
        });
        v.say("I need help");
        row((ListView) chat.findViewById(R.id.messages_view), R.id.tv_message, "I need help", 30);
        v.close();
    }

    @Test
    public void takingAVisitorWhoLeftFails() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        JXMcsManager.McsService.getInstance().setMaxSessionCount(0);
        Visitor v = new Visitor("v2");
        v.joinQueue("sales");
        View row = waitRow(home);
        // The visitor leaves the queue over its own connection by sending a DepartQueuePacket to
        // the shop's sales workgroup; nextResultOrThrow blocks for the reply, or throws, so the
        // departure is done before the tap.
        v.connection.createPacketCollectorAndSend(new DepartQueuePacket("acme#shop_sales@workgroup." + Visitor.DOMAIN))
                .nextResultOrThrow();
        // The tap lands before the list learns that the visitor left: the take runs at once.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        // With the executor replaced, any AsyncTask the click starts runs inside performClick on
        // this thread.
        row.findViewById(R.id.btn_recv).performClick();
        waitForToast(home.getString(R.string.recv_failed), 30);
        v.close();
    }

    @Test
    public void offeredConversationIsListedOpenedAndClosed() throws Exception {
        final LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        // Up to five sessions are allowed, so the visitor is offered to the agent without a tap on
        // the wait list.
        JXMcsManager.McsService.getInstance().setMaxSessionCount(5);
        final Visitor v = new Visitor("v3");
        v.joinQueue("sales");
        waitFor("visitor in the room", 30, new Callable<Boolean>() {
            public Boolean call() {
                return v.room != null && v.room.getOccupants().size() == 2;
            }
        });
        v.say("Where is my order?");
        // current() gives the CurrentConversationFragment nested in ConversationFragment; its view
        // is the list itself.
        final ListView list = (ListView) current(home).getView();
        View row = row(list, R.id.txt_last_message, "Where is my order?", 30);
        // A single visitor message gives an unread count of 1, and the last-message time must not
        // be empty.
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.txt_last_message_time)).getText().length() > 0);
        list.performItemClick(row, 0, 0);
        assertEquals("shop_v3", next(home, AgentChatActivity.class, 10).getIntent().getStringExtra("username"));

        // The long press is made through the list's listener directly, and the positive button of
        // the dialog it shows confirms the close.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("conversation closed", 30, new Callable<Boolean>() {
            public Boolean call() {
                // Closed means the list is empty and one occupant, the visitor, is left in the
                // room.
                return list.getAdapter().getCount() == 0 && v.room.getOccupants().size() == 1;
            }
        });
        v.close();
    }

    /**
     * Waits until the wait-queue adapter exists and holds exactly one entry, then builds a fresh
     * view for row 0 with getView(0, null, queue), which callers read and click.
     */
    private static View waitRow(LauncherActivity home) throws Exception {
        final ListView queue = (ListView) home.findViewById(R.id.lv_waitQueue);
        waitFor("a waiting visitor", 30, new Callable<Boolean>() {
            public Boolean call() {
                return queue.getAdapter() != null && queue.getAdapter().getCount() == 1;
            }
        });
        return queue.getAdapter().getView(0, null, queue);
    }

    /**
     * Looks through the activity's fragments for a ConversationFragment and returns the first
     * CurrentConversationFragment among its children, or null if none is attached.
     */
    private static Fragment current(LauncherActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (c instanceof CurrentConversationFragment) {
                        return c;
                    }
                }
            }
        }
        return null;
    }
}

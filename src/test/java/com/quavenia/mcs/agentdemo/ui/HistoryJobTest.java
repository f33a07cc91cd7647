/*
 * The history helper runs a whole session. It signs in, lets a visitor queue and speak, closes the
 * conversation through a long click and the confirm button, then opens the history screen. There
 * it finds the visitor's row by display name and opens the past chat with chatType 2, checking
 * that the greeting is shown. The tests build on this: calling the visitor back into a live chat
 * (chatType 1), failing when the visitor has gone, and loading a second page of history by
 * scrolling.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen's history lists past visitors; one opens read-only with its history and is called back. */
public class HistoryJobTest extends JobTestBase {

    @Test
    public void pastVisitorIsCalledBack() throws Exception {
        final Visitor v = new Visitor("v2");
        AgentChatActivity past = history(v);
        assertEquals(View.GONE, past.findViewById(R.id.inputlayout).getVisibility());
        // Keeps the first room so the wait below can tell when the callback has placed the visitor
        // in a new one.
        final MultiUserChat first = v.room;
        click(past, R.id.tv_right);
        waitFor("visitor in a new session", 30, () -> v.room != first);
        AgentChatActivity live = next(past, AgentChatActivity.class, 30);
        // A called-back chat opens live with chatType 1, unlike the past chat, which opens with
        // chatType 2.
        assertEquals(1, live.getIntent().getIntExtra("chatType", -1));
        type(live, R.id.textinput, "Welcome back");
        click(live, R.id.textSendButton);
        waitFor("visitor hears the agent", 30, () -> v.heard("Welcome back"));
        v.close();
    }

    @Test
    public void offlineVisitorIsNotCalledBack() throws Exception {
        Visitor v = new Visitor("v1");
        AgentChatActivity past = history(v);
        // The visitor disconnects before the callback, so the tap must end in the recall-failed
        // toast.
        v.close();
        click(past, R.id.tv_right);
        waitForToast(past.getString(R.string.useroffline_recall_failed), 30);
    }

    /** 25 seeded past visitors (and any the other tests served): 20 a page, the end of the list loads more. */
    @Test
    public void scrollToTheEndLoadsAPageMore() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        click(home, R.id.iv_right);
        HistoryConversationActivity h = next(home, HistoryConversationActivity.class, 10);
        final ListView rows = (ListView) h.findViewById(R.id.lv_history);
        waitFor("first page", 30, () -> rows.getCount() > 0);
        // Exactly 20 rows must be on the first page, even though at least 25 exist.
        assertEquals(20, rows.getCount());
        // There is no real scrolling here, so once row 19 is the last visible row, the listener is
        // called directly with SCROLL_STATE_IDLE to trigger loading more.
        rows.setSelection(19);
        waitFor("last row shown", 10, () -> rows.getLastVisiblePosition() == 19);
        h.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // At least 25 rather than exactly 25, since visitors served by other tests may also be
        // listed.
        waitFor("next page", 30, () -> rows.getCount() >= 25);
    }

    /**
     * The visitor is served and the agent closes the session from current conversations; the home
     * screen's history lists the visitor, and the row opens the past chat.
     */
    private static AgentChatActivity history(final Visitor v) throws Exception {
        final LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        v.joinQueue("sales");
        waitFor("visitor in the room", 30, () -> v.room != null);
        // The greeting includes the visitor's user, so its row is unique in the list and can be
        // found by its last message.
        String hello = "Hello from " + v.user;
        v.say(hello);
        final ListView[] list = new ListView[1];
        // The one-element array lets the lambda keep the list it found for later steps.
        waitFor("current conversations", 30, () -> (list[0] = currentConversations(home)) != null);
        // The visitor's display name is read from the current row; the history screen lists the
        // visitor under that name in tv_visitorid.
        String name = ((TextView) row(list[0], R.id.txt_last_message, hello, 30).findViewById(R.id.txt_name)).getText().toString();
        // The long-click listener is called directly with the row's position; the positive button
        // then confirms closing the session.
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], null, position(list[0], R.id.txt_last_message, hello), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // position returns a negative value once no row shows the greeting, that is, after the
        // closed session leaves the list.
        waitFor("session closed", 30, () -> position(list[0], R.id.txt_last_message, hello) < 0);

        click(home, R.id.iv_right);
        HistoryConversationActivity h = next(home, HistoryConversationActivity.class, 10);
        ListView rows = (ListView) h.findViewById(R.id.lv_history);
        View r = row(rows, R.id.tv_visitorid, name, 30);
        assertEquals("Sales", ((TextView) r.findViewById(R.id.tv_groupName)).getText().toString());
        rows.performItemClick(r, position(rows, R.id.tv_visitorid, name), 0);
        AgentChatActivity past = next(h, AgentChatActivity.class, 10);
        assertEquals(2, past.getIntent().getIntExtra("chatType", -1));
        row((ListView) past.findViewById(R.id.messages_view), R.id.tv_message, hello, 30);
        return past;
    }
}

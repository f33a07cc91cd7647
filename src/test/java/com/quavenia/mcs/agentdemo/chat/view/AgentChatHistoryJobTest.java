package com.quavenia.mcs.agentdemo.chat.view;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * The chat's history pages (REST) on pull until none is left; long-press copies a text and
 * resends a failed one; the server's receipt, not the retries, ends a send.
 */
public class AgentChatHistoryJobTest extends JobTestBase {

    @Test
    public void historyPagesOnPullLongPressCopiesAndResends() throws Exception {
        final Visitor v = new Visitor("v2");
        signInAndEnter("bob@agents.test", "bob-pw2", "Sales");
        v.joinQueue("sales");
        waitFor("visitor in the room", 30, () -> v.room != null);
        for (int i = 1; i <= 21; i++) {
            v.say("line " + i);
            Thread.sleep(5);
        }
        waitFor("the room has them", 30, () -> v.heard("line 21"));
        AgentChatActivity chat = AgentChatJobTest.open("_v2");
        final ListView list = (ListView) chat.findViewById(R.id.messages_view);
        waitFor("first page", 30, () -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        assertEquals("line 2", text(list, 0));
        AgentChatFragment fragment = (AgentChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.fl_container);
        fragment.onRefresh();
        waitFor("earlier page", 30, () -> list.getAdapter().getCount() == 21);
        assertEquals("line 1", text(list, 0));
        fragment.onRefresh();
        waitForToast(chat.getString(R.string.not_more_message), 30);

        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_message).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("line 1", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());

        // A text the server did not acknowledge ends FAILED, as after its last retry; its long-press menu resends it.
        type(chat, R.id.textinput, "still there?");
        click(chat, R.id.textSendButton);
        waitFor("visitor hears it", 30, () -> heard(v, "still there?") == 1);
        List<JXMessage> all = fragment.conversation.getMessageList();
        JXMessage m = all.get(all.size() - 1);
        m.setStatus(JXMessage.Status.FAILED);
        JXChatManager.getInstance().notifyMessageFailed(m, 9999, "resend failed");
        waitFor("failed icon", 10, () -> failedIcon(list, "still there?") == View.VISIBLE);
        row(list, R.id.tv_message, "still there?", 1).findViewById(R.id.tv_message).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        waitFor("visitor gets it again", 30, () -> heard(v, "still there?") == 2);
        waitFor("row sent", 30, () -> failedIcon(list, "still there?") != View.VISIBLE);

        // The receipts released both sends: nothing is sent again once MessageSender's wait (30 s on the
        // device clock, which Robolectric moves only when told, then 5 s) is over.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(36));
        final long end = System.currentTimeMillis() + 40000;
        waitFor("the resend wait", 45, () -> System.currentTimeMillis() > end);
        assertEquals(2, heard(v, "still there?"));
    }

    private static int failedIcon(ListView list, String text) throws Exception {
        return row(list, R.id.tv_message, text, 1).findViewById(R.id.iv_send_failed).getVisibility();
    }

    /** How many times the visitor got this text from someone else in the room. */
    private static int heard(Visitor v, String text) {
        int n = 0;
        for (Message m : v.received) {
            n += m.getBody() != null && m.getBody().contains(JSONObject.quote(text)) && !m.getFrom().endsWith("/" + v.user) ? 1 : 0;
        }
        return n;
    }

    private static String text(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_message)).getText().toString();
    }
}

/*
 * Exercises the SDK's Config and Conversation APIs the way an app calls them after signing in and
 * entering the Sales workgroup. The Config setters must be persisted in a SharedPreferences file
 * named after the login user. Alice then sends four texts carrying the delivery and display flags,
 * and waits for server receipts to mark each one SENDED. Bob's answer asks for a display receipt,
 * and reading it must send a displayed event back to him. Re-entering the workgroup reloads the
 * stored conversations with the load size of two, after which they are removed one at a time and
 * then all at once.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;
import com.quavenia.mcs.entity.JXWorkgroup;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIns;

/** The SDK's settings (load size, receipt flags) and its conversations API, as an app calls them. */
public class SdkSettingsJobTest extends JobTestBase {

    @Test
    public void settingsPersistAndConversationsLoadSortCountAndRemove() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        JXMcsManager.Config config = JXMcsManager.Config.getInstance();
        // A load size of 2 is what limits each conversation to two messages once the workgroup is
        // re-entered at the end.
        config.setLoadMessageSize(2);
        config.setDeliveryRequired(true);
        config.setDisplayRequired(true);
        config.setAllowSendDisplay(true);
        // The preferences file is named by the login username. The flags are stored as the int 1,
        // and the default of -1 makes a missing key fail the check.
        SharedPreferences mine = home.getSharedPreferences(JXMcsManager.Login.getInstance().getLoginUsername(), 0);
        assertEquals(1, mine.getInt("delivery_required", -1));
        assertEquals(1, mine.getInt("display_required", -1));

        // Alice writes three messages to Bob and one to Carol; hers ask for delivery and display receipts.
        final Visitor bob = new Visitor("acme#mcs_bob", StandIns.token("bob@agents.test"));
        // Kept so the receipt wait can read the status of each sent message object, which the SDK
        // updates on that same object.
        final List<JXMessage> sent = new ArrayList<JXMessage>();
        for (String text : new String[] {"one", "two", "three"}) {
            sent.add(send("bob", text));
        }
        // Carol gives a second conversation, which is why two conversations are expected later.
        sent.add(send("carol", "four"));
        waitFor("bob hears alice", 30, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bob.heard("three");
            }
        });
        // Bob's plain client sends no receipts and Carol is offline: the server's receipt marks each SENDED.
        waitFor("server receipts", 30, new Callable<Boolean>() {
            public Boolean call() {
                for (JXMessage m : sent) {
                    // Each of the four must reach SENDED; any still pending keeps the wait going.
                    if (m.getStatus() != JXMessage.Status.SENDED) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The first message Bob got carries delivery and display set to 1 in its JSON body, the
        // flags set through Config.
        Message first = bob.received.get(0);
        JSONObject json = new JSONObject(first.getBody());
        assertEquals(1, json.getJSONObject("body").getInt("delivery"));
        assertEquals(1, json.getJSONObject("body").getInt("display"));

        // Bob answers asking for display: unread, first after sorting; reading it sends the receipt.
        Message answer = new Message(first.getFrom(), Message.Type.chat);
        // The answer swaps the from and to of Alice's JSON so that it addresses her, with display
        // set to 1 to request a display receipt.
        answer.setBody("{\"from\":\"" + json.getString("to") + "\",\"to\":\"" + json.getString("from")
                + "\",\"body\":{\"type\":1,\"msg\":\"hi\",\"delivery\":0,\"display\":1}}");
        bob.connection.sendStanza(answer);
        final JXMcsManager.Conversation conversations = JXMcsManager.Conversation.getInstance();
        waitFor("unread answer", 30, new Callable<Boolean>() {
            public Boolean call() {
                return conversations.getAllUnreadCount() == 1;
            }
        });
        // Sorting is expected to put the conversation holding the unread answer at index 0.
        conversations.sort();
        List<JXConversation> all = conversations.getAllConversations();
        assertEquals(2, all.size());
        assertEquals(1, all.get(0).getUnreadCount());
        // That conversation holds Alice's three texts followed by the answer, so index 3 is the
        // answer; marking it read makes the SDK send the display receipt.
        all.get(0).getMessageList().get(3).setAsRead();
        waitFor("display receipt", 30, new Callable<Boolean>() {
            public Boolean call() {
                for (Message m : bob.received) {
                    // Display receipts reach Bob as jabber:x:event extensions on his received
                    // messages.
                    MessageEvent e = m.getExtension("x", "jabber:x:event");
                    if (e != null && e.isDisplayed()) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Re-entering the workgroup loads the stored conversations, two messages each at most.
        JXMcsManager.McsService service = JXMcsManager.McsService.getInstance();
        JXWorkgroup sales = service.getCurrentWorkgroup();
        // Exiting and re-entering reloads conversations from storage, now capped by the load size
        // of 2.
        service.exitWorkGroup();
        service.enterWorkGroup(sales);
        all = conversations.getAllConversations();
        assertEquals(2, all.size());
        assertEquals(2, all.get(0).getMessageList().size());
        // removeConversation is expected to report one removal, and removeAllConversation the
        // single one left.
        assertEquals(1, conversations.removeConversation(all.get(1).getId()));
        assertEquals(1, conversations.removeAllConversation());
        conversations.loadAllConversations();
        // Reloading from storage afterwards finds nothing, showing that the removals were
        // persisted.
        assertEquals(0, conversations.getAllConversations().size());
        bob.close();
    }

    /**
     * Returns the same message object it sent, so the caller can watch its status change.
     */
    private static JXMessage send(String to, String text) {
        JXMessage m = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.SINGLE_CHAT, to, text, -1);
        JXMcsManager.Message.getInstance().sendMessage(m);
        return m;
    }
}

/*
 * Signs Alice in and opens the members tab, then watches Bob's status text as a second Smack
 * connection, wrapped by Visitor, takes Bob online and then to dnd through an AgentSession. Next
 * it taps Bob's row, sends a message from the single chat (chatType 0), finds it among the
 * messages Bob's connection received, and answers in the JSON form the SDK reads. The reply must
 * appear in the chat list. showsStatus polls the status view of the row matched by name.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.entity.JXMcsAgent;

import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.workgroup.agent.AgentSession;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;


import standin.StandIns;

/** The members tab lists the workgroup's agents with their status; a tap opens a single chat with one of them. */
public class MemberJobTest extends JobTestBase {

    @Test
    public void membersShowStatusAndChatWithAnAgent() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        click(home, R.id.rdoBtn_members);
        final ListView members = (ListView) home.findViewById(R.id.lv_members);
        // Before Bob connects, his row shows the cs_offline string.
        showsStatus(members, "Bob", home.getString(R.string.cs_offline));

        // Bob, a second agent, signs in on his own client with a token of the stand-in and goes online in Sales.
        Visitor bobClient = new Visitor("acme#mcs_bob", StandIns.token("bob@agents.test"));
        XMPPTCPConnection bob = bobClient.connection;
        final List<Message> bobGot = bobClient.received;
        // The workgroup address is a fixed name joined with "@workgroup." and Visitor.DOMAIN.
        AgentSession bobInSales = new AgentSession("acme#shop_sales@workgroup." + Visitor.DOMAIN, bob);
        bobInSales.setOnline(true);
        // An online agent shows an empty status text; dnd maps to the cs_leave string.
        showsStatus(members, "Bob", "");
        bobInSales.setStatus(Presence.Mode.dnd, "Do not disturb.");
        showsStatus(members, "Bob", home.getString(R.string.cs_leave));

        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            // Adapter items are JXMcsAgent; every row whose display name is Bob is clicked.
            if ("Bob".equals(((JXMcsAgent) members.getAdapter().getItem(i)).getDisplayName())) {
                members.performItemClick(null, i, 0);
            }
        }
        AgentChatActivity chat = next(home, AgentChatActivity.class, 10);
        assertEquals(0, chat.getIntent().getIntExtra("chatType", -1));
        type(chat, R.id.textinput, "Hello Bob");
        click(chat, R.id.textSendButton);
        final Message[] heard = new Message[1];
        waitFor("Bob hears Alice", 30, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (Message m : bobGot) {
                    // Scans all messages received so far and keeps the last one whose body
                    // contains the text; heard[0] keeps its earlier value otherwise.
                    heard[0] = m.getBody() != null && m.getBody().contains("Hello Bob") ? m : heard[0];
                }
                return heard[0] != null;
            }
        });
        // Bob answers in the SDK's wire format: the JSON's from/to are the agents' user names.
        JSONObject got = new JSONObject(heard[0].getBody());
        // The reply swaps the received JSON's from and to and goes to the full sender address of
        // the heard message; type 1 with msg carries the text.
        ChatManager.getInstanceFor(bob).createChat(heard[0].getFrom()).sendMessage("{\"from\":\"" + got.getString("to")
                + "\",\"to\":\"" + got.getString("from") + "\",\"body\":{\"type\":1,\"msg\":\"Hi Alice\"}}");
        row((ListView) chat.findViewById(R.id.messages_view), R.id.tv_message, "Hi Alice", 30);
        bob.disconnect();
    }

    private static void showsStatus(final ListView members, final String name, final String status) throws Exception {
        waitFor(name + " shown as '" + status + "'", 30, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // row itself waits up to 30 s on each poll for Bob's row, so the outer wait
                // restarts whenever the row is missing.
                return status.equals(((TextView) row(members, R.id.tv_name, name, 30).findViewById(R.id.tv_status)).getText().toString());
            }
        });
    }
}

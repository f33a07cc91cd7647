/*
 * Tests ending and transferring a live session from the agent's chat. Every test signs in an agent
 * and calls openChat, which queues visitor v3 and opens its chat. That sets v, which sid(),
 * session() and leave() all read. The tests then drive the exit, tag or transfer screens and check
 * the results through toasts, activity finishing, the session fetched over REST, and stanzas seen
 * on the visitor's connection. For transfers, agentOnline starts a second agent client whose
 * AgentSession accepts every transfer offer, and that client's joining the visitor's room proves
 * the transfer happened.
 */
package com.quavenia.mcs.agentdemo.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.ui.ExitConversationActivity;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;
import com.quavenia.mcs.agentdemo.ui.SelectTransferActivity;
import com.quavenia.mcs.agentdemo.ui.TransferActivity;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.workgroup.agent.AgentSession;
import org.jivesoftware.smackx.workgroup.agent.Offer;
import org.jivesoftware.smackx.workgroup.agent.OfferListener;
import org.jivesoftware.smackx.workgroup.agent.RevokedOffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIns;

/** Ending a session from the chat and transferring it to another agent or workgroup, with a live visitor v3. */
public class SessionEndJobTest extends JobTestBase {
    /**
     * v is assigned in openChat; bob is set only by the transfer-success tests, so leave checks it
     * for null.
     */
    private Visitor v, bob; // bob: the other agent's client

    @After
    public void leave() {
        v.close();
        if (bob != null) {
            bob.close();
        }
    }

    /** A tag and remark are saved, the invitation goes first, the agent quits the room, home drops the chat. */
    @Test
    public void agentEndsSessionWithTagAndRemark() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        AgentChatActivity chat = openChat(home);
        // Smack calls async listeners on its own threads while the test thread reads the list in
        // waitFor and index, so a copy-on-write list is used.
        final List<Stanza> seen = new CopyOnWriteArrayList<Stanza>();
        // The listener is registered before anything is sent, so the relative order of the rating
        // invitation and the quit presence is captured.
        v.connection.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza s) {
                seen.add(s);
            }
        }, new OrFilter(StanzaTypeFilter.PRESENCE, StanzaTypeFilter.MESSAGE));
        type(chat, R.id.textinput, "Anything else?");
        click(chat, R.id.textSendButton);
        waitFor("visitor hears the agent", 30, () -> v.heard("Anything else?"));

        click(chat, R.id.iv_right);
        // iv_right in the chat title bar opens the exit screen.
        ExitConversationActivity exit = next(chat, ExitConversationActivity.class, 30);
        pickTag(exit, "Consulting", "Pricing");
        type(exit, R.id.edt_remark, "Asked for prices");
        click(exit, R.id.btn_exit);
        // A successful exit returns to the launcher.
        next(exit, LauncherActivity.class, 30);

        // session() also asserts the saved remark; 11 is the tagId the server must record for this
        // parent and child pair.
        assertEquals(11, session("Asked for prices").getInt("tagId"));
        // A presence with status xOut marks the agent quitting the room.
        waitFor("agent quits the room", 30, () -> index(seen, "xOut") >= 0);
        int invite = index(seen, "Please rate this service");
        // index returns the first match, so the invitation's position must be lower than the first
        // xOut.
        assertTrue("evaluation invitation before the end", invite >= 0 && invite < index(seen, "xOut"));
        // The row is looked up by session id, so the chat must both finish and vanish from the
        // current conversations.
        waitFor("chat ends and home drops it", 10, () -> chat.isFinishing() && position(currentConversations(home), sid()) < 0);
    }

    /** Ending from the panel: a tag alone is set; a remark over the limit is refused first. */
    @Test
    public void panelSetsTagAloneAndRefusesLongRemark() throws Exception {
        AgentChatActivity chat = openChat(signInAndEnter("alice@agents.test", "alice-pw1", "Sales"));
        // panel finds the function-panel item by its label text, not by its position.
        ExitConversationActivity tag = panel(chat, R.string.session_tag_tips, ExitConversationActivity.class);
        pickTag(tag, "Complaint", null);
        // A 101-character remark is typed and must be refused before anything is saved.
        type(tag, R.id.edt_remark, new String(new char[101]).replace('\0', 'x'));
        click(tag, R.id.btn_exit);
        waitForToast(tag.getString(R.string.over_limit_remark), 30);
        // The refusal keeps the tag screen open, so the second attempt reuses the same screen.
        type(tag, R.id.edt_remark, "Late parcel");
        click(tag, R.id.btn_exit);
        waitForToast(tag.getString(R.string.set_session_tag_success), 30);
        assertEquals(2, session("Late parcel").getInt("tagId"));
        // Setting a tag on its own finishes only the tag screen; the chat stays open.
        assertTrue(tag.isFinishing() && !chat.isFinishing());
    }

    /** Transfer to an agent: Bob, online in Sales on his own client, is chosen; his client gets the session and this chat ends. */
    @Test
    public void agentTransfersSessionToBob() throws Exception {
        AgentChatActivity chat = openChat(signInAndEnter("alice@agents.test", "alice-pw1", "Sales"));
        // The second agent must be online before the list loads, so its row shows an empty status.
        bob = agentOnline("bob", "sales");
        TransferActivity transfer = transferTo(chat, "Bob", "");
        waitForToast(chat.getString(R.string.session_tansfer_success), 30);
        waitFor("Bob's client in the room", 30, () -> bob.room != null);
        // Both clients must be in the same room JID, the visitor's.
        assertEquals(v.room.getRoom(), bob.room.getRoom());
        assertTrue(chat.isFinishing() && transfer.isFinishing());
    }

    /** Transfer to a workgroup: Support's agent (Carol, on her own client) gets the session and this chat ends. */
    @Test
    public void agentTransfersSessionToWorkgroup() throws Exception {
        AgentChatActivity chat = openChat(signInAndEnter("alice@agents.test", "alice-pw1", "Sales"));
        bob = agentOnline("carol", "support");
        SelectTransferActivity select = panel(chat, R.string.transfer_session, SelectTransferActivity.class);
        row((ListView) select.findViewById(R.id.lv_select), R.id.tv_displayName, select.getString(R.string.transfer_session_group), 10)
                .findViewById(R.id.rl_workgroup).performClick();
        TransferActivity transfer = next(select, TransferActivity.class, 10);
        ListView groups = (ListView) transfer.findViewById(R.id.lv_transfer);
        row(groups, R.id.tv_displayName, "Support", 30);
        groups.performItemClick(null, position(groups, R.id.tv_displayName, "Support"), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(chat.getString(R.string.session_tansfer_success), 30);
        waitFor("Carol's client in the room", 30, () -> bob.room != null);
        assertEquals(v.room.getRoom(), bob.room.getRoom());
        assertTrue(chat.isFinishing() && transfer.isFinishing());
    }

    /** Transfer with the target offline: the mapped failure toast, the chat stays. */
    @Test
    public void transferToOfflineAgentIsRefused() throws Exception {
        AgentChatActivity chat = openChat(signInAndEnter("alice@agents.test", "alice-pw1", "Sales"));
        // No second agent is started, so the row is expected to show the offline status text.
        transferTo(chat, "Bob", chat.getString(R.string.cs_offline));
        waitForToast(chat.getString(R.string.transfer_customer_offline), 30);
        assertTrue(!chat.isFinishing());
    }

    /** An agent on its own client, online in the workgroup, accepting the offers of transfers. */
    private static Visitor agentOnline(String name, String workgroup) throws Exception {
        // The Visitor client class is reused as the agent's connection, authenticated with that
        // agent's token.
        Visitor agent = new Visitor("acme#mcs_" + name, StandIns.token(name + "@agents.test"));
        // The workgroup JID is built from a fixed prefix, the workgroup name and "@workgroup."
        // followed by Visitor.DOMAIN.
        AgentSession session = new AgentSession("acme#shop_" + workgroup + "@workgroup." + Visitor.DOMAIN, agent.connection);
        session.addOfferListener(new OfferListener() {
            public void offerReceived(Offer offer) {
                try {
                    // OfferListener cannot throw checked exceptions, so a failure is rethrown
                    // unchecked.
                    offer.acceptTransferOffer();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            public void offerRevoked(RevokedOffer revoked) {
            }
        });
        // Going online after the listener is added means no offer can arrive unhandled.
        session.setOnline(true);
        return agent;
    }

    /** Visitor v3 queues in Sales; the auto-accepted offer lands in current conversations, whose row opens the chat. */
    private AgentChatActivity openChat(final LauncherActivity home) throws Exception {
        v = new Visitor("v3");
        v.joinQueue("sales");
        // The room must be joined first because sid() reads v.room. The row is found by that
        // session id, not by position.
        waitFor("current conversation", 30, () -> v.room != null && currentConversations(home) != null && position(currentConversations(home), sid()) >= 0);
        ListView list = currentConversations(home);
        int i = position(list, sid());
        // The row view is passed, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return next(home, AgentChatActivity.class, 30);
    }

    /** Panel's transfer item, "to an agent", then the agent row once it shows the given status, confirmed. */
    private TransferActivity transferTo(AgentChatActivity chat, final String name, final String status) throws Exception {
        SelectTransferActivity select = panel(chat, R.string.transfer_session, SelectTransferActivity.class);
        row((ListView) select.findViewById(R.id.lv_select), R.id.tv_displayName, select.getString(R.string.transfer_session_user), 10)
                .findViewById(R.id.rl_workgroup).performClick();
        TransferActivity transfer = next(select, TransferActivity.class, 10);
        final ListView agents = (ListView) transfer.findViewById(R.id.lv_transfer);
        // row waits up to 30 s for the name's row; the outer wait repeats until its tv_status text
        // equals the expected status.
        waitFor(name + " shown as '" + status + "'", 30, () -> status.equals(((TextView) row(agents, R.id.tv_name, name, 30)
                .findViewById(R.id.tv_status)).getText().toString()));
        // Every row whose name matches is clicked, so the dialog that follows belongs to the last
        // match.
        for (int i = 0; i < agents.getAdapter().getCount(); i++) {
            if (name.equals(((TextView) agents.getAdapter().getView(i, null, agents).findViewById(R.id.tv_name)).getText().toString())) {
                agents.performItemClick(null, i, i);
            }
        }
        // The transfer asks for confirmation in an AlertDialog; its positive button sends the
        // transfer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return transfer;
    }

    private static <T extends Activity> T panel(AgentChatActivity chat, int item, Class<T> screen) throws Exception {
        click(chat, R.id.more_option);
        AdapterView<?> grid = (AdapterView<?>) chat.findViewById(R.id.function_panel);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter items are compared with the label string, so they must equal the
            // resource text exactly.
            if (chat.getString(item).equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        return next(chat, screen, 10);
    }

    /** Selects the parent tag and, if given, its child, once the stand-in's tags have loaded. */
    private static void pickTag(final ExitConversationActivity a, final String parent, final String child) throws Exception {
        final Spinner p = (Spinner) a.findViewById(R.id.sp_parent), c = (Spinner) a.findViewById(R.id.sp_child);
        // btn_exit becomes enabled only once the tags have loaded, so its state is used as the
        // signal.
        waitFor("tags", 30, () -> a.findViewById(R.id.btn_exit).isEnabled());
        p.setSelection(item(p, parent));
        // Picking a parent fills the child spinner's adapter, so the wait covers that before any
        // child is chosen.
        waitFor("tag " + parent, 10, () -> p.getSelectedItemPosition() == item(p, parent) && c.getAdapter() != null);
        if (child != null) {
            c.setSelection(item(c, child));
            waitFor("tag " + child, 10, () -> c.getSelectedItemPosition() == item(c, child));
        }
    }

    /**
     * Returns the first adapter position whose tv_tag text matches, or -1 when no row matches.
     */
    private static int item(Spinner s, String text) {
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            if (text.equals(((TextView) s.getAdapter().getView(i, null, s).findViewById(R.id.tv_tag)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private String sid() {
        return v.room.getRoom().substring(0, v.room.getRoom().indexOf('@'));
    }

    /** The session as the stand-in keeps it (REST GET), checked to carry the given remark. */
    private JSONObject session(String remarks) throws Exception {
        // A REST GET for this session, authenticated by the first agent's token in the X-Token
        // header.
        HttpURLConnection c = (HttpURLConnection) new URL(StandIns.restUrl() + "/rest/acme/sessions/" + sid()).openConnection();
        c.setRequestProperty("X-Token", StandIns.token("alice@agents.test"));
        InputStream in = c.getInputStream();
        // The \A delimiter makes Scanner return the whole body as one token, and the session
        // object is then taken from it.
        JSONObject s = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("session");
        in.close();
        assertEquals(remarks, s.getString("remarks"));
        return s;
    }

    private static int index(List<Stanza> seen, String text) {
        for (int i = 0; i < seen.size(); i++) {
            Stanza s = seen.get(i);
            // Presences are matched on their status and messages on their body.
            if (s instanceof Presence ? text.equals(((Presence) s).getStatus()) : text.equals(((Message) s).getBody())) {
                return i;
            }
        }
        return -1;
    }

    private static int position(ListView list, String sid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter items are JXConversation objects, matched on their session id.
            if (sid.equals(((JXConversation) list.getAdapter().getItem(i)).getSessionId())) {
                return i;
            }
        }
        return -1;
    }
}

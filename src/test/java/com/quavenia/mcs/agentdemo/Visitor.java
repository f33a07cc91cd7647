package com.quavenia.mcs.agentdemo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.workgroup.user.Workgroup;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import standin.StandIns;

/**
 * A visitor of the stand-in: a plain Smack client that joins a workgroup's queue, joins the
 * session room it is invited to, and sends and reads messages in the SDK's wire format.
 */
public class Visitor {
    public static final String DOMAIN = "im.test";
    public final String user;
    public final XMPPTCPConnection connection;
    public final List<Message> received = new CopyOnWriteArrayList<Message>();
    public volatile MultiUserChat room;

    /** Signs in as acme#shop_{name} with the seed password {name}-pw, e.g. "v1". */
    public Visitor(String name) throws Exception {
        this("acme#shop_" + name, name + "-pw");
    }

    /** Signs in as any account, e.g. agent "acme#mcs_bob" with StandIns.token("bob@agents.test"). */
    public Visitor(String user, String password) throws Exception {
        SmackConfiguration.getVersion();
        this.user = user;
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(DOMAIN)
                .setHost("127.0.0.1").setPort(StandIns.start().xmpp)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(tls)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).setResource("web").build());
        connection.connect();
        connection.login(user, password, "web");
        connection.addAsyncStanzaListener(new StanzaListener() {
            public void processPacket(Stanza m) {
                received.add((Message) m);
            }
        }, StanzaTypeFilter.MESSAGE);
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(new InvitationListener() {
            public void invitationReceived(org.jivesoftware.smack.XMPPConnection c, MultiUserChat muc, String inviter,
                    String reason, String password, Message message) {
                try {
                    muc.join(user);
                    room = muc;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Joins the queue of workgroup "sales" or "support". */
    public void joinQueue(String workgroup) throws Exception {
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("ip", "127.0.0.1");
        form.put("ipLocator", "本机");
        form.put("channelNo", "1");
        form.put("channelName", "web");
        new Workgroup("acme#shop_" + workgroup + "@workgroup." + DOMAIN, connection).joinQueue(form, null);
    }

    /** Sends a text message to the session room, in the SDK's JSON body. */
    public void say(String text) throws Exception {
        String to = room.getRoom();
        Message m = new Message(to, Message.Type.groupchat);
        m.setBody("{\"from\":\"" + user.substring(user.indexOf('_') + 1) + "\",\"to\":\"" + to + "\",\"body\":{\"type\":1,\"msg\":"
                + JSONObject.quote(text) + "}}");
        room.sendMessage(m);
    }

    /** The text of each message the room brought, as the SDK's JSON carries it. */
    public boolean heard(String text) throws Exception {
        for (Message m : received) {
            String body = m.getBody();
            if (body != null && body.startsWith("{") && new JSONObject(body).optJSONObject("body") != null
                    && text.equals(new JSONObject(body).getJSONObject("body").optString("msg"))) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        connection.disconnect();
    }
}

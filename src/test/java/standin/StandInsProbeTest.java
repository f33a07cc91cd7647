package standin;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smackx.workgroup.agent.TransferRequest;
import org.jivesoftware.smackx.workgroup.packet.RoomTransfer;
import org.jivesoftware.smackx.workgroup.packet.OfferExtension;
import org.jivesoftware.smackx.workgroup.packet.XAgentChatHistory;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import org.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import org.jivesoftware.smackx.workgroup.agent.AgentSession;
import org.jivesoftware.smackx.workgroup.agent.Offer;
import org.jivesoftware.smackx.workgroup.agent.OfferListener;
import org.jivesoftware.smackx.workgroup.agent.RevokedOffer;
import org.jivesoftware.smackx.workgroup.ext.history.AgentChatHistory;
import org.jivesoftware.smackx.workgroup.ext.macros.Macro;
import org.jivesoftware.smackx.workgroup.ext.macros.MacroGroup;
import org.jivesoftware.smackx.workgroup.ext.macros.Macros;
import org.jivesoftware.smackx.workgroup.packet.AgentInfo;
import org.jivesoftware.smackx.workgroup.packet.AgentStatus;
import org.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import org.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import org.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import org.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import org.jivesoftware.smackx.workgroup.packet.QueueDetails;
import org.jivesoftware.smackx.workgroup.packet.QueueOverview;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import org.jivesoftware.smackx.workgroup.packet.SessionID;
import org.jivesoftware.smackx.workgroup.user.Workgroup;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StandInsProbeTest {
    static final String WG = "http://jabber.org/protocol/workgroup", JIVE = "http://jivesoftware.com/protocol/workgroup";
    static StandIns.Ports ports;

    @BeforeClass
    public static void up() throws Exception {
        SmackConfiguration.getVersion();
        ports = StandIns.start();
        ProviderManager.addIQProvider("workgroups", WG, new AgentWorkgroups.Provider());
        ProviderManager.addIQProvider("offer", WG, new OfferRequestProvider());
        ProviderManager.addIQProvider("offer-revoke", WG, new OfferRevokeProvider());
        ProviderManager.addIQProvider("agent-status-request", WG, new AgentStatusRequest.Provider());
        ProviderManager.addExtensionProvider("agent-status", WG, new AgentStatus.Provider());
        ProviderManager.addIQProvider("agent-info", JIVE, new AgentInfo.Provider());
        ProviderManager.addIQProvider("macros", JIVE, new Macros.InternalProvider());
        ProviderManager.addIQProvider("chat-sessions", JIVE, new AgentChatHistory.InternalProvider());
        ProviderManager.addExtensionProvider("queue-status", WG, new QueueUpdate.Provider());
        ProviderManager.addExtensionProvider("session", JIVE, new SessionID.Provider());
        ProviderManager.addExtensionProvider("notify-queue-details", WG, new QueueDetails.Provider());
        ProviderManager.addExtensionProvider("transfer", WG, new RoomTransfer.Provider());
        ProviderManager.addExtensionProvider("offer", WG, new OfferExtension.OfferExtensionProvider());
        ProviderManager.addIQProvider("x-chat-sessions", JIVE, new XAgentChatHistory.InternalProvider());
        ProviderManager.addExtensionProvider(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE, new QueueOverview.Provider());
    }

    @AfterClass
    public static void down() {
        StandIns.stop();
    }

    static String http(String method, String path, String auth, String token, String body, int[] status, Map<String, String> hdrs)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ports.rest + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (token != null) c.setRequestProperty("X-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        status[0] = c.getResponseCode();
        if (hdrs != null) hdrs.put("WWW-Authenticate", c.getHeaderField("WWW-Authenticate"));
        InputStream in = status[0] < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static JSONObject token(String email, String pw) throws Exception {
        int[] st = new int[1];
        Map<String, String> h = new HashMap<String, String>();
        http("GET", "/rest/workgroup/token", null, null, null, st, h);
        assertEquals(401, st[0]);
        Map<String, String> d = new HashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(h.get("WWW-Authenticate"));
        while (m.find()) d.put(m.group(1), m.group(2));
        String uri = "/rest/workgroup/token", cnonce = UUID.randomUUID().toString();
        String resp = md5(md5(email + ":" + d.get("realm") + ":" + pw) + ":" + d.get("nonce") + ":00000001:" + cnonce + ":"
                + d.get("qop") + ":" + md5("GET:" + uri));
        String auth = "Digest username=\"" + email + "\",realm=\"" + d.get("realm") + "\",nonce=\"" + d.get("nonce") + "\",uri=\""
                + uri + "\",qop=\"" + d.get("qop") + "\",nc=\"00000001\",cnonce=\"" + cnonce + "\",response=\"" + resp
                + "\",opaque=\"" + d.get("opaque") + "\"";
        String body = http("GET", uri, auth, null, null, st, null);
        return st[0] == 200 ? new JSONObject(body) : new JSONObject().put("status", st[0]);
    }

    static XMPPTCPConnection login(String user, String pw, String res) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, null);
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("im.test")
                .setHost("127.0.0.1").setPort(ports.xmpp).setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCustomSSLContext(ctx).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .setResource(res).setConnectTimeout(20000).build());
        c.setPacketReplyTimeout(10000);
        c.connect();
        c.login(user, pw, res);
        return c;
    }

    static String recallError(XMPPTCPConnection c, IQ recall) throws Exception {
        recall.setStanzaId(org.jivesoftware.smack.packet.id.StanzaIdUtil.newStanzaId());
        try {
            c.createPacketCollectorAndSend(recall).nextResultOrThrow();
            return null;
        } catch (XMPPException.XMPPErrorException e) {
            return e.getXMPPError().getDescriptiveText(null);
        }
    }

    static XMPPTCPConnection agentLogin(String email, String pw, String node, String res) throws Exception {
        JSONObject t = token(email, pw);
        assertEquals(node, t.getString("username"));
        return login(node, t.getString("token"), res);
    }

    static AgentSession online(XMPPTCPConnection c, String wg, final BlockingQueue<Object> events) throws Exception {
        AgentSession as = new AgentSession(wg, c);
        as.addOfferListener(new OfferListener() {
            public void offerReceived(Offer o) { events.add(o); }
            public void offerRevoked(RevokedOffer o) { events.add(o); }
        });
        as.addInvitationListener(new WorkgroupInvitationListener() {
            public void invitationReceived(WorkgroupInvitation i) { events.add(i); }
        });
        as.setOnline(true);
        return as;
    }

    static Message say(XMPPTCPConnection from, MultiUserChat room, XMPPTCPConnection to, String body) throws Exception {
        PacketCollector col = to.createPacketCollector(new AndFilter(MessageTypeFilter.GROUPCHAT, FromMatchesFilter.create(room.getRoom())));
        Message m = new Message(room.getRoom(), Message.Type.groupchat);
        m.setBody(body);
        room.sendMessage(m);
        Message got = col.nextResult(10000);
        col.cancel();
        return got;
    }

    @Test
    public void agentAndVisitorSession() throws Exception {
        assertEquals(404, token("nobody@agents.test", "x").getInt("status"));
        assertEquals(401, token("alice@agents.test", "wrong").getInt("status"));
        JSONObject t = token("alice@agents.test", "alice-pw1");
        XMPPTCPConnection agent = login("acme#mcs_alice", t.getString("token"), "mcs");
        assertEquals("acme#mcs_alice@im.test/mcs", agent.getUser());
        AgentWorkgroups q = new AgentWorkgroups(agent.getUser());
        q.setTo("workgroup.im.test");
        AgentWorkgroups r = (AgentWorkgroups) agent.createPacketCollectorAndSend(q).nextResultOrThrow();
        assertEquals("[acme#shop_sales@workgroup.im.test, acme#shop_support@workgroup.im.test]", r.getWorkgroups().toString());

        String wg = "acme#shop_sales@workgroup.im.test";
        BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(20);
        AgentSession as = online(agent, wg, events);
        assertEquals(2, as.getAgentRoster().getAgentItems().size());
        assertEquals("Alice", as.getAgent().getName());
        as.setStatus(Presence.Mode.available, 4);
        assertEquals(4, as.getAgent().getMaxChats());
        MacroGroup g = as.getMacros(false);
        Macro m = new Macro();
        m.setTitle("Hello");
        m.setResponse("Hello, how can I help?");
        g.addMacro(m);
        as.saveMacros(g);
        assertEquals("Hello, how can I help?", as.getMacros(false).getMacros().get(0).getResponse());

        XMPPTCPConnection visitor = login("acme#shop_v1", "v1-pw", "web");
        final BlockingQueue<MultiUserChat> vInv = new ArrayBlockingQueue<MultiUserChat>(5);
        MultiUserChatManager.getInstanceFor(visitor).addInvitationListener(new org.jivesoftware.smackx.muc.InvitationListener() {
            public void invitationReceived(org.jivesoftware.smack.XMPPConnection c, MultiUserChat room, String inviter, String reason,
                    String password, Message message) { vInv.add(room); }
        });
        Workgroup vw = new Workgroup(wg, visitor);
        assertTrue(vw.isAvailable());
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("ip", "10.1.2.3");
        form.put("ipLocator", "Springfield");
        form.put("question", "Where is my order?");
        vw.joinQueue(form, null);
        Offer offer = (Offer) events.poll(10, TimeUnit.SECONDS);
        assertEquals("acme#shop_v1@im.test", offer.getUserJID());
        assertEquals("10.1.2.3", offer.getIp());
        assertEquals("web", offer.getResource());
        offer.accept();
        WorkgroupInvitation inv = (WorkgroupInvitation) events.poll(10, TimeUnit.SECONDS);
        assertEquals(offer.getSessionID() + "@wkgroup.im.test", inv.getGroupChatName());
        assertEquals("other", inv.getType());
        assertEquals("acme#shop_v1@im.test", inv.getOffer().getUserJID());
        assertEquals("Springfield", inv.getIpLocator());
        MultiUserChat am = MultiUserChatManager.getInstanceFor(agent).getMultiUserChat(inv.getGroupChatName());
        am.join("acme#mcs_alice");
        MultiUserChat vm = vInv.poll(10, TimeUnit.SECONDS);
        assertNotNull(vm);
        vm.join("acme#shop_v1");
        assertEquals("{\"content\":\"hi there\"}", say(visitor, vm, agent, "{\"content\":\"hi there\"}").getBody());
        assertNotNull(say(agent, am, visitor, "{\"content\":\"welcome\"}"));

        int[] st = new int[1];
        JSONObject hist = new JSONObject(http("GET", "/rest/acme/shop/users/v1/messages/mcs?limit=0,10", null, null, null, st, null));
        assertEquals(2, hist.getJSONArray("chatLogs").length());
        assertEquals("acme#mcs_alice@im.test", hist.getJSONArray("chatLogs").getJSONObject(1).getString("from"));
        assertEquals(1, as.getXagentHistory("acme#mcs_alice@im.test", 100, null).getAgentChatSessions().size());

        // transfer to bob, who takes it; alice is kicked from the room
        XMPPTCPConnection bobC = agentLogin("bob@agents.test", "bob-pw2", "acme#mcs_bob", "mcs");
        BlockingQueue<Object> bobEvents = new ArrayBlockingQueue<Object>(20);
        online(bobC, wg, bobEvents);
        PacketCollector kicked = agent.createPacketCollector(new AndFilter(new StanzaTypeFilter(Presence.class),
                FromMatchesFilter.createFull(inv.getGroupChatName() + "/acme#mcs_alice")));
        as.sendRoomTransfer(RoomTransfer.Type.user, "acme#mcs_bob@im.test", offer.getSessionID(), "please take over");
        Offer tOffer = (Offer) bobEvents.poll(10, TimeUnit.SECONDS);
        assertTrue(tOffer.getContent() instanceof TransferRequest);
        tOffer.acceptTransferOffer();
        WorkgroupInvitation tInv = (WorkgroupInvitation) bobEvents.poll(10, TimeUnit.SECONDS);
        assertEquals("transfer", tInv.getType());
        assertEquals(visitor.getUser(), tInv.getUserJID());
        Presence k = (Presence) kicked.nextResult(10000);
        assertTrue(k.toXML().toString(), k.toXML().toString().contains("307"));
        MultiUserChat bm = MultiUserChatManager.getInstanceFor(bobC).getMultiUserChat(tInv.getGroupChatName());
        bm.join("acme#mcs_bob");
        assertEquals(0, as.getXagentHistory("acme#mcs_alice@im.test", 100, null).getAgentChatSessions().size());

        bm.leaveOut();
        Thread.sleep(300);
        JSONObject vis = new JSONObject(http("GET", "/rest/acme/shop/workgroups/sales/agents/bob%40agents.test/visitors?limit=0,10&workgroupName=sales",
                null, t.getString("token"), null, st, null));
        assertEquals(200, st[0]);
        assertEquals(1, vis.getJSONArray("users").getJSONObject(0).getInt("serviceCount"));
        assertEquals("acme#shop_v1@im.test", vis.getJSONArray("users").getJSONObject(0).getString("visitor"));

        IQ recall = new IQ("recall", WG) {
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.attribute("jid", "acme#shop_v1@im.test");
                xml.setEmptyElement();
                return xml;
            }
        };
        recall.setType(IQ.Type.set);
        recall.setTo(wg);
        assertNull(recallError(agent, recall));
        inv = (WorkgroupInvitation) events.poll(10, TimeUnit.SECONDS);
        assertEquals("recall", inv.getType());
        assertEquals("busy!@#" + State.node(inv.getGroupChatName()), recallError(agent, recall));
        visitor.disconnect();
        Thread.sleep(300);
        assertEquals("offline", recallError(agent, recall));
        agent.disconnect();
        bobC.disconnect();
    }

    @Test
    public void restEndpoints() throws Exception {
        int[] st = new int[1];
        String tok = token("carol@agents.test", "carol-pw3").getString("token");
        assertEquals(1, new JSONObject(http("GET", "/rest/acme/mcs/developer/config", null, null, null, st, null))
                .getJSONObject("developerConfig").getInt("endSessionSatisfyFlag"));
        assertEquals(3, new JSONObject(http("GET", "/rest/acme/mcs/satisfy", null, null, null, st, null)).getJSONArray("satisfyList").length());
        assertEquals(401, new JSONObject(http("GET", "/rest/acme/settings/tags", null, null, null, st, null)).getInt("code"));
        assertEquals(401, st[0]);
        assertEquals(3, new JSONObject(http("GET", "/rest/acme/settings/tags", null, tok, null, st, null)).getJSONArray("tags").length());
        JSONObject k = new JSONObject(http("POST", "/rest/acme/mcs/robot/questions/list", null, tok,
                "{\"question\":\"password\",\"pageSize\":1,\"pageNo\":2}", st, null));
        assertEquals(2, k.getInt("total"));
        assertEquals("How do I change my password?", k.getJSONArray("questionList").getJSONObject(0).getString("Question"));
        assertEquals(404, new JSONObject(http("GET", "/rest/acme/shop/crm?userName=v2&agentJidNode=x", null, tok, null, st, null)).getInt("code"));
        http("POST", "/rest/acme/shop/crm?userName=v2&agentJidNode=x", null, tok, "{\"serviceId\":\"acme\"}", st, null);
        http("POST", "/rest/acme/shop/crm?userName=v3&agentJidNode=x", null, tok, "{\"serviceId\":\"acme\"}", st, null);
        JSONObject c = new JSONObject(http("GET", "/rest/acme/shop/crm?userName=v2&agentJidNode=x", null, tok, null, st, null));
        String id = c.getJSONObject("customerInfoEntity").getString("id");
        assertEquals(8, c.getJSONArray("extendEntities").length());
        assertEquals(200, new JSONObject(http("PUT", "/rest/acme/shop/crm?agentJidNode=x", null, tok, "{\"id\":\"" + id
                + "\",\"nickName\":\"Vic\",\"mobile\":\"555\",\"sex\":\"2\",\"extendFields\":{\"EXT_SOURCE\":\"2\"}}", st, null)).getInt("code"));
        c = new JSONObject(http("GET", "/rest/acme/shop/crm?userName=v2&agentJidNode=x", null, tok, null, st, null));
        assertEquals("Vic", c.getJSONObject("customerInfoEntity").getString("nickName"));
        assertEquals(2, c.getJSONObject("customerInfoEntity").getInt("sex"));
        assertEquals("2", c.getJSONArray("extendEntities").getJSONObject(7).getString("fieldValue"));
        String id3 = new JSONObject(http("GET", "/rest/acme/shop/crm?userName=v3", null, tok, null, st, null))
                .getJSONObject("customerInfoEntity").getString("id");
        assertEquals(403, new JSONObject(http("PUT", "/rest/acme/shop/crm", null, tok, "{\"id\":\"" + id3 + "\",\"mobile\":\"555\"}",
                st, null)).getInt("code"));
        JSONObject v = new JSONObject(http("GET", "/rest/acme/mcs/sdk/version?sdkType=mcs_agent&paltform=android&versionType=2", null, null,
                null, st, null));
        String path = new URL(v.getString("filePath")).getPath();
        http("GET", path, null, null, null, st, null);
        assertEquals(200, st[0]);
        JSONObject sts = new JSONObject(http("GET", "/rest/acme/mcs/userconfig/carol/stsToken", null, tok, null, st, null));
        String date = "Mon, 01 Jan 2024 00:00:00 GMT";
        String toSign = "PUT\n\ntext/plain\n" + date + "\nx-oss-security-token:" + sts.getString("securityToken") + "\n/jxfiles/acme/mcs/a b.txt";
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(sts.getString("accessKeySecret").getBytes("UTF-8"), "HmacSHA1"));
        String sig = java.util.Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes("UTF-8")));
        HttpURLConnection put = (HttpURLConnection) new URL(StandIns.restUrl() + "/oss/jxfiles/acme/mcs/a%20b.txt").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "text/plain");
        put.setRequestProperty("Date", date);
        put.setRequestProperty("x-oss-security-token", sts.getString("securityToken"));
        put.setRequestProperty("Authorization", "OSS " + sts.getString("accessKeyId") + ":" + sig);
        put.getOutputStream().write("hello".getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
        HttpURLConnection bad = (HttpURLConnection) new URL(StandIns.restUrl() + "/oss/jxfiles/acme/mcs/a%20b.txt").openConnection();
        bad.setRequestProperty("Authorization", "OSS " + sts.getString("accessKeyId") + ":" + sig);
        assertEquals(403, bad.getResponseCode());
        String dms = new String(java.util.Base64.getDecoder().decode(System.getProperty("dms.configuration")), "UTF-8");
        assertEquals(ports.xmpp, new JSONObject(dms).getJSONArray("im").getJSONObject(0).getInt("port"));
    }
}

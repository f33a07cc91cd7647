package standin;

import static org.junit.Assert.*;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StandInsRoboProbeTest {
    @Test
    public void loginUnderRobolectric() throws Exception {
        SmackConfiguration.getVersion();
        StandIns.Ports p = StandIns.start();
        try {
            StandInsProbeTest.ports = p;
            JSONObject t = StandInsProbeTest.token("alice@agents.test", "alice-pw1");
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("im.test")
                    .setHost("127.0.0.1").setPort(p.xmpp).setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomSSLContext(ctx).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                    .setResource("mcs").build());
            c.connect();
            c.login("acme#mcs_alice", t.getString("token"), "mcs");
            assertTrue(c.isAuthenticated());
            System.out.println("verifier: " + HttpsURLConnection.getDefaultHostnameVerifier().getClass() + " loader "
                    + HttpsURLConnection.class.getClassLoader() + " json " + JSONObject.class.getClassLoader());
            c.disconnect();
        } finally {
            StandIns.stop();
        }
    }
}

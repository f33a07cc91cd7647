package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the stand-ins for the outside services the SDK calls (the IM server with its
 * workgroup and MUC services, the REST API with its download host and object store): start()
 * starts them all on loopback ports from the seed, makes a certificate for the XMPP domain, sets
 * the client trust (javax.net.ssl.trustStore and a default HostnameVerifier that checks the
 * certificate's names: the harness's part) and the SDK's settings: system property
 * "dms.configuration" (Base64 of the DMS configuration JSON, as ConfigProperties carries it) and
 * "oss.endpoint" (the object store base URL the OSS stand-in reads, also the DMS "oss.url").
 */
public final class StandIns {
    public static final String PASSWORD = "changeit";
    private static State state;
    private static Xmpp xmpp;
    private static Rest rest;

    private StandIns() {
    }

    /** Ports of a started set: XMPP (STARTTLS) and REST/files/OSS (plain HTTP), both on 127.0.0.1. */
    public static final class Ports {
        public final int xmpp, rest;

        Ports(int xmpp, int rest) {
            this.xmpp = xmpp;
            this.rest = rest;
        }
    }

    /**
     * Makes the certificate (once per machine) and sets the client trust: javax.net.ssl.trustStore and
     * the default HostnameVerifier. start() calls it; under Robolectric call it before anything in the
     * JVM first uses TLS, since Conscrypt keeps the first default trust manager it builds.
     */
    public static synchronized File trust() throws Exception {
        File dir = tls(new JSONObject(Seed.JSON).getString("domain"));
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.jks").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        HttpsURLConnection.setDefaultHostnameVerifier(new CertNames());
        return dir;
    }

    public static synchronized Ports start() throws Exception {
        if (state != null) {
            return new Ports(xmpp.port, rest.port);
        }
        State st = new State(Seed.JSON);
        File dir = trust();
        KeyStore ks = load(new File(dir, "server.jks")), ts = load(new File(dir, "trust.jks"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        Xmpp x = new Xmpp(st);
        Rest r = new Rest(st, x);
        try {
            x.start(ssl);
            r.start();
        } catch (Exception e) {
            r.stop();
            x.stop();
            throw e;
        }
        state = st;
        xmpp = x;
        rest = r;
        System.setProperty("dms.configuration", dmsConfiguration());
        System.setProperty("oss.endpoint", ossUrl());
        return new Ports(x.port, r.port);
    }

    private static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(f);
        try {
            ks.load(in, PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        return ks;
    }

    public static synchronized void stop() {
        if (state != null) {
            rest.stop();
            xmpp.stop();
            state = null;
        }
    }

    /** The DMS configuration JSON pointing the im and rest hosts at the running stand-ins. */
    public static synchronized String dmsJson() {
        try {
            JSONObject ft = Rest.json("ImageMaxSize", 10240, "ImageSuffix", "jpg,png,gif,bmp", "FileMaxSize", 51200, "VoiceSuffix",
                    "mp3,m4a,acc,amr,3gp", "VoiceDuration", 60, "VideoSuffix", "mp4,3gp", "VideoDuration", 60);
            return Rest.json("code", 200, "message", "success", "version", "1.0", "validity", 3600, "timestamp",
                    System.currentTimeMillis(), "im", new JSONArray().put(Rest.json("domain", state.domain, "ip", "127.0.0.1", "port",
                            xmpp.port, "protocol", "xmpp")), "rest", new JSONArray().put(Rest.json("domain", state.domain, "ip",
                            "127.0.0.1", "port", rest.port, "protocol", "http")), "oss", Rest.json("url", ossUrl(), "secret",
                            Rest.md5(state.realm + rest.port)), "ft", ft).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** dms.configuration as ConfigProperties carries it: Base64 of dmsJson(). */
    public static String dmsConfiguration() throws Exception {
        return java.util.Base64.getEncoder().encodeToString(dmsJson().getBytes("UTF-8"));
    }

    /** Base URL of the object store; objects are at &lt;base&gt;/&lt;bucket&gt;/&lt;key&gt;. */
    public static synchronized String ossUrl() {
        return rest.base() + "/oss";
    }

    public static synchronized String restUrl() {
        return rest.base();
    }

    /** For a second agent in a test: a live token (the XMPP password) for the agent with this e-mail, as the token endpoint issues. */
    public static String token(String email) {
        synchronized (state) {
            return state.issueToken(state.agentByEmail(email), Rest.TOKEN_MILLIS);
        }
    }

    /** The server drops the XMPP connections of the agent with this e-mail (no stream error), as a lost network does. */
    public static void drop(String email) {
        String node;
        synchronized (state) {
            node = state.agentByEmail(email).node();
        }
        xmpp.drop(node);
    }

    /** The agent's presence mode ("available", "dnd") as the workgroup service keeps it; null while in no workgroup. */
    public static String agentMode(String email) {
        synchronized (state) {
            State.Agent a = state.agentByEmail(email);
            return a.online.isEmpty() ? null : a.mode;
        }
    }

    /** The agent's personal macros (quick replies) as the workgroup service keeps them: the macro-group XML, or null. */
    public static String macros(String email) {
        synchronized (state) {
            return state.agentByEmail(email).macros;
        }
    }

    /** What the download host serves at a file URL (http://files.storage.example/&lt;key&gt;): object jxfiles/&lt;key&gt;, null if none. */
    public static byte[] file(String url) {
        synchronized (state) {
            return state.objects.get("jxfiles/" + url.replaceFirst("^https?://[^/]+/", ""));
        }
    }

    /** A visitor's upload: keeps the bytes where the download host serves them at the URL. */
    public static void putFile(String url, byte[] bytes) {
        synchronized (state) {
            state.objects.put("jxfiles/" + url.replaceFirst("^https?://[^/]+/", ""), bytes);
        }
    }

    /** Keystore with a certificate for the domain (SAN dns:domain) and a trust store holding it, made once per machine. */
    private static File tls(String domain) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "standin-tls-" + domain);
        if (new File(dir, "trust.jks").isFile()) {
            return dir;
        }
        File tmp = new File(dir.getPath() + "." + System.nanoTime());
        tmp.mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        String ks = new File(tmp, "server.jks").getPath(), crt = new File(tmp, "server.crt").getPath();
        run(keytool, "-genkeypair", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
                "CN=" + domain, "-ext", "SAN=dns:" + domain, "-keystore", ks, "-storetype", "JKS", "-storepass", PASSWORD,
                "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "xmpp", "-keystore", ks, "-storepass", PASSWORD, "-rfc", "-file", crt);
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", crt, "-keystore",
                new File(tmp, "trust.jks").getPath(), "-storetype", "JKS", "-storepass", PASSWORD);
        if (!tmp.renameTo(dir) && !new File(dir, "trust.jks").isFile()) {
            throw new IllegalStateException("cannot place " + tmp + " at " + dir);
        }
        return dir;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        while (in.read() >= 0) {
            // drain
        }
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + cmd[1]);
        }
    }

    /** Accepts a host named by the certificate's DNS names (a leading "*." matches one label), else by its CN. */
    static final class CertNames implements HostnameVerifier {
        public boolean verify(String host, SSLSession session) {
            try {
                X509Certificate c = (X509Certificate) session.getPeerCertificates()[0];
                List<String> names = new ArrayList<String>();
                Collection<List<?>> alt = c.getSubjectAlternativeNames();
                for (List<?> n : alt == null ? new ArrayList<List<?>>() : alt) {
                    if (Integer.valueOf(2).equals(n.get(0))) {
                        names.add(String.valueOf(n.get(1)));
                    }
                }
                if (names.isEmpty()) {
                    for (Rdn r : new LdapName(c.getSubjectX500Principal().getName()).getRdns()) {
                        if ("CN".equalsIgnoreCase(r.getType())) {
                            names.add(String.valueOf(r.getValue()));
                        }
                    }
                }
                String h = host.toLowerCase();
                for (String n : names) {
                    n = n.toLowerCase();
                    if (n.equals(h) || n.startsWith("*.") && h.endsWith(n.substring(1))
                            && h.indexOf('.') == h.length() - n.length() + 1) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }
    }
}

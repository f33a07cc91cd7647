/*
 * Runs an embedded Vysper XMPP server on a loopback port picked by the OS, built from its own
 * parts. start wires the stanza relays, handler dictionaries, TLS context and modules, seeds the
 * group chat rooms from State's seed, then binds the MINA acceptor and records the port. start
 * must run before drop or relay, because both go through the runtime context it creates. stop
 * unbinds the acceptor, closes connectors, stops the workgroup and shuts down every executor added
 * to pools. Account checks are answered by State while holding its lock, and services send their
 * stanzas through relay.
 */
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountCreationException;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringExternalInboundStanzaRelay;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.core.base.BaseStreamStanzaDictionary;
import org.apache.vysper.xmpp.modules.core.bind.handler.BindIQHandler;
import org.apache.vysper.xmpp.modules.core.sasl.SASLStanzaDictionary;
import org.apache.vysper.xmpp.modules.core.session.SessionStanzaDictionary;
import org.apache.vysper.xmpp.modules.core.starttls.StartTLSStanzaDictionary;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.roster.RosterModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.servicediscovery.ServiceDiscoveryModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerFeatures;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

/**
 * Stand-in for the IM service's XMPP server: Apache Vysper 0.7 embedded on a free loopback port,
 * STARTTLS required (pinned to TLS 1.2, which MINA 2.0.2 handles), SASL PLAIN against State's
 * accounts (an agent's password is a token from the REST token endpoint). Own bootstrap instead of
 * XMPPServer: stanzas of a session are handled in order and delivered by one relay thread, the
 * requested resource is bound when free (a second login of the same user and resource ends the
 * first with a conflict stream error), presence errors reach the client, a taken chat or groupchat
 * message is acknowledged to its sender, and a session's end is passed to the MUC and workgroup
 * services as an unavailable presence.
 */
final class Xmpp {
    private static final String RESOURCE = "standin.resource";
    final State st;
    final Muc wkgroup = new Muc("wkgroup", new Conference("Sessions"));
    final Muc groupchat = new Muc("groupchat", new Conference("Groups"));
    final Workgroup workgroup;
    private final List<ExecutorService> pools = new ArrayList<ExecutorService>();
    private NioSocketAcceptor acceptor;
    private DefaultServerRuntimeContext ctx;
    int port;

    Xmpp(State st) {
        this.st = st;
        workgroup = new Workgroup(st, wkgroup);
    }

    void start(SSLContext tls) throws Exception {
        Entity server = new EntityImpl(null, st.domain, null);
        Accounts accounts = new Accounts();
        OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
        storage.add(accounts);
        storage.add(new MemoryRosterManager());
        Registry resources = new Registry();
        final ExecutorService relay = pool("standin-relay", true);
        DeliveringInternalInboundStanzaRelay internal = new DeliveringInternalInboundStanzaRelay(server, resources, accounts, null) {
            {
                executor.shutdown();
                executor = relay;
            }
        };
        DeliveringExternalInboundStanzaRelay external = new DeliveringExternalInboundStanzaRelay(pool("standin-ext", true));
        StanzaRelayBroker broker = new StanzaRelayBroker();
        broker.setInternalRelay(internal);
        broker.setExternalRelay(external);
        ServerFeatures features = new ServerFeatures();
        features.setAuthenticationMethods(Arrays.<SASLMechanism>asList(new Plain()));
        features.setRelayingToFederationServers(false);
        features.setStartTLSRequired(true);
        List<HandlerDictionary> dictionaries = new ArrayList<HandlerDictionary>();
        dictionaries.add(new BaseStreamStanzaDictionary());
        dictionaries.add(new StartTLSStanzaDictionary());
        dictionaries.add(new SASLStanzaDictionary());
        dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND, new BindIQHandler() {
            @Override
            protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext c, SessionContext s) {
                s.putAttribute(RESOURCE, Workgroup.text(stanza.getFirstInnerElement(), "resource"));
                return super.handleSet(stanza, c, s);
            }
        }));
        dictionaries.add(new SessionStanzaDictionary());
        dictionaries.add(new PresenceErrors());
        final StanzaProcessor ordered = new Ordered(pool("standin-in", false));
        ctx = new DefaultServerRuntimeContext(server, broker, features, dictionaries, resources) {
            @Override
            public StanzaProcessor getStanzaProcessor() {
                return ordered;
            }
        };
        ctx.setStorageProviderRegistry(storage);
        ctx.setTlsContextFactory(new org.apache.vysper.xmpp.cryptography.TLSContextFactory() {
            public SSLContext getSSLContext() {
                return pinned(tls);
            }
        });
        ctx.addModule(new ServiceDiscoveryModule());
        ctx.addModule(new RosterModule());
        broker.setServerRuntimeContext(ctx);
        internal.setServerRuntimeContext(ctx);
        external.setServerRuntimeContext(ctx);
        ctx.addModule(wkgroup);
        ctx.addModule(groupchat);
        ctx.addModule(workgroup);
        for (int i = 0; i < st.seed.getJSONArray("groups").length(); i++) {
            groupchat.seedGroup(st, st.seed.getJSONArray("groups").getJSONObject(i));
        }
        acceptor = new NioSocketAcceptor(1);
        acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
            @Override
            public ProtocolEncoder getEncoder(IoSession s) {
                return new StanzaWriterProtocolEncoder() {
                    @Override
                    public CharsetEncoder getSessionEncoder() {
                        return Charset.forName("UTF-8").newEncoder();
                    }
                };
            }
        }));
        XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
        handler.setServerRuntimeContext(ctx);
        acceptor.setHandler(handler);
        acceptor.setReuseAddress(true);
        acceptor.getSessionConfig().setTcpNoDelay(true);
        acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        port = acceptor.getLocalAddress().getPort();
    }

    void stop() {
        if (acceptor != null) {
            acceptor.unbind();
            acceptor.dispose();
        }
        if (ctx != null) {
            ctx.getServerConnectorRegistry().close();
        }
        workgroup.stop();
        for (ExecutorService p : pools) {
            p.shutdownNow();
        }
    }

    /** Closes the user's connections without a stream error, as a lost network does. */
    void drop(String node) {
        for (SessionContext s : ctx.getResourceRegistry().getSessions(new EntityImpl(node, st.domain, null))) {
            s.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
        }
    }

    /** Sends a stanza from a service; delivery is asynchronous, failures are dropped. */
    void relay(Stanza s) {
        try {
            ctx.getStanzaRelay().relay(s.getTo(), s, new IgnoreFailureStrategy());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ExecutorService pool(final String name, boolean single) {
        ThreadFactory f = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
        ExecutorService p = single ? Executors.newSingleThreadExecutor(f) : Executors.newCachedThreadPool(f);
        pools.add(p);
        return p;
    }

    /** The server side offers TLS 1.2 only: MINA 2.0.2 can lose data sent with the TLS 1.3 Finished. */
    static SSLContext pinned(final SSLContext d) {
        SSLContextSpi spi = new SSLContextSpi() {
            protected void engineInit(KeyManager[] k, TrustManager[] t, SecureRandom r) throws KeyManagementException {
                d.init(k, t, r);
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return d.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return d.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                return pin(d.createSSLEngine());
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return pin(d.createSSLEngine(host, port));
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return d.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return d.getClientSessionContext();
            }
        };
        return new SSLContext(spi, d.getProvider(), d.getProtocol()) {
        };
    }

    private static SSLEngine pin(SSLEngine e) {
        e.setEnabledProtocols(new String[] {"TLSv1.2"});
        return e;
    }

    /** Each session's stanzas run one after another (Vysper's pool reorders them and races the prolog). */
    private final class Ordered implements StanzaProcessor {
        private final ProtocolWorker worker = new ProtocolWorker();
        private final ExecutorService pool;
        private final Map<SessionContext, Serial> queues = Collections.synchronizedMap(new WeakHashMap<SessionContext, Serial>());

        Ordered(ExecutorService pool) {
            this.pool = pool;
        }

        public void processStanza(final ServerRuntimeContext c, final SessionContext s, final Stanza stanza,
                final SessionStateHolder h) {
            Serial q;
            synchronized (queues) {
                q = queues.get(s);
                if (q == null) {
                    queues.put(s, q = new Serial());
                }
            }
            q.add(new Runnable() {
                public void run() {
                    worker.processStanza(c, s, unstamped(stanza), h);
                    acknowledge(c, s, stanza);
                }
            });
        }

        /** The server's receipt for a taken chat or groupchat message of a signed-in client, to its full JID (the SDK's sender waits for it). */
        private void acknowledge(ServerRuntimeContext c, SessionContext s, Stanza m) {
            String type = m.getAttributeValue("type");
            String id = m.getAttributeValue("id");
            if ("message".equals(m.getName()) && id != null && s.getState() == SessionState.AUTHENTICATED
                    && ("chat".equals(type) || "groupchat".equals(type))) {
                Entity to = new EntityImpl(s.getInitiatingEntity(), c.getResourceRegistry().getUniqueResourceForSession(s));
                relay(StanzaBuilder.createMessageStanza(c.getServerEnitity(), to, MessageStanzaType.NORMAL, null, null)
                        .startInnerElement("received", "urn:xmpp:receipts").addAttribute("id", id).endInnerElement().build());
            }
        }

        /** A resource bind is taken without its 'from': a re-login on the same Smack connection stamps the old full JID on it. */
        private Stanza unstamped(Stanza st) {
            if (st.getFrom() == null || st.getInnerElementsNamed("bind", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND).isEmpty()) {
                return st;
            }
            List<Attribute> a = new ArrayList<Attribute>(st.getAttributes());
            a.remove(st.getAttribute("from"));
            return new Stanza(st.getNamespaceURI(), st.getName(), st.getNamespacePrefix(), a, st.getInnerFragments(),
                    st.getDeclaredNamespaces());
        }

        public void processTLSEstablished(SessionContext s, SessionStateHolder h) {
            worker.processTLSEstablished(s, h);
        }

        private final class Serial implements Runnable {
            private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
            private boolean running;

            synchronized void add(Runnable r) {
                tasks.add(r);
                if (!running) {
                    running = true;
                    pool.execute(this);
                }
            }

            public void run() {
                for (;;) {
                    Runnable r;
                    synchronized (this) {
                        r = tasks.poll();
                        if (r == null) {
                            running = false;
                            return;
                        }
                    }
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        // the worker logs its own failures
                    }
                }
            }
        }
    }

    /** Binds the requested resource unless another user's session holds it (then Vysper's UUID); reports ended sessions. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final class Registry extends ResourceRegistry {
        private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-conflict");
                t.setDaemon(true);
                return t;
            }
        });

        {
            pools.add(later);
        }

        @Override
        public String bindSession(SessionContext s) {
            String wanted = (String) s.getAttribute(RESOURCE);
            if (wanted != null && wanted.length() > 0) {
                // a login elsewhere with the same resource ends the older session with a conflict stream error
                for (SessionContext old : getSessions(s.getInitiatingEntity().getBareJID())) {
                    if (old != s && wanted.equals(old.getAttribute(RESOURCE))) {
                        final SessionContext o = old;
                        o.getResponseWriter().write(ServerErrorResponses.getStreamError(StreamErrorCondition.CONFLICT, null, null, null));
                        unbindSession(o);
                        // closing at once would drop the error unsent; the client normally closes first
                        later.schedule(new Runnable() {
                            public void run() {
                                o.endSession(SessionContext.SessionTerminationCause.STREAM_ERROR);
                            }
                        }, 2, TimeUnit.SECONDS);
                    }
                }
            }
            String id = super.bindSession(s);
            synchronized (boundResources) {
                synchronized (entityResources) {
                    synchronized (sessionResources) {
                        if (wanted == null || wanted.length() == 0 || boundResources.containsKey(wanted)) {
                            return id;
                        }
                        ((Map) boundResources).put(wanted, boundResources.remove(id));
                        List<String> l = entityResources.get(s.getInitiatingEntity().getBareJID());
                        l.set(l.indexOf(id), wanted);
                        l = sessionResources.get(s);
                        l.set(l.indexOf(id), wanted);
                    }
                }
            }
            return wanted;
        }

        @Override
        public void unbindSession(SessionContext s) {
            List<String> res = s == null ? Collections.<String>emptyList() : new ArrayList<String>(getResourcesForSession(s));
            super.unbindSession(s);
            for (String r : res) {
                Entity full = new EntityImpl(s.getInitiatingEntity().getBareJID(), r);
                for (String service : new String[] {"wkgroup", "groupchat", "workgroup"}) {
                    relay(StanzaBuilder.createPresenceStanza(full, new EntityImpl(null, service + "." + st.domain, null), null,
                            PresenceStanzaType.UNAVAILABLE, null, null).build());
                }
            }
        }
    }

    /** Vysper throws on inbound presence errors; they are written to the client (MUC join errors, workgroup refusals). */
    private static final class PresenceErrors implements HandlerDictionary, StanzaHandler {
        /**
         * Handlers passed to register are ignored, and seal does nothing, unlike Vysper's own
         * dictionaries, which keep the handlers registered with them. This dictionary only ever
         * hands out itself, and only for presence stanzas whose type is error.
         */
        public void register(StanzaHandler h) {
        }

        public void seal() {
        }

        public StanzaHandler get(Stanza s) {
            return verify(s) ? this : null;
        }

        public String getName() {
            return "presence";
        }

        public boolean verify(Stanza s) {
            return "presence".equals(s.getName()) && "error".equals(s.getAttributeValue("type"));
        }

        public boolean isSessionRequired() {
            return true;
        }

        public ResponseStanzaContainer execute(Stanza s, ServerRuntimeContext c, boolean outbound, SessionContext session,
                SessionStateHolder h) {
            // An outbound error presence is dropped here. Returning null yields no response and no
            // relay, so only inbound errors reach the client's writer.
            if (!outbound) {
                session.getResponseWriter().write(s);
            }
            return null;
        }
    }

    /** Vysper's account store view of State: agents log in with a live REST token, visitors with their seed password. */
    private final class Accounts implements UserAuthorization, AccountManagement {
        /**
         * The credentials argument is ignored, and a JID of any domain other than State's is
         * refused before State's login is asked.
         */
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            synchronized (st) {
                return st.domain.equals(jid.getDomain()) && st.login(jid.getNode(), password);
            }
        }

        public boolean verifyCredentials(String username, String password, Object credentials) {
            return verifyCredentials(EntityImpl.parseUnchecked(username), password, credentials);
        }

        public void addUser(Entity username, String password) throws AccountCreationException {
            throw new AccountCreationException("accounts come from the seed");
        }

        public void changePassword(Entity username, String password) throws AccountCreationException {
            throw new AccountCreationException("passwords come from the seed and the token endpoint");
        }

        public boolean verifyAccountExists(Entity jid) {
            synchronized (st) {
                return st.exists(jid.getNode());
            }
        }
    }
}

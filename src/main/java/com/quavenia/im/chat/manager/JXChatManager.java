/*
 * Routes outgoing chat messages to the right transport, tracks file downloads, and keeps
 * customer-service reply statistics, all through one lazily created instance. initConnection wires
 * this instance to a live connection manager: it registers the stanza listeners and sets up the
 * Smack chat, ping, group chat, chatroom and call managers. sendMessage then validates, thumbnails
 * and persists each message before passing it to MessageSender by chat type, and reports outcomes
 * through the single JXMessageCallback. The instance holds several pieces of state across these
 * calls: the message cache, the JID-to-Chat map filled by the chat listener, the download task
 * table, and two session-keyed tables of reply records and session state that reportSession and
 * flushReplyRecords drain. Static helpers wrap the conversation manager and map remote file names
 * to paths inside the media directories.
 */
package com.quavenia.im.chat.manager;

import android.app.AlarmManager;
import android.content.Context;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.ChatConfig;
import com.quavenia.im.chat.common.config.MessageSettings;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.entity.ConversationInfo;
import com.quavenia.im.chat.common.entity.Satisfaction;
import com.quavenia.im.chat.common.factory.ClientMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.file.TransferCallback;
import com.quavenia.im.chat.common.file.FileException;
import com.quavenia.im.chat.common.file.FileStorage;
import com.quavenia.im.chat.common.file.TransferTask;
import com.quavenia.im.chat.common.message.ChatMessageListener;
import com.quavenia.im.chat.common.message.ConferenceInviteProvider;
import com.quavenia.im.chat.common.message.ConferenceTerminationProvider;
import com.quavenia.im.chat.common.message.DeliveryNotificationExtensionProvider;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.GroupChatMessageHandler;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.LeaveExtensionProvider;
import com.quavenia.im.chat.common.message.MemberDestroyProvider;
import com.quavenia.im.chat.common.message.MemberInfoExtensionProvider;
import com.quavenia.im.chat.common.message.MemberInviteProvider;
import com.quavenia.im.chat.common.message.MessageErrorListener;
import com.quavenia.im.chat.common.message.NicknameChangeExtensionProvider;
import com.quavenia.im.chat.common.message.OfflineReceptionElement;
import com.quavenia.im.chat.common.message.OutCastExtensionProvider;
import com.quavenia.im.chat.common.message.ParticipantProvider;
import com.quavenia.im.chat.common.message.ReceiptListener;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.TimestampExtension;
import com.quavenia.im.chat.common.message.TypeExtensionProvider;
import com.quavenia.im.chat.common.message.UnsubscribedExtensionProvider;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.common.message.WelcomeExtension;
import com.quavenia.im.chat.common.message.WorkGroupExtension;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.FileNameUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.MediaDirectories;
import com.quavenia.im.util.PreferenceUtil;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.cache.ExpiringCache;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;

/**
 * Most state here lives per instance but is tied to whichever connection was last passed to
 * initConnection; clearCaches and initConnection reset the parts that depend on it.
 */
public final class JXChatManager {
    private static JXChatManager instance;

    private AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Fills chatMap with every Chat the Smack ChatManager creates, so sendMessage and
     * resendMessage can reuse a chat per participant instead of creating a new one each time.
     */
    private ChatCreatedListener chatCreatedListener = new ChatCreatedListener();
    /**
     * A single tag object shared by the receipt and error stanza listeners, passed in at
     * construction below.
     */
    private MessageCallbackTag callbackTag = new MessageCallbackTag();

    /**
     * Holds messages keyed by message id; getMessage, hasMessage and downloadMedia look messages
     * up here, so a message must be cached with cacheMessage before it can be downloaded.
     */
    private ExpiringCache<String, JXMessage> messageCache = CacheFactory.getCache("Message");
    /**
     * Maps a participant JID to its Chat. ChatCreatedListener writes it, and the send paths read
     * it; it is emptied on initConnection and clearCaches because those Chat objects belong to a
     * specific ChatManager.
     */
    private Map<String, Chat> chatMap;

    /* chat stanza listener */
    private final ChatMessageListener chatStanzaListener = new ChatMessageListener(this);
    /* groupchat stanza listener */
    private final GroupChatMessageHandler groupStanzaListener = new GroupChatMessageHandler(this);
    private final ReceiptListener normalStanzaListener = new ReceiptListener(callbackTag);
    private final MessageErrorListener errorStanzaListener = new MessageErrorListener(this, callbackTag);

    /**
     * Stays null until initConnection succeeds; createChat and the single-chat send paths call it
     * without a null check.
     */
    private ChatManager chatManager;
    private ConnectionManager connection;
    private PingManager pingManager;

    /**
     * Message id to the running download; an entry exists only while a download is in flight, and
     * its presence makes downloadMedia skip a second request for the same message.
     */
    private Hashtable<String, TransferTask> downloadTasks = new Hashtable<>();

    /**
     * Opened and closed by the network callbacks below; code that blocks on it through
     * getConnectionReady waits until the network is reported up.
     */
    private ConditionVariable connectionReady = new ConditionVariable();

    /* customer service session statistics */
    private Hashtable<String, List<ReplyRecord>> replyRecords = new Hashtable<>();
    /**
     * Session id to the start time, first reply time and queue of a customer-service session, set
     * by markSessionStart and read by reportSession.
     */
    private Hashtable<String, SessionState> sessionStates = new Hashtable<>();
    /**
     * When non-empty, sendMessage sends non-agent customer-service messages to this user as a
     * single chat instead of to the room.
     */
    private String robotUsername;

    /* connection listeners */
    private List<JXConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * The one callback for send, failure and progress events; while it is null, every notify
     * method drops the event.
     */
    private JXMessageCallback messageCallback;
    /**
     * Created lazily by initConnection or startSmartPing, then reused across connections and
     * re-initialized for each.
     */
    private SmartHeartbeat smartPing;
    private final String logTag = "chatmng";

    static {

        // Runs once at class load. Smack keys each provider by element name plus namespace, so the
        // many "ts" registrations with different namespaces do not replace one another.
        ProviderManager.addExtensionProvider("chatroom", "jx:message:chatroom", new TypeExtensionProvider());
        ProviderManager.addExtensionProvider("delivery-notification", "jx:message:receipt", new DeliveryNotificationExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:timestamp", new TimestampExtension.TimestampProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xInvite", new MemberInviteProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xLeave", new LeaveExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xDestory", new MemberDestroyProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xKick", new MemberInfoExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xOutCast", new OutCastExtensionProvider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xNickname", new NicknameChangeExtensionProvider());
        // The conference providers are registered only if a call component exists when the class
        // loads; if one appears later, these extensions are not parsed.
        if(null != JXEntityFactory.getInstance().getCall()) {
            ProviderManager.addExtensionProvider("participants", "jx:groupchat:conference", new ConferenceInviteProvider());
            ProviderManager.addExtensionProvider("item", "jx:conference:member", new ParticipantProvider());
            ProviderManager.addExtensionProvider("termination", "jx:groupchat:conference", new ConferenceTerminationProvider());
        }

        ProviderManager.addExtensionProvider("robot", "jx:mcs:robot", new RobotExtension.Provider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xWorkGroupName", new WorkGroupExtension.Provider());
        ProviderManager.addExtensionProvider("ts", "urn:xmpp:xUnSubscribed", new UnsubscribedExtensionProvider());
        ProviderManager.addExtensionProvider("sp", "urn:xmpp:wkg:welcome", new WelcomeExtension.Provider());
        ProviderManager.addExtensionProvider("offlineReception", "jx:mcs:offlineReception", new OfflineReceptionElement.OfflineReceptionProvider());
    }

    private JXChatManager() {
        super();
        //初始化messageCache
        messageCache.setExpiration(-1L);

        // Created empty here and filled only through the chat listener.
        chatMap = new HashMap<>();
    }

    /**
     * Reads the "message_to_strangers" preference, caching it as a string in SettingsCache after
     * the first read. Only the value 1 allows messages to non-contacts; the default 0 and any
     * other value block them.
     */
    private static boolean isStrangerMessageBlocked() {
        // cached setting, loaded from preferences on first use
        SettingsCache settings = SettingsCache.getInstance();
        String value = settings.cache.get("message_to_strangers");
        int allowed;
        if (value == null) {
            allowed = PreferenceUtil.getInt(settings.context, "message_to_strangers", 0);
            settings.cache.put("message_to_strangers", String.valueOf(allowed));
        } else {
            // The cached string was written from an int, so parsing it back here cannot fail for
            // values this method stored itself.
            allowed = Integer.parseInt(value);
        }
        return allowed != 1;
    }

    /**
     * Builds the per-app, per-user media directories from the app key, the application context and
     * the current XMPP username; the session must already have a current user.
     */
    private static void prepareStorageDirs() {
        final String appKey = JXConfigManager.getInstance().getAppKeyBase();
        final Context context = JXApplication.getInstance().getContext();
        final String username = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        MediaDirectories.getInstance().initDirs(context, appKey, username);
    }

    public static int removeConversation(final long locationId) {
        return JXEntityFactory.getInstance().getConversationManager().removeConversation(locationId, true);
    }

    /**
     * Returns null when chatType is null or unhandled, logging either case. Single chats are only
     * looked up, while group chats and chatrooms are created if absent.
     */
    public static JXConversation getConversation(final String sessionId,
                                                 final JXMessage.ChatType chatType) {
        JXConversation conversation = null;
        if (chatType == null) {
            JXLog.e(JXLog.Module.message, "chatmng", "getcv", "chat type is null");
        }
        else {
            switch (chatType) {
                case SINGLE_CHAT:
                    conversation = JXEntityFactory.getInstance().getConversationManager()
                            .findConversation(sessionId, true);
                    break;
                case GROUP_CHAT:
                    conversation = JXEntityFactory.getInstance().getConversationManager()
                            .getOrCreateMucConversation(sessionId, JXMessage.ChatType.GROUP_CHAT);
                    break;
                case CHATROOM:
                    conversation = JXEntityFactory.getInstance().getConversationManager()
                            .getOrCreateMucConversation(sessionId, JXMessage.ChatType.CHATROOM);
                    break;
                case CUSTOMER_SERVICE:
                    // Customer-service conversations are loaded by session id through the
                    // conversation manager rather than found or created.
                    conversation = getCustomerServiceConversation(sessionId);
                    break;
                default:
                    JXLog.e(JXLog.Module.message, "chatmng",
                            "getcv", "chat type not defind " + chatType.name());
                    break;
            }
        }

        return conversation;
    }

    /**
     * Synchronized so concurrent first calls still create one instance.
     */
    public static synchronized JXChatManager getInstance() {
        if (instance == null) {
            instance = new JXChatManager();
        }

        return instance;
    }

    /**
     * A non-null localDir is returned unchanged. Only a null one triggers directory setup and a
     * fallback: video thumbnails for VIDEO, image thumbnails for every other type.
     */
    private static File getLocalDir(JXMessage.Type type, File localDir) {
        if (localDir == null) {
            prepareStorageDirs();
            switch (type) {
                case IMAGE:
                    localDir = MediaDirectories.getInstance().imageThumbDir;
                    break;

                case VIDEO:
                    localDir = MediaDirectories.getInstance().videoThumbDir;
                    break;

                default:
                    localDir = MediaDirectories.getInstance().imageThumbDir;
                    break;
            }
        }

        return localDir;
    }

    /**
     * Picks the media directory by type when localDir is null (IMAGE and RICHTEXT go to images,
     * VIDEO to videos, VOICE to voice, everything else to files). It then joins it with the name,
     * throwing IllegalArgumentException if the name resolves outside that directory.
     */
    private static String getLocalPath(JXMessage.Type type, File localDir, String name) {
        if (localDir == null) {
            prepareStorageDirs();
            switch (type) {
                case IMAGE:
                case RICHTEXT:
                    localDir = MediaDirectories.getInstance().imageDir;
                    break;

                case VIDEO:
                    localDir = MediaDirectories.getInstance().videoDir;
                    break;

                case VOICE:
                    localDir = MediaDirectories.getInstance().voiceDir;
                    break;

                case FILE:
                case VCARD:
                    localDir = MediaDirectories.getInstance().fileDir;
                    break;

                default:
                    localDir = MediaDirectories.getInstance().fileDir;
                    break;
            }
        }

        // Rejects names such as "../x" that would escape the chosen directory once canonicalized.
        if (!isInsideDir(localDir, name)) {
            throw new IllegalArgumentException("file name outside media directory: " + name);
        }

        // Builds the path from the absolute path, not the canonical one, so the result keeps the
        // directory's given form.
        return localDir.getAbsolutePath() + "/" + name;
    }

    /**
     * Compares canonical paths. For dir /data/img, "a.jpg" resolves to /data/img/a.jpg and passes,
     * while "../b" resolves to /data/b and fails. Requiring a trailing separator also rejects ""
     * and ".", which resolve to the directory itself, and sibling directories like /data/img2.
     */
    private static boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            // String.valueOf turns a null name into the literal file name "null" instead of
            // throwing.
            String target = new File(dir, String.valueOf(name)).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // If canonicalization fails, the name is treated as outside the directory, so callers
            // reject it.
            return false;
        }
    }

    /**
     * Adds a received message to its conversation through the conversation manager, passing the
     * raw stanza along. The boolean comes from the manager.
     */
    public static boolean addMessageToConversation(final JXMessage message, final Message stanza) {
        return JXEntityFactory.getInstance().getConversationManager()
                .handleIncomingMessage(message, stanza);
    }

    public static boolean isConfigEnabled(final String key, final int minValue) {
        return JXConfigManager.getInstance().submitSatisfactionAsync(key, minValue);
    }

    public static JXConversation getConversationById(final long locationId) {
        return JXEntityFactory.getInstance().getConversationManager().getConversationById(locationId);
    }

    /**
     * Same directory check and path joining as getLocalPath, but a null localDir falls back to the
     * thumbnail directories: video thumbnails for VIDEO, image thumbnails otherwise.
     */
    private static String getThumbnailPath(JXMessage.Type type, File localDir, String name) {
        if (localDir == null) {
            prepareStorageDirs();
            switch (type) {
                case IMAGE:
                    localDir = MediaDirectories.getInstance().imageThumbDir;
                    break;

                case VIDEO:
                    localDir = MediaDirectories.getInstance().videoThumbDir;
                    break;

                default:
                    localDir = MediaDirectories.getInstance().imageThumbDir;
                    break;
            }
        }

        if (!isInsideDir(localDir, name)) {
            throw new IllegalArgumentException("file name outside media directory: " + name);
        }

        return localDir.getAbsolutePath() + "/" + name;
    }

    /**
     * Stores an outgoing or local message through the same path as incoming ones, with no stanza.
     * sendMessage treats false as "conversation not found".
     */
    public static boolean saveMessage(final JXMessage message) {
        return JXEntityFactory.getInstance().getConversationManager().handleIncomingMessage(message, null);
    }

    /**
     * Hands the id to ChatHandler as an Android handler message; if the handler is gone, the
     * request is logged and dropped.
     */
    public static void burnMessage(final String messageId) {
        JXLog.d(JXLog.Module.message, "chatmng", "burn",
                "burn message " + messageId);

        ChatHandler handler = ChatHandler.getInstance();
        if (handler == null) {
            JXLog.d(JXLog.Module.message, "chatmng", "burn",
                    "burn handler has destroyed");
        }
        else {
            android.os.Message message = handler.obtainMessage(17);
            message.obj = messageId;
            handler.sendMessage(message);
        }
    }

    private static JXConversation getCustomerServiceConversation(final String sessionId) {
        return JXEntityFactory.getInstance().getConversationManager().loadConversation(sessionId);
    }

    /**
     * Derives each media message's local paths from the file names of its remote URLs, inside the
     * matching media directory. Any failure, including a name outside the directory or a type
     * whose class does not match the cast, is logged and leaves the remaining setters uncalled.
     */
    public static void fillLocalUrls(JXMessage message) {
        File targetDir = null;
        try {
            switch (message.getType()) {
                case VIDEO:
                    String podcastName = FileStorage.getFileName(
                            ((VideoMessage) message).getRemoteUrl()
                    );
                    // The directory is passed explicitly, so getLocalPath skips directory setup;
                    // MediaDirectories must already be initialized here.
                    targetDir = MediaDirectories.getInstance().videoDir;
                    String podcastPath = getLocalPath(message.getType(), targetDir, podcastName);

                    // Both video paths are computed before either setter runs, so a rejected name
                    // leaves the message with neither path changed.
                    String thumbName = FileStorage.getFileName(((VideoMessage) message).getRemoteThumbnailUrl());
                    String thumbnailPath = getThumbnailPath(message.getType(),
                            MediaDirectories.getInstance().videoThumbDir, thumbName);

                    ((VideoMessage) message).setLocalUrl(podcastPath);
                    ((VideoMessage) message).setThumbnailUrl(thumbnailPath);
                    break;

                case RICHTEXT:
                    String picName = FileStorage.getFileName(
                            ((RichTextMessage) message).getRemoteImageUrl()
                    );
                    targetDir = MediaDirectories.getInstance().imageDir;
                    picName = getLocalPath(message.getType(), targetDir, picName);

                    String thumbName1 = FileStorage.getFileName(
                            ((RichTextMessage) message).getRemoteThumbnailUrl());
                    String thumbnailPath1 = getThumbnailPath(message.getType(),
                            MediaDirectories.getInstance().imageThumbDir, thumbName1);

                    ((RichTextMessage) message).setLocalImageUrl(picName);
                    ((RichTextMessage) message).setLocalThumbnailUrl(thumbnailPath1);
                    break;

                case VOICE:
                    String file = FileStorage.getFileName(
                            ((VoiceMessage) message).getRemoteUrl());
                    targetDir = MediaDirectories.getInstance().voiceDir;
                    file = getLocalPath(message.getType(), targetDir, file);
                    ((VoiceMessage) message).setLocalUrl(file);
                    break;

                case IMAGE:
                    String imageName = "";
                    String imageThumbName = "";
                    // GIF images get only a local path and no thumbnail; sendMessage likewise
                    // skips thumbnail generation for them.
                    if(((ImageMessage) message).isGif()) {
                        imageName = FileStorage.getFileName(
                                ((ImageMessage) message).getRemoteUrl()
                        );
                        targetDir = MediaDirectories.getInstance().imageDir;
                        imageName = getLocalPath(message.getType(), targetDir, imageName);
                    } else {
                        imageName = FileStorage.getFileName(
                                ((ImageMessage) message).getRemoteUrl()
                        );
                        targetDir = MediaDirectories.getInstance().imageDir;
                        imageName = getLocalPath(message.getType(), targetDir, imageName);

                        // For non-GIF images the thumbnail is set before the local URL, so a
                        // failure while computing the local path is impossible at this point, but
                        // a thumbnail-name failure leaves both unset.
                        imageThumbName = FileStorage.getFileName(
                                ((ImageMessage) message).getRemoteThumbnailUrl());
                        imageThumbName = getThumbnailPath(message.getType(),
                                MediaDirectories.getInstance().imageThumbDir, imageThumbName);
                        ((ImageMessage) message).setThumbnailUrl(imageThumbName);
                    }

                    ((ImageMessage) message).setLocalUrl(imageName);
                    break;

                case VCARD:
                    String vcard = FileStorage.getFileName(
                            ((VcardMessage) message).getRemoteUrl());
                    targetDir = MediaDirectories.getInstance().fileDir;
                    vcard = getLocalPath(message.getType(), targetDir, vcard);
                    ((VcardMessage) message).setLocalUrl(vcard);
                    break;

                case FILE:
                    String docName = FileStorage.getFileName(
                            ((FileMessage) message).getRemoteUrl()
                    );
                    targetDir = MediaDirectories.getInstance().fileDir;
                    docName = getLocalPath(message.getType(), targetDir, docName);
                    ((FileMessage) message).setLocalUrl(docName);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            // targetDir shows which media directory was being used when the failure happened,
            // which helps tell a missing directory apart from a rejected name.
            JXLog.e(JXLog.Module.message, "chatmng", "setLocalUrl",
                    "set local url failed dir=" + targetDir);
            JXLog.e(JXLog.Module.message, "chatmng", "setLocalUrl", e.getMessage(), e);
        }
    }

    public static void loadAllConversations() {
        JXEntityFactory.getInstance().getConversationManager().loadConversations();
    }

    public static List<JXConversation> getAllConversations() {
        return JXEntityFactory.getInstance().getConversationManager().getConversationList();
    }

    public static void sortConversations() {
        JXEntityFactory.getInstance().getConversationManager().sortConversations();
    }

    public static int getTotalUnreadCount() {
        return JXEntityFactory.getInstance().getConversationManager().getUnreadCount();
    }

    public static int clearAllConversations() {
        return JXEntityFactory.getInstance().getConversationManager().clearAllConversations();
    }

    public static void logoutSession() {
        JXEntityFactory.getInstance().getSession().logout();
    }

    public static boolean isSessionConnected() {
        return JXEntityFactory.getInstance().getSession().isConnected();
    }

    /**
     * Null until initConnection stores a connection manager; stopSmartPing and startSmartPing may
     * pass this null to the heartbeat.
     */
    private XMPPTCPConnection getTcpConnection() {
        return connection != null ? connection.getConnection() : null;
    }

    /**
     * Returns only what was cached with cacheMessage; a message not yet cached or already removed
     * yields null.
     */
    public final JXMessage getMessage(String messageId) {
        return messageCache.get(messageId);
    }

    /**
     * Listeners are held in a copy-on-write list, so a listener may remove itself during this loop
     * without breaking the iteration.
     */
    final void notifyDisconnected(int errorCode) {
        for (JXConnectionListener connectionListener : connectionListeners) {
            connectionListener.onDisconnectioned(errorCode);
        }
    }

    /**
     * FileStorage.instance is assigned on the async executor, so it is not ready as soon as this
     * returns; downloadMedia depends on it.
     */
    public final void initFileHelper(final Context context) {
        JXAsyncService.getInstance().asyncExecute( new Runnable() {
            @Override
            public void run() {
                FileStorage.instance = new FileStorage(context);
            }
        });
    }

    /**
     * Ignores null and listeners already registered, so each listener is notified once per event.
     */
    public final void addConnectionListener(JXConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * A null argument is ignored, so once set, the callback cannot be cleared through this method.
     */
    final void setMessageCallback(JXMessageCallback messageCallback) {
        if (messageCallback != null) {
            this.messageCallback = messageCallback;
        }
    }

    public final void notifyMessageSent(JXMessage message) {
        if (this.messageCallback != null) {
            JXAsyncService.getInstance().notifySuccess(this.messageCallback, message);
        }
    }

    public final void notifyMessageFailed(JXMessage message, int errorCode, String errorMsg) {
        if (this.messageCallback != null) {
            JXAsyncService.getInstance().notifyError(this.messageCallback, message, errorCode, errorMsg);
        }
    }

    /**
     * totalSize must be non-zero; long division by zero would throw here. For example, 512 of 2048
     * bytes done sets progress to 512 * 100 / 2048 = 25.
     */
    final void notifyMessageProgress(JXMessage message, long totalSize, long doneSize) {
        message.setProgress((int)(doneSize * 100 / totalSize));
        if (this.messageCallback != null) {
            JXAsyncService.getInstance().notifyTransfered(this.messageCallback, message, totalSize, doneSize);
        }
    }

    /**
     * Must run before any send, since it sets chatManager and connection. It returns early,
     * changing nothing, if either the manager or its underlying connection is missing.
     */
    final void initConnection(ConnectionManager connection ) {
        if(null == connection || null == connection.getConnection()) {
            JXLog.e(JXLog.Module.message, "chatmng", "init",
                    "connection or manager is null");
            return;
        }

        // Chats made on an earlier connection are dropped so single-chat sends create fresh ones
        // on the new ChatManager.
        chatMap.clear();

        this.connection = connection;
        chatManager = ChatManager.getInstanceFor(connection.getConnection());
        chatManager.addChatListener(chatCreatedListener);
        pingManager = PingManager.getInstanceFor(connection.getConnection());
        XMPPConnection conn = connection.getConnection();
        // The stanza listeners are added only while the connection is not yet both connected and
        // authenticated; an already-authenticated connection gets none added here.
        if (!conn.isConnected() || !conn.isAuthenticated()) {
            conn.addSyncStanzaListener(chatStanzaListener, MessageTypeFilter.CHAT);
            conn.addSyncStanzaListener(groupStanzaListener, MessageTypeFilter.GROUPCHAT);
            conn.addSyncStanzaListener(normalStanzaListener, MessageTypeFilter.NORMAL);
            conn.addSyncStanzaListener(errorStanzaListener, MessageTypeFilter.ERROR);
        }
        // The group chat and chatroom managers share the same connection object as this manager.
        GroupChatManager.getInstance().init(conn);
        ChatroomManager.getInstance().init(conn);

        // A failing call-manager init is logged and does not stop the heartbeat setup below.
        try {
            JXCall call = JXEntityFactory.getInstance().getCall();
            if(call != null) {
                JXLog.d(JXLog.Module.message, "chatmng", "init", "init audio/video call manager");
                call.init(connection.getConnection());
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chatmng", "init", e.getMessage(), e);
        }

        if (smartPing == null) {
            smartPing = new SmartHeartbeat();
        }

        // The heartbeat is re-initialized with the current TCP connection each time, even when it
        // was created on an earlier call.
        smartPing.init(getTcpConnection());
    }

    /**
     * Starts, or restarts, the timing of a customer-service session. An existing state keeps its
     * original queue; only a new state takes the queue argument. In both cases the start time
     * becomes now and any first-reply time is cleared.
     */
    final void markSessionStart(String sessionId, String queue) {
        SessionState state = sessionStates.get(sessionId);
        if (state == null) {
            state = new SessionState(queue);
        }

        state.startTime = System.currentTimeMillis();
        state.firstReplyTime = 0;
        sessionStates.put(sessionId, state);
    }

    /**
     * Builds a delivery receipt for an incoming stanza and sends it as a normal-type message. A
     * stanza with no id gets no receipt, and every failure, including no connection yet, is logged
     * and swallowed.
     */
    public final void sendReceipt(final Message receipt) {
        try {
            if (TextUtils.isEmpty(receipt.getStanzaId())) {
                JXLog.e(JXLog.Module.message, "chatmng", "received",
                        "message id is empty don't send received");
                return;
            }

            receipt.getFrom();
            // DeliveryReceiptManager.receiptMessageFor builds the receipt addressed back to the
            // sender and carrying the original stanza id.
            Message message = DeliveryReceiptManager.receiptMessageFor(receipt);
            message.setType(Message.Type.normal);
            connection.getConnection().sendStanza(message);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chatmng", "received", "exception message=" + receipt);
            JXLog.e(JXLog.Module.message, "chatmng", "received", e.getMessage(), e);
        }
    }

    /**
     * Joins the target room, then sends. Each chat type has its own join: customer-service rooms
     * join the given MultiUserChat under the current username, group chats go through
     * GroupChatManager, and chatrooms use the full join below. The other chat types are neither
     * joined nor sent.
     */
    final void joinAndSend(MultiUserChat muc, JXMessage message) {
        try {
            switch (message.getChatType()) {
                case CUSTOMER_SERVICE:
                    // The join happens before sendToRoom because the message goes to the room as
                    // an occupant.
                    muc.join(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
                    MessageSender.getInstance().sendToRoom(message);
                    break;

                case GROUP_CHAT: {
                    GroupChatManager groupChatManager = GroupChatManager.getInstance();
                    try {
                        // If the join throws, the send is skipped and the exception passes on to
                        // the outer handler.
                        groupChatManager.join(message.getTo());
                        MessageSender.getInstance().send(message);
                    } catch (JXException e) {
                        JXLog.e(JXLog.Module.groupchat, "JXGroupChatManager", "joinAndSend", e.getMessage(), e);
                        throw e;
                    }
                    break;
                }

                case CHATROOM: {
                    ChatroomManager chatroomManager = ChatroomManager.getInstance();
                    try {
                        String to = message.getTo();
                        try {
                            chatroomManager.checkConnection();
                            // The chatroom join registers the participant, presence and
                            // self-status listeners before joining, so events from the join itself
                            // reach them. It then joins with the username part of the connection's
                            // user.
                            String roomJid = ChatroomManager.toRoomJid(to);
                            String nickname = ContactManager.getUsername(chatroomManager.connection.getUser());
                            MultiUserChat multiUserChat = chatroomManager.multiUserChatManager.getMultiUserChat(roomJid);
                            multiUserChat.addParticipantStatusListener(chatroomManager.roomListener);
                            multiUserChat.addParticipantListener(chatroomManager.presenceListener);
                            multiUserChat.addUserStatusListener(chatroomManager.new SelfEventListener(to));
                            multiUserChat.join(nickname);

                            // After a successful join, the local record is updated if it exists or
                            // created with the id as title and the room JID as owner. It is then
                            // cached under the chatroom id.
                            ConversationInfo chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(to);
                            List<ConversationInfo> chatrooms = new ArrayList<>();
                            if (chatroom != null) {
                                chatrooms.add(chatroom);
                                JXEntityFactory.getInstance().getChatroomDao().updateChatRooms(chatrooms);
                                chatroomManager.chatroomCache.put(to, chatroom);
                            } else {
                                ConversationInfo newChatroom = new ConversationInfo();
                                newChatroom.setTitle(to);
                                newChatroom.setOwner(ChatroomManager.toRoomJid(to));
                                chatrooms.add(newChatroom);
                                JXEntityFactory.getInstance().getChatroomDao().insertChatRooms(chatrooms);
                                chatroomManager.chatroomCache.put(to, newChatroom);
                            }
                            chatroomManager.onChatroomJoined(to);
                        } catch (Exception e) {
                            JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "joinChatroom",
                                    "joinChatroom error, chatroomId:" + to);
                            // An XMPP error maps to 1900 "chat room is full." for forbidden, 1901
                            // for not_allowed, and 1900 "forbidden" for any other condition. The
                            // outer handler reports 1003 to the callback for all of these, because
                            // they arrive as JXException.
                            if (e instanceof XMPPException.XMPPErrorException) {
                                XMPPException.XMPPErrorException errorException = (XMPPException.XMPPErrorException) e;
                                if (errorException.getXMPPError().getCondition() == XMPPError.Condition.forbidden) {
                                    throw new JXException(1900, "chat room is full.");
                                }
                                if (errorException.getXMPPError().getCondition() == XMPPError.Condition.not_allowed) {
                                    throw new JXException(1901, "not allowed");
                                }
                                throw new JXException(1900, "forbidden");
                            }
                            // A JXException from the manager calls passes through unchanged, and
                            // any other exception is wrapped with its message.
                            if (e instanceof JXException) {
                                throw (JXException) e;
                            }
                            throw new JXException(e.getMessage());
                        }
                        MessageSender.getInstance().send(message);
                    } catch (JXException e) {
                        // Group chat and chatroom join failures are logged here, then end in the
                        // outer handler, which marks the message FAILED.
                        JXLog.e(JXLog.Module.chatroom, "JXChatroomManager", "joinAndSend", e.getMessage(), e);
                        throw e;
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Exception e) {
            // Every failure, a join failure rethrown by an inner handler too, marks the message
            // FAILED and persists it. It reports 1003, or 1318 for a not_allowed XMPP error, or
            // 9999 for any other XMPP error.
            message.setStatus(JXMessage.Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);

            int err = 1003;
            if (e instanceof XMPPException.XMPPErrorException) {
                XMPPError xmppError = ((XMPPException.XMPPErrorException) e).getXMPPError();
                if(xmppError != null && xmppError.getCondition() == XMPPError.Condition.not_allowed) {
                    err = 1318;
                }else {
                    err = 9999;
                }
            }
            notifyMessageFailed(message, err, "join muc failed");
            JXLog.e(JXLog.Module.message, "chatmng", "joinsend", "message=" + message);
            JXLog.e(JXLog.Module.message, "chatmng", "joinsend", e.getMessage(), e);
        }
    }

    /**
     * Empties only the message cache; chats, downloads and session statistics are left alone.
     */
    final void clearMessages() {
        messageCache.clear();
    }

    public final void removeConnectionListener(JXConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Null messages are ignored. A second message with the same id replaces the first.
     */
    public final void cacheMessage(JXMessage message) {
        if (message != null) {
            messageCache.put(message.getMessageId(), message);
        }
    }

    public final boolean hasMessage(String messageId) {
        return messageCache.containsKey(messageId);
    }

    /**
     * Turns every outgoing message still marked SENDING in the cache to FAILED, except
     * notifications and voice or video calls. Only the cached object changes; nothing is written
     * to the message DAO here.
     */
    final void updateSendingStatus() {
        if (messageCache != null) {
            Set<String> keys = messageCache.keySet();
            for (String key : keys) {
                JXMessage message = messageCache.get(key);
                if (JXMessage.Status.SENDING == message.getStatus() && message.isSend()) {
                    switch (message.getType()) {
                        case NOTIFICATION:
                        case VIDEO_CALL:
                        case VOICE_CALL:
                            // continue moves to the next cache key, so these types keep their
                            // SENDING status.
                            continue;
                        default:
                            message.setStatus(JXMessage.Status.FAILED);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Removing an absent id does nothing.
     */
    public final void removeMessage(String messageId) {
        if(messageCache.containsKey(messageId)) {
            messageCache.remove(messageId);
        }
    }

    /**
     * Goes straight to the Smack ChatManager, whose listener then stores the new chat in chatMap.
     */
    final Chat createChat(String jid) {
        return chatManager.createChat(jid);
    }

    /**
     * Clears only the recent-id records of the chat and group-chat listeners; neither listener is
     * removed from the connection.
     */
    final void detachListeners() {
        chatStanzaListener.clearRecentIds();
        groupStanzaListener.clearRecentIds();
    }

    /**
     * Creates the heartbeat if needed and initializes it only if it is not already marked
     * initialized. stopSmartPing clears that mark, so a stop followed by a start re-initializes it
     * with the current connection.
     */
    final void startSmartPing() {
        if (smartPing == null) {
            smartPing = new SmartHeartbeat();
        }

        if (!smartPing.initialized) {
            smartPing.init(getTcpConnection());
        }

        smartPing.start();
    }

    /**
     * Sends a delivered notification to the sender's JID through MessageEventManager. It is
     * skipped when the message has no id or does not ask for delivery, and failures are only
     * logged.
     */
    public final void sendDeliveredReceipt(final JXMessage message) {

        final String messageId = message.getMessageId();
        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        if (!message.isDeliveryRequired()) {
            JXLog.d(JXLog.Module.message, "chatmng", "senddlv", "message " +
                    messageId + " delivery not required");
            return;
        }

        try {
            // message.getFrom holds a username, which is turned into a JID before addressing the
            // notification.
            String to = JIDUtil.getJidFromUsername(message.getFrom());
            MessageEventManager eventManager = MessageEventManager.getInstanceFor(
                    connection.getConnection()
            );
            eventManager.sendDeliveredNotification(to, messageId);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chatmng", "senddlv", "message=" + message);
            JXLog.e(JXLog.Module.message, "chatmng", "senddlv", e.getMessage(), e);
        }
    }

    /**
     * Tears down the heartbeat in order. It marks it uninitialized and stopped, stops its executor
     * and scheduled work, releases the wake lock if held, then cancels the alarm and unregisters
     * the alarm receiver. The heartbeat object itself is kept for a later startSmartPing.
     */
    final void stopSmartPing() {
        if (smartPing != null) {
            SmartHeartbeat heartbeat = smartPing;
            JXLog.d(JXLog.Module.network, "smart ping", "stop", "stop heart beat timer");
            heartbeat.initialized = false;
            heartbeat.setState(SmartHeartbeat.State.JXStopped);
            heartbeat.executor.shutdownNow();
            heartbeat.cancelScheduled();
            // The isHeld check matters because PowerManager.WakeLock.release on a lock that is not
            // held throws.
            if (heartbeat.wakeLock.isHeld()) {
                heartbeat.wakeLock.release();
                JXLog.d(JXLog.Module.network, "smart ping", "releaseWakelock", "released the wake lock");
            }

            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // this step is wrapped; a failure here does not undo the steps above.
            try {
                ((AlarmManager) heartbeat.context.getSystemService("alarm")).cancel(heartbeat.alarmIntent);
                heartbeat.context.unregisterReceiver(heartbeat.alarmReceiver);
                heartbeat.alarmReceiver = null;
            } catch (Exception e) {
                if (!e.getMessage().contains("Receiver not registered")) {
                    JXLog.e(JXLog.Module.network, "smart ping", "stop", "Receiver not registered");
                }
                JXLog.e(JXLog.Module.network, "smart ping", "stop", e.getMessage(), e);
            }
        }
    }

    /**
     * Sends a displayed notification only when all of these hold: the global setting allows it,
     * the message has an id, it is a single chat, and it asks for display notification. Failures
     * are only logged.
     */
    public final void sendDisplayedReceipt(JXMessage message) {

        if(!MessageSettings.getInstance().isAllowSendDisplay()) {return;}

        final String messageId = message.getMessageId();
        if (TextUtils.isEmpty(messageId)) {
            return;
        }

        if(JXMessage.ChatType.SINGLE_CHAT != message.getChatType()) {return;}

        if (!message.isDisplayRequired()) {
            JXLog.d(JXLog.Module.message, "chatmng", "senddisp", "message "
                    + messageId + " delivery not required");
            return;
        }

        try {
            String to = JIDUtil.getJidFromUsername(message.getFrom());
            MessageEventManager eventManager = MessageEventManager.getInstanceFor(
                    connection.getConnection()
            );
            eventManager.sendDisplayedNotification(to, messageId);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chatmng", "senddisp", "message=" + message);
            JXLog.e(JXLog.Module.message, "chatmng", "senddisp", e.getMessage(), e);
        }
    }

    /**
     * Does nothing unless the developer config exists and is enabled. It first builds and submits
     * statistics from the session's state and reply records, then separately submits and drops the
     * reply records.
     */
    final void reportSession(String sessionId) {
        ChatConfig developerConfig = JXConfigManager.getInstance().getDeveloperConfig();
        if(developerConfig == null || !developerConfig.isEnabled()) { return;}

        SessionState state = sessionStates.get(sessionId);
        if (state != null) {
            final SessionStats stats = new SessionStats(sessionId);

            // Reported only if a reply was recorded. A start of 1000 ms and a first reply at 46000
            // ms give (46000 - 1000) / 1000 = 45 seconds.
            if (state.firstReplyTime > 0) {
                stats.firstReplySeconds = (state.firstReplyTime - state.startTime) / 1000;
            }

            stats.queue = state.queue;
            stats.username = JIDUtil.getBareJidFromUsername(
                    JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());

            List<ReplyRecord> list = replyRecords.get(sessionId);
            if (list != null && !list.isEmpty()) {
                stats.replyCount = list.size();
                long total = 0;
                for (ReplyRecord record : list) {
                    total += record.waitSeconds;
                    if (stats.maxWaitSeconds < record.waitSeconds) {
                        stats.maxWaitSeconds = record.waitSeconds;
                    }
                }

                // Integer division: waits of 3, 10 and 8 seconds give a total of 21, a count of 3,
                // an average of 7 and a maximum of 10.
                stats.avgWaitSeconds = total / stats.replyCount;
            }

            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                @Override
                public void run() {
                    JXConfigManager.getInstance().submitSessionSdr(stats);
                }
            });
        }

        // The state and records are removed only when the session has reply records; a session
        // with none keeps its state, so a later report for it finds the same start time.
        final List<ReplyRecord> replies = replyRecords.get(sessionId);
        if (replies != null && !replies.isEmpty()) {
            replyRecords.remove(sessionId);
            sessionStates.remove(sessionId);
            JXAsyncService.getInstance().asyncExecute(new Runnable() {
                @Override
                public void run() {
                    JXConfigManager.getInstance().submitTimeouts(replies);
                }
            });
        }
    }

    /**
     * Runs disconnect on the async executor so the caller does not block on socket teardown.
     */
    public final void disconnectAsync() {
        JXAsyncService.getInstance().asyncExecute(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
    }

    final void disconnect() {
        if (connection != null) {
            JXLog.d(JXLog.Module.message, "chatmng", "disconnect", "connection disconnect....");
            // Reconnection is turned off before the disconnect, and the manager reference is kept.
            connection.disableReconnection();
            connection.disconnect();
        } else {
            JXLog.d(JXLog.Module.message, "chatmng", "disconnect",
                    "connection is null, disconnected already");
        }
    }

    /**
     * Only removes the connection manager's connection listener; nothing is reconnected here.
     */
    final void restartConnection() {
        if (connection != null) {
            connection.removeConnectionListener();
        }
    }

    final void notifyConnected() {
        for (JXConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
    }

    final void notifyReconnecting() {
        for (JXConnectionListener listener : connectionListeners) {
            listener.onReconnecting();
        }
    }

    /**
     * Opening the ConditionVariable releases every thread blocked on it, and later block calls
     * return at once until it is closed.
     */
    public final void onNetworkConnected() {
        JXLog.d(JXLog.Module.message, "chatmng", "netcnt", "client network connected~");
        connectionReady.open();
    }

    /**
     * Closing it makes later block calls on getConnectionReady wait until onNetworkConnected opens
     * it again.
     */
    public final void onNetworkDisconnected() {
        JXLog.d(JXLog.Module.message, "chatmng", "netdiscnt", "client network disconnected~");
        connectionReady.close();
    }

    final ConditionVariable getConnectionReady() {
        return connectionReady;
    }

    /**
     * Returns the cached satisfaction config, or fetches it on the shared executor and blocks the
     * caller for up to 30 s. On timeout or failure it returns null, and the task is not cancelled.
     */
    public final Satisfaction getSatisfaction() {
        Satisfaction satisfaction = JXConfigManager.getInstance().getSatisfaction();
        if (satisfaction == null) {

            final Callable<Satisfaction> task = new Callable<Satisfaction>() {
                @Override
                public Satisfaction call() throws Exception {
                    return JXConfigManager.getInstance().fetchSatisfaction();
                }
            };

            Future<Satisfaction> future = JXAsyncService.getInstance().getExecutor().submit(task);

            try {
                satisfaction = future.get(30000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, "chatmng", "getSatisfication", e.getMessage(), e);
            }
        }

        return satisfaction;
    }

    /**
     * Same pattern as getSatisfaction for the developer config: cached value first, otherwise a
     * blocking fetch with a 30 s limit that yields null on timeout or error.
     */
    public final ChatConfig getDevelopConfig() {
        ChatConfig config = JXConfigManager.getInstance().getDeveloperConfig();
        if (config == null) {

            final Callable<ChatConfig> task = new Callable<ChatConfig>() {
                @Override
                public ChatConfig call() throws Exception {
                    return JXConfigManager.getInstance().fetchDeveloperConfig();
                }
            };

            Future<ChatConfig> future = JXAsyncService.getInstance().getExecutor().submit(task);

            try {
                config = future.get(30000L, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, "chatmng", "loadDevelopConfig", e.getMessage(), e);
            }
        }

        return config;
    }

    /**
     * Collects the reply records of every session into one list and submits it asynchronously, for
     * example when all sessions must be flushed at once. Nothing happens unless the developer
     * config is enabled.
     */
    final void flushReplyRecords() {
        ChatConfig developerConfig = JXConfigManager.getInstance().getDeveloperConfig();
        if(developerConfig == null || !developerConfig.isEnabled()) { return;}

        final List<ReplyRecord> all = new ArrayList<>();
        Set<String> sessionIds = replyRecords.keySet();
        if (sessionIds != null) {
            for (String sessionId : sessionIds) {
                List<ReplyRecord> list = replyRecords.get(sessionId);
                if (list != null && !list.isEmpty()) {
                    all.addAll(list);
                }
            }

            // Both tables are cleared only when some records were found; with no records, session
            // states survive the flush.
            if (!all.isEmpty()) {
                replyRecords.clear();
                sessionStates.clear();
                JXAsyncService.getInstance().asyncExecute(new Runnable() {
                    @Override
                    public void run() {
                        JXConfigManager.getInstance().submitTimeouts(all);
                    }
                });
            }
        }
    }

    /**
     * For outgoing messages, cancels the upload and forgets the send task and resend count. For
     * incoming messages, cancels the running download but leaves its entry in downloadTasks.
     */
    public final void cancelTransfer(JXMessage message) {
        String msgId = message.getMessageId();
        switch (message.getDirect()) {
            case SEND:
                MessageSender sender = MessageSender.getInstance();
                MessageSender.SendTask task = sender.tasksByMessageId.get(msgId);
                if (task != null) {
                    task.cancelUpload();
                }
                // These entries are removed even when no task was found, so a later resend starts
                // with no stored count.
                sender.tasksByMessageId.remove(msgId);
                sender.resendCounts.remove(msgId);
                break;

            case RECEIVE:
                if (msgId != null) {
                    TransferTask urlTask = downloadTasks.get(msgId);
                    if (urlTask != null) {
                        urlTask.taskHandler.cancel();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs the checks in order, each ending with a failure callback: content (checkMessage code),
     * thumbnail (1313), save (1314), stranger contact (1319), group membership (1320), then
     * connection (1009). Only then does it dispatch by chat type. The checks that come after the
     * save also persist the message as FAILED.
     */
    public final void sendMessage(JXMessage message) {
        try {
            if (message == null) {
                JXLog.e(JXLog.Module.message, "chatmng", "send", "message is null");
                return;
            }
            if(JXMessage.Type.TEXT == message.getType()){
                JXLog.d(JXLog.Module.message, "chatmng", "send", "send text message" +
                        ((TextMessage)message).toString());
            }
            String to = message.getTo();
            if (to == null) {
                JXLog.e(JXLog.Module.message, "chatmng", "send", "message to is null");
                return;
            }

            JXMessage.ChatType chatType = message.getChatType();

            // A non-zero code fails the message before it is saved, so an invalid message never
            // reaches the database.
            int errorCode = JXMessageUtil.checkMessage(message);
            if (errorCode != 0) {
                JXLog.e(JXLog.Module.message, "chatmng", "send", "check message error "
                        + errorCode);
                notifyMessageFailed(message, errorCode, "message error");
                return;
            }

            boolean isGif = false;
            String thumbUrl = null;
            File existDir = null;
            // Thumbnails are built from the local file before sending: images other than GIFs and
            // videos get one in their thumbnail directory, and rich text gets one from its local
            // image.
            switch (message.getType()) {
                case FILE:
                    break;

                case TEXT:
                    break;

                case IMAGE:
                    isGif = ((ImageMessage) message).isGif();
                    if(!isGif) {
                        existDir = getLocalDir(message.getType(), MediaDirectories.getInstance().imageThumbDir);
                        thumbUrl = FileNameUtil.buildThumbnailUrl(existDir, FileNameUtil.FileType.Image,
                                ((ImageMessage) message).getLocalUrl());
                        ((ImageMessage) message).setThumbnailUrl(thumbUrl);
                    }
                    break;

                case VIDEO:
                    existDir = getLocalDir(message.getType(), MediaDirectories.getInstance().videoThumbDir);
                    thumbUrl = FileNameUtil.buildThumbnailUrl(existDir, FileNameUtil.FileType.Video,
                            ((VideoMessage) message).getLocalUrl());
                    ((VideoMessage) message).setThumbnailUrl(thumbUrl);
                    break;

                case RICHTEXT:
                    existDir = getLocalDir(message.getType(), MediaDirectories.getInstance().imageThumbDir);
                    String picName = ((RichTextMessage) message).getLocalImageUrl();
                    thumbUrl = FileNameUtil.buildThumbnailUrl(existDir, FileNameUtil.FileType.Image, picName);
                    ((RichTextMessage) message).setLocalThumbnailUrl(thumbUrl);
                    break;

                default:
                    break;
            }

            // Any of those three types still lacking a thumbnail URL here fails with 1313; text,
            // file, GIF and other types skip this check.
            if (((JXMessage.Type.IMAGE == message.getType() && !isGif)
                    || JXMessage.Type.VIDEO == message.getType()
                    || JXMessage.Type.RICHTEXT == message.getType())
                    && thumbUrl == null) {
                JXLog.e(JXLog.Module.message, "chatmng", "send",
                        "image/video/richtext message generate thumbnail failed");
                notifyMessageFailed(message, 1313, "generate thumbnail failed");
                return;
            }

            // In agent mode the receiver's nickname is resolved and stored as an attribute before
            // the save, so it is persisted with the message; an unresolved nickname is stored as
            // "".
            if (ClientMode.isAgent() && JXMessage.ChatType.SINGLE_CHAT == message.getChatType()
                    && message.isSend()) {

                String nickname = JXEntityFactory.getInstance().getSession().resolveToken(message.getTo());
                if (nickname == null) {
                    nickname = "";
                }

                message.setAttributes(JXMessageAttribute.RECEIVER_NICKNAME.value(), nickname);
            }

            // A failed save is reported without marking the message FAILED, since it was not
            // stored.
            if (!saveMessage(message)) {
                // conversation not found
                notifyMessageFailed(message, 1314, "conversation not found");
                return;
            }

            // These two checks apply only outside agent mode and run after the save, so a blocked
            // message stays in the conversation, marked FAILED.
            if (!ClientMode.isAgent() && JXMessage.ChatType.SINGLE_CHAT == message.getChatType()
                    && isStrangerMessageBlocked()
                    && !ContactManager.getInstance().isContact(to)) {

                message.setStatus(JXMessage.Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                notifyMessageFailed(message, 1319, to + " is not your contact");
                return;
            }

            if (!ClientMode.isAgent() && JXMessage.ChatType.GROUP_CHAT == message.getChatType()
                    && !GroupChatManager.getInstance().isGroupExists(to)) {

                message.setStatus(JXMessage.Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                notifyMessageFailed(message, 1320, "you are not in group chat");
                return;
            }

            // A null connection means initConnection has not yet succeeded; the message is
            // persisted as FAILED instead of queued.
            if (connection == null) {
                JXLog.e(JXLog.Module.message, "chatmng", "send", "connection not init/build");
                message.setStatus(JXMessage.Status.FAILED);
                JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
                notifyMessageFailed(message, 1009, "connection not build");
                return;
            }

            switch (message.getChatType()) {
                case SINGLE_CHAT:
                    // chatMap is keyed by JID, so the username is converted first; a missing chat
                    // is created, and the chat listener then stores it for the next send.
                    to=JIDUtil.getJidFromUsername(to);
                    Chat chat = chatMap.get(to);
                    if (chat == null) {
                        chat = chatManager.createChat(to);
                    }

                    MessageSender.getInstance().sendByChat(chat, message);
                    break;

                case GROUP_CHAT:
                case CHATROOM:
                    MessageSender.getInstance().send(message);
                    break;

                case CUSTOMER_SERVICE:
                    // Agent replies update session statistics before the send: the first reply
                    // time is set once per session, and the reply records are kept as described
                    // below.
                    if (ClientMode.isAgent()) {
                        try {
                            JXConversation conversation = getCustomerServiceConversation(message.getTo());
                            String sessionId = conversation.getSessionId();
                            SessionState state = sessionStates.get(sessionId);
                            if (state != null) {
                                // Zero marks "no reply yet", so only the first agent reply after
                                // markSessionStart sets the time.
                                if (0 == state.firstReplyTime) {
                                    state.firstReplyTime = System.currentTimeMillis();
                                }
                            }
                        } catch (Exception e) {
                            JXLog.e(JXLog.Module.config, logTag, "agentReply",
                                    e.getMessage(), e);
                        }

                        // The reply-record bookkeeping below runs only while the developer config
                        // is enabled.
                        ChatConfig developerConfig = JXConfigManager.getInstance().getDeveloperConfig();
                        if(developerConfig != null && developerConfig.isEnabled()) {
                            JXConversation conversation = getCustomerServiceConversation(message.getTo());
                            // Treats the last entry as the reply being sent, so count - 2 is the
                            // message before it. A wait is recorded only if that message came from
                            // the customer. Example: a customer message at 100000 ms and a reply
                            // at 112000 ms give 12 s. That is over the threshold when
                            // the threshold (priority) is 12 or less.
                            int count = conversation.getMessageList().size();

                            if (count > 1) {
                                JXMessage clientMessage = conversation.getMessageList().get(count - 2);
                                if (clientMessage != null && !clientMessage.isSend()) {
                                    long seconds = (message.getDate() - clientMessage.getDate()) / 1000;
                                    boolean overThreshold = seconds
                                            >= developerConfig.priority;
                                    ReplyRecord record = new ReplyRecord();
                                    record.sessionId = conversation.getSessionId();
                                    record.waitSeconds = seconds;
                                    record.overThreshold = overThreshold;

                                    List<ReplyRecord> list = replyRecords.get(conversation.getSessionId());
                                    if (list == null) {
                                        list = new ArrayList<>();
                                        list.add(record);
                                        replyRecords.put(conversation.getSessionId(), list);
                                    } else {
                                        list.add(record);
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-agent customer-service message goes to the robot as a single chat,
                        // marked with the ROBOT attribute, whenever robotUsername is set. The
                        // break skips the room send below.
                        if (!TextUtils.isEmpty(robotUsername)) {
                            message.setAttributes(JXMessageAttribute.ROBOT.value(), true);
                            String jid = robotUsername;
                            JXLog.e(JXLog.Module.message, logTag, "send", "message send to robot " + jid);
                            chat = chatMap.get(jid);
                            if (chat == null) {
                                chat = chatManager.createChat(jid);
                            }
                            MessageSender.getInstance().sendByChat(chat, message);
                            break;
                        }
                    }
                    // Reached by agent messages and by non-agent messages when no robot username
                    // is set.
                    MessageSender.getInstance().sendToRoom(message);
                    break;

                default:
                    JXLog.e(JXLog.Module.message, "chatmng", "send",
                            "send message chat type("
                                    + message.getChatType().name() + ") not implement");
                    break;
            }
        } catch (Exception e) {
            // An exception anywhere above is only logged; the callback gets no failure, and the
            // message keeps whatever status it had.
            JXLog.e(JXLog.Module.message, "chatmng", "send", "message=" + message);
            JXLog.e(JXLog.Module.message, "chatmng", "send", e.getMessage(), e);
        }
    }

    /**
     * Resets the message cache, chat map and reply records; session states are left in place.
     */
    final void clearCaches() {
        if (messageCache != null) {
            messageCache.clear();
        }

        if (chatMap != null) {
            chatMap.clear();
        }

        if (replyRecords != null) {
            replyRecords.clear();
        }
    }

    /**
     * Resends a stored message without checking its content, building thumbnails or saving it
     * again. It applies the same stranger and group checks as sendMessage, then persists the
     * status as SENDING before dispatch.
     */
    public final void resendMessage(JXMessage message) {

        if (message == null) {
            JXLog.e(JXLog.Module.message, "chatmng", "resend", "message is null, resend failed");
            return;
        }

        if (!ClientMode.isAgent() && JXMessage.ChatType.SINGLE_CHAT == message.getChatType()
                && isStrangerMessageBlocked()
                && !ContactManager.getInstance().isContact(message.getTo())) {

            message.setStatus(JXMessage.Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
            notifyMessageFailed(message, 1319, message.getTo() + " is not your contact");
            return;
        }

        if (!ClientMode.isAgent() && JXMessage.ChatType.GROUP_CHAT == message.getChatType()
                && !GroupChatManager.getInstance().isGroupExists(message.getTo())) {

            message.setStatus(JXMessage.Status.FAILED);
            JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
            notifyMessageFailed(message, 1320, "you are not in group chat");
            return;
        }

        // The SENDING status is written before the send, so a send that never completes still
        // shows SENDING until updateSendingStatus or a callback changes it.
        message.setStatus(JXMessage.Status.SENDING);
        JXEntityFactory.getInstance().getMessageDao().updateMessage(message);

        String to = message.getTo();
        switch (message.getChatType()) {
            case SINGLE_CHAT:
                to=JIDUtil.getJidFromUsername(to);
                Chat chat = chatMap.get(to);
                if (chat == null) {
                    chat = chatManager.createChat(to);
                }

                MessageSender.getInstance().sendByChat(chat, message);
                break;

            case GROUP_CHAT:
            case CHATROOM:
                MessageSender.getInstance().send(message);
                break;

            // Unlike sendMessage, resends of customer-service messages always go to the room, with
            // no robot routing and no reply statistics.
            case CUSTOMER_SERVICE:
                MessageSender.getInstance().sendToRoom(message);

                break;

            default:
                JXLog.e(JXLog.Module.message, "chatmng", "resend", "send message chat type("
                        + message.getChatType().name() + ") not implement");
                break;
        }
    }

    /**
     * Downloads the media of a cached message to its local path and reports success, progress or
     * failure (1316) through the message callback. Unknown types, empty remote URLs and names
     * outside the media directory are logged and return with no callback.
     */
    public final void downloadMedia(final String messageId) {
        JXMessage message = getMessage(messageId);
        if (message == null) {
            JXLog.e(JXLog.Module.message, logTag, "download",
                    "download failed message not found messageId=" + messageId);
            return;
        }

        // At most one download per message id runs at a time; a repeat request is ignored while
        // the first is in flight.
        if (downloadTasks.containsKey(messageId)) {
            JXLog.w(JXLog.Module.message, "chatmng", "download",
                    "message is downloading......");
            return;
        }

        String sourceUrl = null;
        String localPath = null;
        long filesize = 0;

        // The IMAGE and VIDEO paths are rebuilt from the remote file name and checked against the
        // media directory. The other types use the local path already on the message, such as one
        // set by fillLocalUrls.
        switch (message.getType()) {
            case IMAGE:
                sourceUrl = ((ImageMessage) message).getRemoteUrl();
                String imageName = FileStorage.getFileName(sourceUrl);
                filesize = ((ImageMessage) message).getFilesize();
                // A name that would resolve outside the image directory stops the download before
                // any file is written.
                if (!isInsideDir(MediaDirectories.getInstance().imageDir, imageName)) {
                    JXLog.w(JXLog.Module.message, "chatmng", "download",
                            "download failed file name outside media directory");
                    return;
                }
                localPath = MediaDirectories.getInstance().imageDir.getAbsolutePath() + "/" + imageName;
                break;

            case VIDEO:
                sourceUrl = ((VideoMessage) message).getRemoteUrl();
                String videoFile = FileStorage.getFileName(sourceUrl);
                filesize = ((VideoMessage) message).getFilesize();
                if (!isInsideDir(MediaDirectories.getInstance().videoDir, videoFile)) {
                    JXLog.w(JXLog.Module.message, "chatmng", "download",
                            "download failed file name outside media directory");
                    return;
                }
                localPath = MediaDirectories.getInstance().videoDir.getAbsolutePath() + "/" + videoFile;
                break;

            case RICHTEXT:
                sourceUrl = ((RichTextMessage) message).getRemoteImageUrl();
                filesize = ((RichTextMessage) message).getFilesize();
                localPath = ((RichTextMessage) message).getLocalImageUrl();
                break;

            case VOICE:
                sourceUrl = ((VoiceMessage) message).getRemoteUrl();
                filesize = ((VoiceMessage) message).getFilesize();
                localPath = ((VoiceMessage) message).getLocalUrl();
                break;

            case VCARD:
                sourceUrl = ((VcardMessage) message).getRemoteUrl();
                filesize = ((VcardMessage) message).getFilesize();
                localPath = ((VcardMessage) message).getLocalUrl();
                break;

            case FILE:
                sourceUrl = ((FileMessage) message).getRemoteUrl();
                filesize = ((FileMessage) message).getFilesize();
                localPath = ((FileMessage) message).getLocalUrl();
                break;

            default:
                JXLog.w(JXLog.Module.message, "chatmng", "download",
                        "download failed message type not defined");
                return;
        }

        // An empty remote URL returns here with no failure callback.
        if (TextUtils.isEmpty(sourceUrl)) {
            JXLog.w(JXLog.Module.message, "chatmng", "download",
                    "download failed remote url is empty");
            return;
        }

        JXLog.d(JXLog.Module.message, "chatmng", "download",
                "download file size:" + filesize + ",local:" + localPath);
        File file = new File(localPath);
        // A file already present with exactly the expected size counts as downloaded, and success
        // is reported without any transfer. A size mismatch, such as a partial file, downloads
        // again.
        if (file.exists() && file.length() == filesize) {
            JXLog.i(JXLog.Module.message, "chatmng", "download",
                    "download file success, has download alread.");
            notifyMessageSent(message);
            return;
        }

        message.getAttributes().get(JXMessageAttribute.APP_NAME.value());
        final JXMessage msg = message;
        TransferTask task = null;
        synchronized (downloadTasks) {
            try {
                // download may throw, and that is caught below, leaving task null and reporting
                // 1316.
                task = FileStorage.instance.download(
                        sourceUrl,
                        localPath, new TransferCallback() {
                            @Override
                            public void onSuccess(String savePath) {
                                // The entry is removed before notifying, so a callback that starts
                                // a new download for this message is not refused.
                                downloadTasks.remove(messageId);
                                // Only a DOWNLOADING or FAILED message moves to DELIVERED and is
                                // persisted; other statuses are left as they are.
                                if (msg.getStatus() == JXMessage.Status.DOWNLOADING || msg.getStatus() == JXMessage.Status.FAILED) {
                                    msg.setStatus(JXMessage.Status.DELIVERED);
                                    JXEntityFactory.getInstance().getMessageDao().updateMessage(msg);
                                }
                                notifyMessageSent(msg);

                            }

                            @Override
                            public void onProgress(String savePath, int downloadSize, int totalSize) {
                                // The int sizes are widened to long before notifyMessageProgress
                                // multiplies by 100, so large byte counts do not overflow.
                                notifyMessageProgress(msg, (long) totalSize, (long) downloadSize);
                            }

                            @Override
                            public void onFailure(String savePath, FileException exception) {
                                JXLog.d(JXLog.Module.message, "chatmng", "download",
                                        "download file onFailure " + savePath + "," + exception
                                                .getMessage() + "," + messageId);
                                // Failure also frees the id so the download can be retried.
                                downloadTasks.remove(messageId);
                                String errorMsg = exception.getMessage();
                                notifyMessageFailed(msg, 1316, errorMsg);
                            }
                        });
            } catch (Exception e) {
                JXLog.e(JXLog.Module.message, "chatmng", "download",
                        "load message failure:" + messageId, e);
            }

            // A null task means download threw or returned nothing, so no entry is registered and
            // the failure is reported with 1316.
            if(null == task) {
                notifyMessageFailed(message, 1316, "remote url is empty");
                return;
            }

            // Registered after download() returns, under the table's lock, so a callback that
            // removes the entry when the transfer ends runs only after this put.
            downloadTasks.put(messageId, task);
        }
    }

    /**
     * Smack calls this for chats created locally through createChat and for chats opened by
     * incoming messages, so both kinds end up in chatMap.
     */
    private final class ChatCreatedListener implements ChatManagerListener{

        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {

            String jid = chat.getParticipant();
            // Keyed by the chat's participant JID, the same form sendMessage builds with
            // getJidFromUsername; a later chat with the same participant replaces the earlier one.
            chatMap.put(jid, chat);
        }
    }

    /**
     * Holds a fixed tag string and is passed to the receipt and error listeners at construction.
     */
    public final class MessageCallbackTag {
        private final String tag;

        public MessageCallbackTag() {
            tag = "msgcallback";
        }
    }

    /**
     * One agent reply. waitSeconds is the number of whole seconds since the preceding customer
     * message, and overThreshold records whether that reached the developer config's
     * threshold (priority).
     */
    final class ReplyRecord {
        String sessionId;
        long waitSeconds;
        boolean overThreshold;
    }

    /**
     * Statistics submitted for one customer-service session. Any value left at 0 means no first
     * reply or no reply records were found.
     */
    final class SessionStats {
        String sessionId;
        String queue;
        String username;          // bare jid of the current user
        /**
         * Whole seconds from session start to the first agent reply.
         */
        long firstReplySeconds = 0;
        long avgWaitSeconds = 0;
        long maxWaitSeconds = 0;
        int replyCount = 0;

        public SessionStats(String sessionId) {
            this.sessionId = sessionId;
        }
    }

    /**
     * Per-session timing kept between markSessionStart and reportSession; both times are
     * System.currentTimeMillis values.
     */
    final class SessionState {
        long startTime = 0;
        /**
         * Zero means no agent reply has been recorded since the session started.
         */
        long firstReplyTime = 0;
        String queue = null;
        List<Integer> waitTimes = new ArrayList<>();

        public SessionState(String queue) {
            this.queue = queue;
        }
    }
}

/*
 * A facade over the instant-messaging and customer-service SDK. The outer class handles module
 * init, the debug switch and building the version-check URL. Five nested singletons (Login,
 * Message, Conversation, McsService, Config) group the public calls. Most methods hold no state
 * and forward to other managers: the session taken from JXEntityFactory, JXChatManager,
 * JXEventNotifierManager and JXMcsServiceManager. The Config setters write each value twice, once
 * into an in-memory string cache and once into SharedPreferences, so the current process and later
 * launches read the same setting.
 */
package com.quavenia.im.chat.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.config.MessageSettings;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.ConfigUtil;
import com.quavenia.mcs.entity.JXCustomerInfo;
import com.quavenia.mcs.entity.JXKnowledge;
import com.quavenia.mcs.entity.JXMcsAgent;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.entity.JXMcsTag;
import com.quavenia.mcs.entity.JXWorkgroup;
import com.quavenia.mcs.listener.JXMcsMemberListener;
import com.quavenia.mcs.listener.JXMcsSessionListener;
import com.quavenia.mcs.listener.JXReconnEnterGroupListener;
import com.quavenia.mcs.listener.JXUserQueueListener;

import java.util.List;

/**
 * The nested classes are separate singletons, so callers reach them directly, e.g.
 * JXMcsManager.Login.getInstance(), without going through the outer instance.
 */
public class JXMcsManager {
    private JXMcsManager() {}

    /**
     * 根据app获取SDK版本更新的检查服务地址
     * @return 完整的更新地址
     */
    public String getCheckVersionUrl() {
        JXEntityFactory.getInstance().getUri();
        // The app key segment from JXConfigManager goes in unchanged between "/rest/" and
        // "/sdk/version". A segment "k" gives "/rest/k/sdk/version", which getRequestUrl then
        // turns into the full address.
        String path = "/rest/" + JXConfigManager.getInstance().getUrlOfAppKey() + "/sdk/version";
        String checkUrl = JXConfigManager.getInstance().getRequestUrl(path);
        return checkUrl;
    }

    /**
     * Holder idiom: the JVM loads SingletonHolder on the first getInstance call. INSTANCE is
     * therefore created lazily, and creation is thread-safe without explicit locking, by the
     * class-initialization guarantee.
     */
    private static class SingletonHolder {
        private static final JXMcsManager INSTANCE = new JXMcsManager();
    }

    public static JXMcsManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 初始化MCS模块
     * @param context Application的Context
     */
    public void init(Context context) {
        JXApplication.getInstance().initMcsSdk(context);
    }

    /**
     * 设置debug开关
     * @param isDebug 是否设置为debug模式
     */
    public void setDebugMode(boolean isDebug) {
        JXApplication.getInstance().setDebugMode(isDebug);
    }

    /**
     * Every method looks up the session from JXEntityFactory at call time, so it acts on whatever
     * session the factory holds at that moment.
     */
    public static class Login {

        private Login() {}

        private static class SingletonHolder {
            private static final Login INSTANCE = new Login();
        }

        public static Login getInstance() {
            return SingletonHolder.INSTANCE;
        }

        /**
         * The appKey is passed as the session's service argument. The outcome arrives only through
         * the callback, not as a return value.
         */
        public void login(String appKey, String userID, final JXLoginCallback callback) {
            JXEntityFactory.getInstance().getSession().login(appKey, userID, callback);
        }

        public boolean isConnected() {
            return JXEntityFactory.getInstance().getSession().isConnected();
        }

        public boolean isLogged() {
            return JXEntityFactory.getInstance().getSession().isLogged();
        }

        public String getLoginUsername() {
            return JXEntityFactory.getInstance().getSession().getCurrentUsername();
        }

        /**
         * Fire-and-forget logout; the overload below routes to logoutWithCallback for callers that
         * need completion notice.
         */
        public void logout() {
            JXEntityFactory.getInstance().getSession().logout();
        }

        public void logout(final JXLogoutCallback callback) {
            JXEntityFactory.getInstance().getSession().logoutWithCallback(callback);
        }

        /**
         * Connection listeners are kept by JXChatManager rather than by the session, so they
         * persist across session lookups.
         */
        public void addConnectionListener(JXConnectionListener listener) {
            JXChatManager.getInstance().addConnectionListener(listener);
        }

        public void removeConnectionListener(JXConnectionListener listener) {
            JXChatManager.getInstance().removeConnectionListener(listener);
        }

        public void setAutoLogin(final boolean autoLogin) {
            JXEntityFactory.getInstance().getSession().setAutoLogin(autoLogin);
        }
    }

    /**
     * Sending and media download go through JXChatManager, listener registration through
     * JXEventNotifierManager, and paged history through JXMcsServiceManager.
     */
    public static class Message {
        private Message() {}

        public static Message getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static class SingletonHolder {
            private static final Message INSTANCE = new Message();
        }


        public void sendMessage(JXMessage message) {
            JXChatManager.getInstance().sendMessage(message);
        }

        public void resendMessage(JXMessage message) {
            JXChatManager.getInstance().resendMessage(message);
        }

        public void registerEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().registerEventListener(listener);
        }

        /**
         * Passes an explicit event array with the listener; the notifier manager decides how the
         * array limits delivery.
         */
        public void registerEventListener(JXEventListner listener, JXEventNotifier.Event[] events) {
            JXEventNotifierManager.getInstance().registerEventListener(listener, events);
        }

        public void removeEventListener(JXEventListner listener) {
            JXEventNotifierManager.getInstance().removeEventListener(listener);
        }

        /**
         * Media is fetched by message id only; the message object itself is not needed here.
         */
        public void download(String messageId) {
            JXChatManager.getInstance().downloadMedia(messageId);
        }

        /**
         * History is paged by a burst id, a string start sequence and a page size, all passed
         * unchanged. The fully qualified return type is the same JXMessage that is imported above.
         */
        public List<com.quavenia.im.chat.common.message.JXMessage> getMessageHistory(String burstId, String startSeq, int pageSize) throws JXException {
            return JXMcsServiceManager.getInstance().getMessageHistory(burstId, startSeq, pageSize);
        }

        public void setMessageCallback(JXMessageCallback callback) {
            JXChatManager.getInstance().setMessageCallback(callback);
        }
    }

    /**
     * Views of the conversation list held by JXChatManager; the int results of the remove methods
     * are passed through unchanged.
     */
    public static class Conversation {
        private Conversation() {}

        public static Conversation getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static class SingletonHolder {
            private static final Conversation INSTANCE = new Conversation();
        }

        public List<JXConversation> getAllConversations() {
            return JXChatManager.getInstance().getAllConversations();
        }

        /**
         * Looks a conversation up by its numeric row id; the overload below looks it up by id plus
         * chat type.
         */
        public JXConversation getConversationById(long conversationRowId) {
            return JXChatManager.getInstance().getConversationById(conversationRowId);
        }

        public JXConversation getConversation(String id, JXMessage.ChatType type) {
            return JXChatManager.getInstance().getConversation(id, type);
        }

        public void sort() {
            JXChatManager.getInstance().sortConversations();
        }

        public int removeConversation(long conversationRowId) {
            return JXChatManager.getInstance().removeConversation(conversationRowId);
        }

        /**
         * Removes every conversation via clearAllConversations and returns that call's int result.
         */
        public int removeAllConversation() {
            return JXChatManager.getInstance().clearAllConversations();
        }

        public void loadAllConversations() {
            JXChatManager.getInstance().loadAllConversations();
        }

        public int getAllUnreadCount() {
            return JXChatManager.getInstance().getTotalUnreadCount();
        }
    }

    /**
     * Agent-side customer-service calls, mostly thin forwards to JXMcsServiceManager under
     * different names. For example, takeQueueSession calls receiveSession, callHistorySession
     * calls recallVisitor, forceRecallVisitor calls confirmRecallVisitor, and closeSession calls
     * exitSession. The only methods with their own logic are isEndSessionSatisfyOpen, which reads
     * JXChatManager's develop config, and searchIntelligently, which checks its input.
     */
    public static class McsService {
        private McsService() {}

        public static McsService getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static class SingletonHolder {
            private static final McsService INSTANCE = new McsService();
        }

        public void setJXReconnEnterGroupListener(JXReconnEnterGroupListener listener) {
            JXMcsServiceManager.getInstance().setReconnEnterGroupListener(listener);
        }

        public List<JXWorkgroup> getWorkGroups() throws JXException {
            return JXMcsServiceManager.getInstance().getWorkgroups();
        }

        /**
         * Joins the given workgroup; getCurrentWorkgroup and exitWorkGroup below work on the group
         * the service manager records.
         */
        public void enterWorkGroup(JXWorkgroup group) throws JXException {
            JXMcsServiceManager.getInstance().enterWorkGroup(group);
        }

        public JXWorkgroup getCurrentWorkgroup() {
            return JXMcsServiceManager.getInstance().getCurrentWorkgroup();
        }

        public void exitWorkGroup() throws JXException {
            JXMcsServiceManager.getInstance().exitWorkGroup();
        }

        public List<JXWorkgroup> getTransferWorkgroup() throws JXException {
            return JXMcsServiceManager.getInstance().getTransferWorkgroups();
        }

        /**
         * The session count maps to the service manager's max-receive value, for both getting and
         * setting.
         */
        public int getMaxSessionCount() throws JXException {
            return JXMcsServiceManager.getInstance().getMaxRecv();
        }

        public void setMaxSessionCount(int maxSessionCount) throws JXException {
            JXMcsServiceManager.getInstance().setMaxRecv(maxSessionCount);
        }

        /**
         * Unlike getVisitorsSessions, this declares no JXException and takes no range.
         */
        public List<JXMcsSession> getMcsQueueSessions() {
            return JXMcsServiceManager.getInstance().getQueueSessions();
        }

        /**
         * The range bounds are passed unchanged, with no checks here.
         */
        public List<JXMcsSession> getVisitorsSessions(int from, int to) throws JXException {
            return JXMcsServiceManager.getInstance().getVisitorSessions(from, to);
        }

        /**
         * Takes a waiting session from the queue for the current agent via receiveSession.
         */
        public void takeQueueSession(JXMcsSession visitor) throws JXException {
            JXMcsServiceManager.getInstance().receiveSession(visitor);
        }

        public void callHistorySession(JXMcsSession visitor) throws JXException {
            JXMcsServiceManager.getInstance().recallVisitor(visitor);
        }

        /**
         * Calls confirmRecallVisitor, a separate step from the plain recall above.
         */
        public void forceRecallVisitor(JXMcsSession visitor) throws JXException {
            JXMcsServiceManager.getInstance().confirmRecallVisitor(visitor);
        }

        /**
         * The content string is forwarded to exitSession together with the conversation id.
         */
        public void closeSession(String conversationId, String content) throws JXException {
            JXMcsServiceManager.getInstance().exitSession(conversationId, content);
        }

        public List<JXMcsAgent> getAgentList() {
            return JXMcsServiceManager.getInstance().getCsMembers();
        }

        /**
         * Two overloads with the same name: the call is chosen by the static type of the second
         * argument, agent or workgroup.
         */
        public void transferSession(String conversationId, JXMcsAgent agent, String content) throws JXException {
            JXMcsServiceManager.getInstance().transferToMember(conversationId, agent, content);
        }

        public void transferSession(String conversationId, JXWorkgroup group, String content) throws JXException {
            JXMcsServiceManager.getInstance().transferToGroup(conversationId, group, content);
        }

        /**
         * Add and remove pairs: pass the same listener instance to remove it later.
         */
        public void addSessionListener(JXMcsSessionListener sessionListener) {
            JXMcsServiceManager.getInstance().addSessionListener(sessionListener);
        }

        public void removeSessionListener(JXMcsSessionListener sessionListener) {
            JXMcsServiceManager.getInstance().removeSessionListener(sessionListener);
        }

        public void addUserQueueListener(JXUserQueueListener userQueueListener) {
            JXMcsServiceManager.getInstance().addUserQueueListener(userQueueListener);
        }

        public void removeUserQueueListener(JXUserQueueListener userQueueListener) {
            JXMcsServiceManager.getInstance().removeUserQueueListener(userQueueListener);
        }

        public JXCustomerInfo getCustomerInfo(String conversationId) throws JXException {
            return JXMcsServiceManager.getInstance().getCustomerInfo(conversationId);
        }

        /**
         * True only when a develop config exists and its batchSize field (endSessionSatisfyFlag) equals 1. With no config this is
         * false rather than an error.
         */
        public boolean isEndSessionSatisfyOpen() {
            if (JXChatManager.getInstance().getDevelopConfig() != null) {
                return JXChatManager.getInstance().getDevelopConfig().batchSize == 1;
            } else {
                return false;
            }
        }

        /**
         * Sets a single member listener, unlike the add and remove lists used for session and
         * queue listeners.
         */
        public void setJXMcsMemberListener(JXMcsMemberListener listener) {
            JXMcsServiceManager.getInstance().setMemberListener(listener);
        }

        /**
         * Returns the boolean from setSessionTag unchanged.
         */
        public boolean setConverstaionTag(String conversationId, JXMcsTag tcm) {
            return JXMcsServiceManager.getInstance().setSessionTag(conversationId, tcm);
        }

        /**
         * Declares the broad Exception type rather than JXException.
         */
        public List<JXMcsTag> getConversationTags() throws Exception {
            return JXMcsServiceManager.getInstance().getConversationTags();
        }

        public JXMcsSession getTagInfo(String tagId) throws JXException {
            return JXMcsServiceManager.getInstance().getTagInfo(tagId);
        }

        /**
         * The jid and the added flag are forwarded unchanged; the boolean result comes from
         * sendInviteEvaluateMsg.
         */
        public boolean sendEvaluateInvitationMsg(String jid, boolean added) throws JXException {
            return JXMcsServiceManager.getInstance().sendInviteEvaluateMsg(jid, added);
        }

        /**
         * 设置隐身状态
         * @param switchFlag 是否隐身
         */
        public void setInvisibleStatus(boolean switchFlag) throws JXException {
            JXMcsServiceManager.getInstance().setInvisible(switchFlag);
        }

        /**
         * 获取当前的隐身状态
         * @return boolean
         */
        public boolean isInvisibleStatus(){
            return JXMcsServiceManager.getInstance().isInvisible();
        }

        /**
         * Quick replies are saved as a list of strings and removed by a title id. getQuickReply
         * reads them back without declaring JXException.
         */
        public void saveQuickReply(List<String> dataBeanList) throws JXException{
            JXMcsServiceManager.getInstance().saveQuickReply(dataBeanList);
        }

        public void removeQuickReply(String titleId) throws JXException{
            JXMcsServiceManager.getInstance().removeQuickReply(titleId);
        }
        public  List<String> getQuickReply(){
            return JXMcsServiceManager.getInstance().getQuickReplies();
        }

        /**
         * Forwards to saveCustomerInfo and returns its boolean.
         */
        public boolean saveCustomInfo(JXCustomerInfo customerInfo, String content) throws JXException {
            return JXMcsServiceManager.getInstance().saveCustomerInfo(customerInfo, content);
        }

        /**
         * The keyword and paging values pass through with no checks here, unlike
         * searchIntelligently below.
         */
        public List<JXKnowledge> searchKnowledgeLib(String keyword, int startRow, int pageSize) throws JXException {
            return JXMcsServiceManager.getInstance().searchKnowledge(keyword, startRow, pageSize);
        }
        public List<JXKnowledge> searchIntelligently(String title) throws JXException {
            // TextUtils.isEmpty is true for both null and "". Such titles fail here with
            // JXException and never reach quickSearchKnowledge.
            if(TextUtils.isEmpty(title)){
                throw new JXException("illegel input parameter");
            }
            return JXMcsServiceManager.getInstance().quickSearchKnowledge(title);
        }
    }
    /**
     * Getters read from SettingsCache or MessageSettings. Setters write to those objects' cache
     * maps under fixed string keys and to SharedPreferences through ConfigUtil.
     */
    public static class Config {
        private Config() {}

        public static Config getInstance() {
            return SingletonHolder.INSTANCE;
        }

        private static class SingletonHolder {
            private static final Config INSTANCE = new Config();
        }

        /**
         * Writes both the in-memory map, as a string, and the preferences, as an int. For example,
         * 20 becomes "20" in the cache map and 20 in storage. The running process and later launches
         * then read the same value.
         */
        public void setLoadMessageSize(int pageSize) {
            SettingsCache settingsCache = SettingsCache.getInstance();
            settingsCache.cache.put("load_message_size", String.valueOf(pageSize));
            // Uses SettingsCache.preferences and ConfigUtil.storeInt directly, with no null check
            // on the preferences, whereas the flag setters below skip the write when preferences
            // are null.
            ConfigUtil.storeInt(settingsCache.preferences, "load_message_size", pageSize);
        }

        public int getLoadMessageSize() {
            return SettingsCache.getInstance().getLoadMessageSize();
        }

        /**
         * Reads the flag that setDisplayRequired stores under "display_required".
         */
        public boolean isDisplayRequired() {
            return MessageSettings.getInstance().isDisplayRequired();
        }

        /**
         * Flags are stored as 1 or 0 (true gives "1" in the cache map and 1 in preferences). When
         * preferences are null, neither the map nor storage changes, so the call has no effect.
         */
        public void setDisplayRequired(boolean displayRequired) {
            MessageSettings settings = MessageSettings.getInstance();
            SharedPreferences preferences = settings.getPreferences();
            if (preferences != null) {
                int value = displayRequired ? 1 : 0;
                settings.cache.put("display_required", String.valueOf(value));
                ConfigUtil.putInt(preferences, "display_required", value);
            }
        }

        /**
         * Same 1/0 scheme as setDisplayRequired, under the key "delivery_required"; nothing is
         * written when preferences are null.
         */
        public void setDeliveryRequired(boolean deliveryRequired) {
            MessageSettings settings = MessageSettings.getInstance();
            SharedPreferences preferences = settings.getPreferences();
            if (preferences != null) {
                int value = deliveryRequired ? 1 : 0;
                settings.cache.put("delivery_required", String.valueOf(value));
                ConfigUtil.putInt(preferences, "delivery_required", value);
            }
        }

        public boolean isDeliveryRequired() {
            return MessageSettings.getInstance().isDeliveryRequired();
        }

        public boolean isAllowSendDisplay() {
            return MessageSettings.getInstance().isAllowSendDisplay();
        }

        /**
         * Same 1/0 scheme, under the key "allow_send_display"; nothing is written when preferences
         * are null.
         */
        public void setAllowSendDisplay(boolean allowSendDisplay) {
            MessageSettings settings = MessageSettings.getInstance();
            SharedPreferences preferences = settings.getPreferences();
            if (preferences != null) {
                int value = allowSendDisplay ? 1 : 0;
                settings.cache.put("allow_send_display", String.valueOf(value));
                ConfigUtil.putInt(preferences, "allow_send_display", value);
            }
        }
    }
}

/*
 * Builds the SDK's core service objects once by reflection and hands them out through a lazily
 * created singleton. At class load, init() asks ClientMode which variant is running and takes the
 * matching class-name table from EntityClassNames. It creates each listed class through its
 * no-argument constructor and stores it in a static field, which the getters simply return. The
 * blacklist, chat room, contact, group chat, member and message DAOs are not in the tables and
 * come from their own holder singletons.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.ConfigSource;
import com.quavenia.im.chat.common.dao.BlackListDao;
import com.quavenia.im.chat.common.dao.ChatRoomDao;
import com.quavenia.im.chat.common.dao.ContactDao;
import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.GroupChatDao;
import com.quavenia.im.chat.common.dao.MemberDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.dao.OpenHelper;
import com.quavenia.im.chat.common.dao.TokenDao;
import com.quavenia.im.chat.manager.AbstractConnectionListener;
import com.quavenia.im.chat.manager.ConversationManager;
import com.quavenia.im.chat.manager.JXCall;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.chat.manager.MessageSenderBase;
import com.quavenia.im.util.log.JXLog;

import java.util.Map;

/**
 * 负责通过反射获取Connect、Session的具体实现类，实现SDK内数据除网络连接部分以外所有数据的获取
 *
 */
public class JXEntityFactory {

    private final static String mClassName = "factory";
    /**
     * Null in agent mode, because the agent table has no call entry, and also when the call class
     * is absent or fails to instantiate.
     */
    private static JXCall call;

    private static MessageSenderBase chat;

    private static AbstractConnectionListener connectionListener;

    private static ConversationDao conversationDao;

    private static ConversationManager conversationManager;

    private static OpenHelper openHelper;

    private static JXSession session;

    private static ConfigSource uri;

    static {
        // Runs once, when the class is first used (for example by the first getInstance call), so
        // all static fields are filled before any getter can be reached.
        JXEntityFactory.init();
    }

    private JXEntityFactory() {
    }

    /**
     * 获取EntityFactory的实例
     *
     * @return
     */
    public static JXEntityFactory getInstance() {
        // The holder class is initialized only on first access, and JVM class initialization
        // creates the instance once; the instance carries no state, since every getter reads
        // static fields.
        return InstanceHolder.instance;
    }

    /**
     * （初始化）连接、session、uri、dao等具体实现类
     */
    private static synchronized void init() {
        // Declared outside the try so the catch can log which table entry was being loaded when
        // the failure happened.
        String classname = null;
        try {
            Map<String, String> classNames = null;
            if (ClientMode.isAgent()) {
                JXLog.d(JXLog.Module.config, mClassName, "init", "init entity of im agent client");
                classNames = EntityClassNames.agentClassNames;
            } else {
                JXLog.d(JXLog.Module.config, mClassName, "init", "init entity of im user client");
                classNames = EntityClassNames.userClassNames;
            }
            classname = classNames.get(EntityType.JXUri.getKey());
            // Each step loads a class by name, creates it and casts it. A missing class, a failing
            // constructor or a wrong type throws to the outer catch. That field and every later
            // one stay null, while earlier ones keep their instances. For example, if the token
            // DAO fails, uri, openHelper and session are set, but tokenDao through chat stay null.
            uri = (ConfigSource) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.JXOpenHelper.getKey());
            openHelper = (OpenHelper) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.JXSession.getKey());
            session = (JXSession) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.JXTokenDao.getKey());
            tokenDao = (TokenDao) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.JXConversationDao.getKey());
            conversationDao = (ConversationDao) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.JXConversationManager.getKey());
            conversationManager = (ConversationManager) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.XmppConnectionListener.getKey());
            connectionListener = (AbstractConnectionListener) Class.forName(classname).newInstance();

            classname = classNames.get(EntityType.JXChat.getKey());
            chat = (MessageSenderBase) Class.forName(classname).newInstance();

            // Wrapped separately, so a problem with the optional call class only logs a warning
            // and never undoes the entries above; the null check skips loading when the table has
            // no call entry.
            try {
                classname = classNames.get(EntityType.JXCall.getKey());
                if (classname != null) {
                    call = (JXCall) Class.forName(classname).newInstance();
                }
            } catch (Exception e) {
                JXLog.w(JXLog.Module.config, mClassName, "init", "Class not found:" + classname);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so class initialization completes and the
            // getters return null for anything not yet built.
            JXLog.e(JXLog.Module.config, mClassName, "init", "factory entity init exception " + classname);
            JXLog.e(JXLog.Module.config, mClassName, "init", e.getMessage(),e);
        }

    }

    /**
     * 获取JXBlacklistDao实例
     *
     * @return
     */
    public BlackListDao getBlacklistDao() {
        // Same instance in both client modes, taken from the DAO's own holder and not from the
        // reflection table.
        return BlackListDao.BlackListHolder.getInstance();
    }

    /**
     * 获取JXCall实例
     *
     * @return
     */
    public JXCall getCall() {
        return call;
    }

    /**
     * 获取JXChat实例
     *
     * @return
     */
    public MessageSenderBase getChat() {
        return chat;
    }

    /**
     * 获取JXChatroomDao实例
     *
     * @return
     */
    public ChatRoomDao getChatroomDao() {
        return ChatRoomDao.ChatRoomHolder.getInstance();
    }

    /**
     * 获取JXConnectionListener实例
     *
     * @return
     */
    public AbstractConnectionListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * 获取ContactMessageDao实例
     *
     * @return
     */
    public ContactDao getContactDao() {
        return ContactDao.ContactHolder.getInstance();
    }

    /**
     * 获取JXConversationDao实例
     *
     * @return
     */
    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    /**
     * 获取JXConversationManager实例
     *
     * @return
     */
    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    /**
     * 获取JXGroupChatDao实例
     *
     * @return
     */
    public GroupChatDao getGroupChatDao() {
        return GroupChatDao.GroupChatHolder.getInstance();
    }

    /**
     * 获取MemeberDao实例
     *
     * @return
     */
    public MemberDao getMemberDao() {
        return MemberDao.MemberHolder.getInstance();
    }

    /**
     * 获取MessageDao实例
     *
     * @return
     */
    public MessageDao getMessageDao() {
        return MessageDao.MessageHolder.getInstance();
    }

    /**
     * 获取JXOpenHelper实例
     *
     * @return
     */
    public OpenHelper getOpenHelper() {
        return openHelper;
    }

    /**
     * 获取JXSession实例
     *
     * @return
     */
    public JXSession getSession() {
        return session;
    }

    /**
     * Declared after the static block that fills it. It must stay without an initializer: static
     * initializers run in textual order, so an explicit one here would run after init() and
     * overwrite the loaded DAO.
     */
    private static TokenDao tokenDao;

    /**
     * 获取TokenDao实例
     *
     * @return
     */
    public TokenDao getTokenDao() {
        return tokenDao;
    }

    /**
     * 获取JXConfig实例
     *
     * @return
     */
    public ConfigSource getUri() {
        return uri;
    }

    private static final class InstanceHolder {
        private static final JXEntityFactory instance = new JXEntityFactory();
    }
}

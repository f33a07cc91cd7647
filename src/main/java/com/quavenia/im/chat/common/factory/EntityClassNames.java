/*
 * Builds two lookup tables, filled once at class load, that map each EntityType key to the fully
 * qualified class that JXEntityFactory instantiates by reflection: one table for user clients and
 * one for agent clients. Both tables use the same session, conversation manager, connection
 * listener and chat classes. They differ in the URI, open helper, token DAO and conversation DAO
 * classes.
 */
package com.quavenia.im.chat.common.factory;

import android.util.Log;

import com.quavenia.im.util.log.JXLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 为JXEntityFactory提供需要加载的各种class的name
 *
 */
public final class EntityClassNames {

    /**
     * Read by JXEntityFactory when ClientMode reports a user client; it holds a JXCall entry only
     * when JXCallImpl can be loaded.
     */
    public static final Map<String, String> userClassNames = new HashMap<String, String>();

    public static final Map<String, String> agentClassNames = new HashMap<String, String>();

    static {
        userClassNames.put(EntityType.JXUri.getKey(), "com.quavenia.im.chat.config.JXUserUri");
        userClassNames.put(EntityType.JXOpenHelper.getKey(), "com.quavenia.im.chat.database.MyOpenHelper");
        userClassNames.put(EntityType.JXSession.getKey(), "com.quavenia.im.chat.manager.JXSessionImpl");
        userClassNames.put(EntityType.JXTokenDao.getKey(), "com.quavenia.im.chat.database.MyTokenDao");
        userClassNames.put(EntityType.JXConversationDao.getKey(), "com.quavenia.im.chat.database.MyConversationDao");
        userClassNames.put(EntityType.JXConversationManager.getKey(), "com.quavenia.im.chat.manager.JXConversationManagerImpl");
        userClassNames.put(EntityType.XmppConnectionListener.getKey(), "com.quavenia.im.chat.manager.XmppConnectionListenerImpl");
        userClassNames.put(EntityType.JXChat.getKey(), "com.quavenia.im.chat.manager.JXChatImpl");

        try {
            // If the call implementation cannot be loaded, Class.forName throws, a warning is
            // logged and the key stays absent, so the factory skips it.
            if (Class.forName("com.quavenia.im.chat.manager.JXCallImpl") != null) {
                userClassNames.put(EntityType.JXCall.getKey(), "com.quavenia.im.chat.manager.JXCallImpl");
            }
        } catch (Exception e) {
            Log.w(JXLog.TAG, "Not found class com.quavenia.im.chat.manager.JXCallImpl");
        }

        // The agent table never gets a JXCall entry, so in agent mode the factory's call field
        // stays null.
        agentClassNames.put(EntityType.JXUri.getKey(), "com.quavenia.mcs.config.JXAgentUri");
        agentClassNames.put(EntityType.JXOpenHelper.getKey(), "com.quavenia.mcs.database.MyOpenHelper");
        agentClassNames.put(EntityType.JXSession.getKey(), "com.quavenia.im.chat.manager.JXSessionImpl");
        agentClassNames.put(EntityType.JXTokenDao.getKey(), "com.quavenia.mcs.database.MyTokenDao");
        agentClassNames.put(EntityType.JXConversationDao.getKey(), "com.quavenia.mcs.database.MyConversationDao");
        agentClassNames.put(EntityType.JXConversationManager.getKey(), "com.quavenia.im.chat.manager.JXConversationManagerImpl");
        agentClassNames.put(EntityType.XmppConnectionListener.getKey(), "com.quavenia.im.chat.manager.XmppConnectionListenerImpl");
        agentClassNames.put(EntityType.JXChat.getKey(), "com.quavenia.im.chat.manager.JXChatImpl");
    }
}

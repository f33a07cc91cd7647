package com.quavenia.im.chat.common.factory;

/**
 * The kinds of classes JXEntityFactory loads; getKey() is the key in EntityClassNames.
 */
public enum EntityType {
    JXUri, JXOpenHelper, JXSession, JXTokenDao, JXConversationDao, JXConversationManager,
    XmppConnectionListener, JXChat, JXCall;

    public String getKey() {
        return name();
    }
}

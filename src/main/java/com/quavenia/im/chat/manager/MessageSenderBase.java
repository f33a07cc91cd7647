/*
 * Contract for message senders: find the MultiUserChat for a message, then send a JXMessage over a
 * one-to-one Smack Chat or a MultiUserChat.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.message.JXMessage;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;

public abstract class MessageSenderBase {

    /**
     * Fixed at "chat" and visible to every subclass.
     */
    protected final String channelType = "chat";

    abstract MultiUserChat getMultiUserChat(JXMessage jxMessage);

    abstract void sendChat(Chat chat, JXMessage msg);

    abstract void sendMultiUserChat(MultiUserChat chat, JXMessage msg);
}

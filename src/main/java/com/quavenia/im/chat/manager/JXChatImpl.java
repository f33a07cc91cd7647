/*
 * Sends JXMessage objects over XMPP by implementing MessageSenderBase's send hooks. Each message
 * body is the message serialised to JSON, and the stanza id is set to the message id. One-to-one
 * messages go to an agent JID derived from the recipient. Multi-user messages go to a room; for
 * customer-service messages the room is found through the stored conversation's session id. Both
 * send methods catch and log every exception rather than throwing it.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.ChatroomElement;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class JXChatImpl extends MessageSenderBase {

    /**
     * Looks up the stored conversation for the recipient id and copies its skills id into the
     * message's attributes, so the message itself is changed before sending. It then returns the
     * group chat that JXMcsServiceManager holds for the conversation's session id. When no
     * conversation is stored for the recipient, it logs an error and returns null.
     */
    @Override
    final MultiUserChat getMultiUserChat(JXMessage message) {
        MultiUserChat muc = null;
        String to = message.getTo();

        ConversationManager manager = JXEntityFactory.getInstance().getConversationManager();
        JXConversation conversation = manager.loadConversation(to);
        if (conversation != null) {
            String skillsId = conversation.getSkillsId();
            String sessionId = conversation.getSessionId();
            JXLog.d(JXLog.Module.message, "chat", "getcschat", "send message to customer " +
                    "service skillsId(" + skillsId + ") " + message.toString());
            message.setAttributes(JXMessageAttribute.SKILLS_ID.value(), skillsId);
            JXMcsServiceManager jxMcsServiceManager = JXMcsServiceManager.getInstance();
            muc = jxMcsServiceManager.getGroupChat(sessionId);
        } else {
            JXLog.e(JXLog.Module.message, "chat", "getcschat", "send message failed, conversation" +
                    " is null");
        }
        return muc;
    }

    @Override
    final void sendChat(Chat chat, JXMessage message) {

        try {
            String to = message.getTo();
            String json = MessageJsonUtil.getJson(message, true);
            Message xmppMessage = new Message();
            xmppMessage.setStanzaId(message.getMessageId());
            xmppMessage.setBody(json);

            // The XMPP address is the agent JID built from the recipient username, not the
            // username itself. The same JID is used if a new Chat has to be opened below.
            String agentJid = JIDUtil.getAgentJidFromUsername(to);

            xmppMessage.setTo(agentJid);
            xmppMessage.setType(Message.Type.chat);

            // Callers may pass no Chat; one is then created through JXChatManager for the agent
            // JID.
            if (chat == null) {
                JXChatManager mgr = JXChatManager.getInstance();
                chat = mgr.createChat(agentJid);
            }
            chat.sendMessage(xmppMessage);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chat", "sendxmpp", e.getMessage(), e);
        }
    }

    @Override
    final void sendMultiUserChat(MultiUserChat muc, JXMessage message) {
        try {
            String json = MessageJsonUtil.getJson(message, true);
            Message aMessage = new Message();
            aMessage.setStanzaId(message.getMessageId());
            aMessage.setBody(json);
            JXMessage.ChatType type = message.getChatType();
            // GROUP_CHAT and CUSTOMER_SERVICE share one plain groupchat path. CHATROOM differs
            // only by the added ChatroomElement extension. Any other chat type falls to default:
            // nothing is sent and nothing is logged.
            switch (type) {
                case GROUP_CHAT:
                case CUSTOMER_SERVICE:
                    aMessage.setType(Message.Type.groupchat);
                    aMessage.setTo(muc.getRoom());
                    muc.sendMessage(aMessage);
                    break;
                case CHATROOM:
                    aMessage.setType(Message.Type.groupchat);
                    aMessage.setTo(muc.getRoom());
                    ChatroomElement extension = new ChatroomElement();
                    aMessage.addExtension(extension);
                    muc.sendMessage(aMessage);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, "chat", "sendmucxmpp", "message=" + message);
            JXLog.e(JXLog.Module.message, "chat", "sendmucxmpp", e.getMessage(), e);
        }
    }

}

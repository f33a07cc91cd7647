package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.ClientMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * The conversation manager that JXEntityFactory loads in both client modes. A conversation starts
 * in the temporary cache and moves to the conversation cache and list once it is stored, by
 * saveConversation or by its first message. An agent's customer-service conversations are keyed
 * "skillsId_appName_visitor", the key ConversationManager removes them by.
 */
public class JXConversationManagerImpl extends ConversationManager {

    private static String cacheKey(JXConversation conversation) {
        if (ClientMode.isAgent() && JXMessage.ChatType.CUSTOMER_SERVICE == conversation.getChatType()) {
            return conversation.getSkillsId() + "_" + conversation.getKey();
        }
        return conversation.getUsername();
    }

    /**
     * Finds or creates the customer-service conversation of the visitor key "appName_visitor" in
     * the current workgroup.
     */
    @Override
    JXConversation loadConversation(String key) {
        String skillsId = JXMcsServiceManager.getInstance().getCurrentSkillsId();
        String cacheKey = ClientMode.isAgent() ? skillsId + "_" + key : key;
        JXConversation conversation = conversationCache.get(cacheKey);
        if (conversation == null) {
            synchronized (temporaryLock) {
                conversation = temporaryCache.get(cacheKey);
                if (conversation == null) {
                    conversation = new JXConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
                    conversation.setSkillsId(skillsId);
                    temporaryCache.put(cacheKey, conversation);
                }
            }
        }
        return conversation;
    }

    /**
     * Adds the stored conversations of the current workgroup, with their loaded messages.
     */
    @Override
    public void loadConversations() {
        List<JXConversation> conversations = JXEntityFactory.getInstance().getConversationDao().getConversations();
        for (JXConversation conversation : conversations) {
            for (JXMessage message : conversation.getMessageList()) {
                JXChatManager.getInstance().cacheMessage(message);
            }
            addToCache(cacheKey(conversation), conversation);
        }
        sortConversations();
        loaded = true;
        JXLog.d(JXLog.Module.conversation, name, "load", "loaded conversations:" + conversations.size());
    }

    /**
     * Stores the conversation, creating its row first if it has none, and lists it.
     */
    @Override
    void saveConversation(JXConversation conversation) {
        ConversationDao dao = JXEntityFactory.getInstance().getConversationDao();
        if (conversation.getId() <= 0) {
            long id;
            if (JXMessage.ChatType.CUSTOMER_SERVICE == conversation.getChatType()) {
                id = dao.findId(conversation.getKey(), conversation.getSkillsId(), conversation.getSessionId());
            } else {
                id = dao.findId(conversation.getUsername(), conversation.getNickname());
            }
            if (id <= 0) {
                JXLog.e(JXLog.Module.conversation, name, "save", "store conversation failed " + conversation);
                return;
            }
            conversation.setId(id);
        }
        ConversationDao.update(conversation);
        String key = cacheKey(conversation);
        synchronized (temporaryLock) {
            temporaryCache.remove(key);
        }
        addToCache(key, conversation);
        sortConversations();
    }

    /**
     * Adds a sent or received message to its conversation and stores both. Returns false when no
     * conversation is found or the conversation holds the message already.
     */
    @Override
    boolean handleIncomingMessage(JXMessage message, Message packet) {
        JXConversation conversation;
        switch (message.getChatType()) {
            case SINGLE_CHAT:
                conversation = findConversation(message.isSend() ? message.getTo() : message.getFrom(), true);
                break;
            case GROUP_CHAT:
            case CHATROOM:
                conversation = getOrCreateMucConversation(message.getTo(), message.getChatType());
                break;
            case CUSTOMER_SERVICE:
                conversation = message.isSend() ? loadConversation(message.getTo())
                        : findCustomerServiceConversation(message, packet);
                break;
            default:
                conversation = null;
                break;
        }
        if (conversation == null) {
            JXLog.e(JXLog.Module.conversation, name, "handle", "conversation not found, message=" + message);
            return false;
        }
        if (conversation.getId() <= 0) {
            saveConversation(conversation);
        } else {
            addToCache(cacheKey(conversation), conversation);
        }
        message.setConversationId(conversation.getId());

        boolean isNew = !conversation.getMessageList().contains(message);
        if (isNew) {
            conversation.addMessage(message);
            if (message.isReceive()) {
                ConversationDao.updateUnread(conversation.getId(), conversation.getUnreadCount());
            }
        }
        if (message.getMessageId() == null || !MessageDao.messageExists(message.getMessageId())) {
            MessageDao.insertMessage(message);
        }
        JXChatManager.getInstance().cacheMessage(message);
        sortConversations();
        return isNew;
    }

    /**
     * A received customer-service message belongs to the conversation of its session room, or,
     * without a stanza (fetched history), to the conversation that holds it already. Else the
     * sender's key names the conversation.
     */
    private JXConversation findCustomerServiceConversation(JXMessage message, Message packet) {
        String sessionId = packet == null ? null : JIDUtil.getSessionId(packet.getFrom());
        List<JXConversation> conversations = new ArrayList<JXConversation>(conversationCache.values());
        conversations.addAll(temporaryCache.values());
        for (JXConversation conversation : conversations) {
            if (JXMessage.ChatType.CUSTOMER_SERVICE == conversation.getChatType()
                    && (sessionId != null ? sessionId.equals(conversation.getSessionId())
                    : conversation.getMessageList().contains(message))) {
                return conversation;
            }
        }
        String key = packet == null ? null : JIDUtil.getKeyFromMessage(packet);
        return key == null ? null : loadConversation(key);
    }

    @Override
    public JXConversation getConversation(String username) {
        return findConversation(username, false);
    }
}

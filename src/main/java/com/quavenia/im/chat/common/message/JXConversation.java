/*
 * Models one conversation in memory: its identity, the display data of its latest message, read
 * counters, pin state and customer-service session fields, plus the messages loaded so far in a
 * synchronized list. addMessage advances the latest-message fields and counters as messages
 * arrive, and loadMoreMessage pages older ones in from MessageDao at the front. removeAllMessages
 * and setAsRead reset the counters here and go on to the DAOs. compareTo orders conversation lists
 * for display. The list's own lock guards the iterations, while the counters are plain fields with
 * no lock.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.mcs.entity.JXVisitorConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A conversation row with its loaded messages, oldest first. For customer service the username is
 * the key "appName_visitor", and getUsername gives the visitor alone.
 */
public class JXConversation implements Comparable<JXConversation> {

    /**
     * 客服会话状态
     */
    public enum SessionStatus {

        /**会话中*/
        Actived(1),

        /**会话已结束*/
        Deactived(2),

        /**访客离线*/
        Disconneted(3),

        /**访客主动结束*/
        User_Ended(4);

        private final int value;

        SessionStatus(int value) {
            this.value = value;
        }

        /**
         * Unknown codes yield null, which ConversationDao.update skips.
         */
        public static SessionStatus valueOf(int value) {
            for (SessionStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }

        public final int value() {
            return value;
        }
    }

    /**
     * Database row id; it is 0 until set, and it is the key passed to MessageDao and
     * ConversationDao.
     */
    private long id;
    private String username;
    private String nickname;
    private JXMessage.ChatType chatType;
    /**
     * Single calls on this wrapper lock themselves, but iterating it needs synchronized(messages),
     * as the methods below do.
     */
    private List<JXMessage> messages = Collections.synchronizedList(new ArrayList<JXMessage>());
    /**
     * Total count, not just the loaded messages: addMessage increments it, and the second
     * constructor takes it from the caller.
     */
    private int messageCount;
    private int unreadCount;
    private long date;
    /**最后一条消息的内容*/
    private String body;
    private JXMessage.Type messageType;
    /**
     * Stays -1 until a message or the setter supplies a value.
     */
    private int barCycle = -1;
    /**
     * Compared as a number in compareTo, where 1 is treated as pinned.
     */
    private int top;
    private long topTime;
    private String subject;
    private String sessionId;
    private SessionStatus sessionStatus;
    private String skillsId;
    private String ip;
    private String ipLocator;
    private String sequence;
    /**访客来源(资源名)*/
    private String channel;
    private String customerId;
    private boolean evaluated;

    public JXConversation(String username, JXMessage.ChatType chatType) {
        this.username = username;
        this.chatType = chatType;
    }

    public JXConversation(long id, String username, List<JXMessage> messages, JXMessage.ChatType chatType, int messageCount) {
        this(username, chatType);
        this.id = id;
        this.messages.addAll(messages);
        this.messageCount = messageCount;
    }

    /**
     * Appends a message to the loaded list and takes it as the conversation's latest; a received
     * unread message counts as unread.
     */
    public void addMessage(JXMessage message) {
        // contains uses the message's equals; a repeat is ignored so the counters are not bumped
        // twice.
        if (messages.contains(message)) {
            return;
        }
        messages.add(message);
        messageCount++;
        if (message.isReceive() && !message.isRead()) {
            unreadCount++;
        }
        // The latest fields follow the last message added, not the newest by date, so adding an
        // older message moves them back.
        date = message.getDate();
        messageType = message.getType();
        barCycle = message.getBarCycle();
        // Only a text message fills body; any other type sets it to an empty string, not null.
        body = message instanceof TextMessage ? ((TextMessage) message).getContent() : "";
    }

    /**
     * Loads up to count stored messages older than the message startMsgId (the newest when null),
     * puts them before the loaded ones and returns them.
     */
    public List<JXMessage> loadMoreMessage(String startMsgId, int count) {
        List<JXMessage> more = MessageDao.getMessages(id, startMsgId, count);
        // Entries already loaded are dropped so overlapping pages don't duplicate, and the caller
        // gets this filtered list.
        more.removeAll(messages);
        messages.addAll(0, more);
        return more;
    }

    /**
     * Drops every message of this conversation, with the files of received and recorded ones.
     */
    public void removeAllMessages() {
        // Attachments are deleted while holding the list lock, so another thread can't change the
        // list mid-iteration.
        synchronized (messages) {
            for (JXMessage message : messages) {
                message.deleteAttachment();
            }
            messages.clear();
        }
        messageCount = 0;
        unreadCount = 0;
        // Memory is cleared before the stored rows are deleted through MessageDao.
        MessageDao.deleteConversationMessages(this, false);
    }

    /**
     * Marks the conversation and its messages as read, in memory and in the database.
     */
    public void setAsRead() {
        unreadCount = 0;
        synchronized (messages) {
            for (JXMessage message : messages) {
                message.setDisplayed(JXMessage.DISPLAYED);
            }
        }
        ConversationDao.setRead(id);
    }

    /**
     * Pinned conversations first, the latest pinned first; then the latest message first.
     */
    @Override
    public int compareTo(JXConversation another) {
        // A higher top sorts first: with this at 1 and another at 0, 0 - 1 = -1 puts this
        // conversation first.
        if (top != another.top) {
            return another.top - top;
        }
        // Between two pinned conversations the later topTime comes first; the longs are compared
        // rather than subtracted, so no int overflow can occur.
        if (top == 1 && topTime != another.topTime) {
            return topTime > another.topTime ? -1 : 1;
        }
        // Unpinned pairs, or pinned ones with equal topTime, fall back to the latest message date,
        // newest first; equal dates return 0.
        return date == another.date ? 0 : (date > another.date ? -1 : 1);
    }

    /**
     * The raw stored name, such as "shop_v1" for customer service, while getUsername strips the
     * prefix.
     */
    public String getKey() {
        return username;
    }

    public String getUsername() {
        // Keeps what follows the first underscore: "shop_v_1" gives "v_1". With no underscore,
        // indexOf is -1, substring(0) runs, and the whole name is returned.
        if (JXMessage.ChatType.CUSTOMER_SERVICE == chatType && username != null) {
            return username.substring(username.indexOf('_') + 1);
        }
        return username;
    }

    /**
     * 访客渠道, from the resource name as JXVisitorConversation reads it.
     */
    public int getChannel() {
        // A throwaway JXVisitorConversation is built only to reuse its mapping from resource name
        // to channel code.
        JXVisitorConversation visitor = new JXVisitorConversation();
        visitor.setResource(channel);
        return visitor.getChannel();
    }

    public String getChannelName() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public JXMessage.ChatType getChatType() {
        return chatType;
    }

    public List<JXMessage> getMessageList() {
        return messages;
    }

    /**
     * Replaces the loaded messages under the lock but leaves messageCount and unreadCount as they
     * were.
     */
    public void setMessageList(List<JXMessage> messageList) {
        synchronized (messages) {
            messages.clear();
            messages.addAll(messageList);
        }
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public JXMessage.Type getMessageType() {
        return messageType;
    }

    public void setMessageType(JXMessage.Type messageType) {
        this.messageType = messageType;
    }

    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getSkillsId() {
        return skillsId;
    }

    public void setSkillsId(String skillsId) {
        this.skillsId = skillsId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIpLocator() {
        return ipLocator;
    }

    public void setIpLocator(String ipLocator) {
        this.ipLocator = ipLocator;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**是否已评价*/
    public boolean hasEvaluated() {
        return evaluated;
    }

    public void setEvaluated(boolean evaluated) {
        this.evaluated = evaluated;
    }

    @Override
    public String toString() {
        return "JXConversation{id:" + id + ",username:" + username + ",chatType:" + chatType
                + ",sessionId:" + sessionId + ",sessionStatus:" + sessionStatus + ",skillsId:" + skillsId
                + ",unread:" + unreadCount + "}";
    }
}

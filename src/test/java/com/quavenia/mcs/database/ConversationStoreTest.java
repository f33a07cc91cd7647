/*
 * Gets or creates conversation rows through ConversationDao.findId, fills in a row's channel,
 * location, customer id and nickname, and stores a received XMPP message and a sent reply through
 * MessageDao. It then reads them back through getConversations, loadMoreMessage and getMessages.
 * Ending the session with updateSessionStatus keeps the row but drops it from getConversations.
 * DatabaseHelper.switchUser runs first, before any DAO is fetched.
 */
package com.quavenia.mcs.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A customer-service conversation and its messages stored and read back through the agent DAOs
 * (the storage the current-conversation list and the chat screen rest on).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationStoreTest {

    /**
     * Linear search by id; the last assertion depends on the null it gives when no conversation
     * has that id.
     */
    private static JXConversation find(List<JXConversation> list, long id) {
        for (JXConversation conversation : list) {
            if (conversation.getId() == id) {
                return conversation;
            }
        }
        return null;
    }

    @Test
    public void storesAndReadsBackCustomerServiceConversation() {
        DatabaseHelper.switchUser("agent1");
        ConversationDao dao = JXEntityFactory.getInstance().getConversationDao();
        // no workgroup entered yet: customer-service rows are kept under skills id "-1"
        long id = dao.findId("app_visitor1", "-1", "s1");
        assertTrue(id > 0);
        // The same key, skills id and session give the same id on a second call, so findId finds
        // an existing row before it adds one.
        assertEquals(id, dao.findId("app_visitor1", "-1", "s1"));
        // a session saved without a skills id is found again, not stored a second time
        long unassigned = dao.findId("app_visitor2", null, "s2");
        assertTrue(unassigned > 0);
        assertEquals(unassigned, dao.findId("app_visitor2", null, "s2"));

        // The conversation passed to update carries the row's id with an empty message list; only
        // the channel and IP location set on it are checked later.
        JXConversation update = new JXConversation(id, "app_visitor1", new ArrayList<JXMessage>(),
                JXMessage.ChatType.CUSTOMER_SERVICE, 0);
        update.setChannel("网页");
        update.setIpLocator("Somewhere");
        ConversationDao.update(update);
        // Sets customer id C-7 and nickname Visitor One on the row, read back below through
        // getCustomerId and getNickname.
        dao.updateById(id, "C-7", "Visitor One");

        // the visitor's message as it arrives from the session room, then the agent's reply
        Message stanza = new Message("agent1@example", Message.Type.groupchat);
        stanza.setFrom("s1@wkgroup.example/visitor1");
        // The stanza id m1 becomes the message id that messageExists and the paging check look
        // for; the JSON body with type 1 and msg hello is read as a TextMessage with that content.
        stanza.setStanzaId("m1");
        stanza.setBody("{\"from\":\"visitor1\",\"to\":\"app_visitor1\",\"body\":{\"type\":1,\"msg\":\"hello\"}}");
        JXMessage received = MessageJsonUtil.parseFromXmpp(stanza);
        // The conversation id is set before insert so the message is stored under this
        // conversation and appears in its pages.
        received.setConversationId(id);
        assertTrue(MessageDao.insertMessage(received) > 0);
        TextMessage reply = JXMessageUtil.createSendTextMessage(JXMessage.ChatType.CUSTOMER_SERVICE, "app_visitor1", "hi, how can I help?", -1);
        reply.setConversationId(id);
        // The reply is inserted, then updated to SENDED; a result of 1 means the one stored row
        // was changed.
        MessageDao.insertMessage(reply);
        reply.setStatus(JXMessage.Status.SENDED);
        assertEquals(1, MessageDao.updateMessage(reply));

        JXConversation stored = find(dao.getConversations(), id);
        assertNotNull(stored);
        assertEquals("app_visitor1", stored.getKey());
        assertEquals("visitor1", stored.getUsername());
        assertEquals("Visitor One", stored.getNickname());
        assertEquals("C-7", stored.getCustomerId());
        // The channel was set as the text 网页 and reads back as 3, so it is kept as a number.
        assertEquals(3, stored.getChannel());
        assertEquals(JXConversation.SessionStatus.Actived, stored.getSessionStatus());
        // The body is the latest message, the reply, not the visitor's hello.
        assertEquals("hi, how can I help?", stored.getBody());
        assertTrue(MessageDao.messageExists("m1"));

        // With no anchor and a limit of 20, both messages come back oldest first: hello at 0, the
        // reply at 1.
        List<JXMessage> messages = stored.loadMoreMessage(null, 20);
        assertEquals(2, messages.size());
        assertEquals("hello", ((TextMessage) messages.get(0)).getContent());
        assertTrue(messages.get(0).isReceive());
        assertEquals(JXMessage.ChatType.CUSTOMER_SERVICE, messages.get(0).getChatType());
        assertEquals(reply.getMessageId(), messages.get(1).getMessageId());
        assertEquals(JXMessage.Status.SENDED, messages.get(1).getStatus());
        assertEquals(2, stored.getMessageList().size());
        // the page before the reply holds the visitor's message
        assertEquals("m1", MessageDao.getMessages(id, reply.getMessageId(), 20).get(0).getMessageId());

        // the session ends: the row stays but leaves the current list
        assertEquals((int) id, ConversationDao.updateSessionStatus("-1", "s1", JXConversation.SessionStatus.Deactived));
        assertNull(find(dao.getConversations(), id));
    }
}

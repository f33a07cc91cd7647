/*
 * Drives the SDK's group chat end to end over real XMPP connections. Bob, a plain Smack client,
 * joins room g1; Alice's SDK then joins, fetches and stores the members, and sends a text that Bob
 * must receive. Next, Bob opens g2 and sends a hand-built invitation, and the test passes once
 * Alice shows up among g2's occupants under the nickname alice. Alice must sign in before any
 * GroupChatManager call, and Bob joins g1 before the member fetch.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;

import com.quavenia.im.chat.common.dao.MemberDao;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCInvite;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.junit.Test;

import java.util.concurrent.Callable;

import standin.StandIns;

/** The SDK's group chat: join a group room, store its members, send to it, join on an invitation. */
public class GroupChatJobTest extends JobTestBase {

    @Test
    public void joinsGroupStoresMembersSendsAndFollowsInvitation() throws Exception {
        // Signing in through the UI starts the SDK session that the manager calls below use.
        signIn("alice@agents.test", "alice-pw1");
        final Visitor bob = new Visitor("acme#mcs_bob", StandIns.token("bob@agents.test"));
        MultiUserChatManager rooms = MultiUserChatManager.getInstanceFor(bob.connection);
        rooms.getMultiUserChat("acme#mcs_g1@groupchat.im.test").join("bob");

        GroupChatManager.getInstance().join("g1");
        GroupChatManager.getInstance().fetchGroupMembers("g1");
        // MemberDao reads back what fetchGroupMembers stored; three members are expected for g1.
        assertEquals(3, MemberDao.getMembers("g1").size());
        // The group is addressed by its id, g1, not by the room JID that Bob joined.
        JXMcsManager.Message.getInstance().sendMessage(JXMessageUtil.createSendTextMessage(JXMessage.ChatType.GROUP_CHAT,
                "g1", "Hello team", -1));
        // waitFor keeps running the main looper between polls, so the asynchronous send can
        // finish.
        waitFor("bob hears the group message", 30, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bob.heard("Hello team");
            }
        });

        // Bob opens a new group and invites Alice; her SDK joins it.
        final MultiUserChat g2 = rooms.getMultiUserChat("acme#mcs_g2@groupchat.im.test");
        g2.join("bob");
        // The invitation is a message to the room carrying two extensions: a MUCUser invite to
        // Alice's JID and a MUCInvite.
        Message invite = new Message(g2.getRoom());
        MUCUser user = new MUCUser();
        MUCUser.Invite to = new MUCUser.Invite();
        to.setTo("acme#mcs_alice@im.test");
        user.setInvite(to);
        invite.addExtension(user);
        invite.addExtension(new MUCInvite("invite"));
        bob.connection.sendStanza(invite);
        waitFor("alice in the new group", 30, new Callable<Boolean>() {
            public Boolean call() {
                // Success is observed from Bob's side: the occupant JID is the room plus Alice's
                // nickname.
                return g2.getOccupants().contains("acme#mcs_g2@groupchat.im.test/alice");
            }
        });
        // Disconnects Bob's separate XMPP connection.
        bob.close();
    }
}

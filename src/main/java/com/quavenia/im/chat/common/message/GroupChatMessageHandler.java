/*
 * Handles incoming group chat stanzas, sending a receipt for each and then sorting it by its
 * extensions into a conference invitation, a conference termination or an ordinary chat message.
 * Invitations and terminations are handed to the call object from JXEntityFactory when one exists.
 * Ordinary messages pass a chain of filters (own echo, empty body, duplicate, unparsable, empty
 * text) before the inherited saveAndDispatch stores and delivers them. Delay information changes
 * the outcome: a delayed invitation is checked against the conference state, while a delayed
 * termination is dropped. Whenever processMessage returns normally it returns true, including
 * after logged failures.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.GroupChatManager;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;

public final class GroupChatMessageHandler extends ChatMessageListener {

    private final String tag = "groupmsglst";

    public GroupChatMessageHandler(JXChatManager chatManager) {
        super(chatManager);
    }

    /**
     * Acts only when the current XMPP user appears in the participant list. The members list is
     * then merged into participants without duplicates before the call object is told. For a
     * delayed invite the call object is first asked whether the conference has ended: if so, the
     * group is reported as missed; otherwise it is reported as incoming, as a fresh invite would
     * be. Every exception is caught and logged with the whole message, so none escapes to
     * processMessage.
     */
    private static void handleConferenceInvite(Message message, JXConferenceExtension conferenceExtension) {
        try {
            String from = message.getFrom();
            String groupId = JIDUtil.getGroupIdFromJid(from);
            if (hasDelayInformation(message)) {
                JXLog.w(Module.message, "groupmsglst", "confinvite", "Conference Invite is delayed");

                try {
                    String cgroupId = JIDUtil.getGroupIdFromJid(message.getFrom());
                    JXLog.w(Module.message, "groupmsglst", "delayConfInvite", "delayed conference invite groupId="
                            + cgroupId);
                    String cconferenceId = conferenceExtension.getConferenceId();
                    List<String> members = conferenceExtension.getMembers();
                    List<String> participants = conferenceExtension.getParticipants();
                    JXLog.d(Module.message, "groupmsglst", "delayConfInvite", "receive conference invite groupId:"
                            + cgroupId + ", " + cconferenceId);
                    String xmppUsername = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();

                    if (participants == null || !participants.contains(xmppUsername)) {
                        JXLog.d(Module.message, "groupmsglst", "delayConfInvite",
                                "participants not contains me participants=" + participants);

                    } else {
                        String callType = conferenceExtension.getCallType();
                        String caller = conferenceExtension.getCaller();

                        if (JXEntityFactory.getInstance().getCall() != null) {
                            // A delayed invite may refer to a conference that has since ended, so
                            // ended conferences are reported through onMissed instead of
                            // onConferenceIncoming.
                            boolean canceled = JXEntityFactory.getInstance().getCall().isConferenceEnded(cconferenceId);
                            if (canceled) {
                                JXLog.d(Module.message, "groupmsglst", "delayConfInvite",
                                        "conference has ended onMiss conferenceId=" + cconferenceId);
                                JXEntityFactory.getInstance().getCall().onMissed(cgroupId);
                            } else {
                                JXLog.d(Module.message, "groupmsglst", "delayConfInvite",
                                        "conference not end incoming conferenceId=" + cconferenceId);

                                if (members != null && !members.isEmpty()) {
                                    for (String jid : members) {
                                        if (!participants.contains(jid)) {
                                            participants.add(jid);
                                        }
                                    }
                                }

                                JXEntityFactory
                                        .getInstance()
                                        .getCall()
                                        .onConferenceIncoming(cgroupId, cconferenceId, callType, caller, participants);
                            }
                        }
                    }

                } catch (Exception e) {
                    JXLog.e(Module.message, "groupmsglst", "delayConfInvite", "message=" + message.toString());
                    JXLog.e(Module.message, "groupmsglst", "delayConfInvite", e.getMessage(), e);
                }

            } else {
                String conferenceId = conferenceExtension.getConferenceId();
                List<String> members = conferenceExtension.getMembers();
                List<String> participants = conferenceExtension.getParticipants();
                JXLog.d(Module.message, "groupmsglst", "confinvite", "receive conference invite groupId:" + groupId
                        + ", " + conferenceId);
                String xmppUsername = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();

                if (participants == null || !participants.contains(xmppUsername)) {
                    // 当前用户不在成员列表
                } else {
                    // Merge example: participants [a, b] and members [b, c] give [a, b, c],
                    // because b is already present and is skipped.
                    if (members != null && !members.isEmpty()) {
                        for (String jid : members) {
                            if (!participants.contains(jid)) {
                                participants.add(jid);
                            }
                        }
                    }

                    String callType = conferenceExtension.getCallType();
                    String caller = conferenceExtension.getCaller();

                    // In the non-delayed path the merge runs before this null check, so it happens
                    // even when no call object exists.
                    if (JXEntityFactory.getInstance().getCall() != null) {
                        JXEntityFactory.getInstance().getCall()
                                .onConferenceIncoming(groupId, conferenceId, callType, caller, participants);
                    }
                }
            }
        } catch (Exception e) {
            JXLog.e(Module.message, "groupmsglst", "confinvite", "receive message=" + message.toString());
            JXLog.e(Module.message, "groupmsglst", "confinvite", e.getMessage(), e);
        }
    }

    @Override
    protected final boolean processMessage(Message message) throws SmackException.NotConnectedException {
        // Stanzas that are not groupchat are logged and ignored. No receipt is sent for them, yet
        // the method still returns true.
        if (Message.Type.groupchat != message.getType()) {
            JXLog.w(Module.message, "groupmsglst", "process", "message type is not groupchat");
            return true;
        }
        // The receipt goes out before any filtering, so duplicates, own echoes and empty messages
        // are acknowledged too.
        chatManager.sendReceipt(message);

        String xmppJid = message.getFrom();
        String messageId = message.getStanzaId();
        // A null stanza id is replaced by an empty string only for the log line below.
        if (messageId == null) {
            messageId = "";
        }
        JXLog.d(
                Module.message,
                "groupmsglst",
                "process",
                "receive group chat(" + xmppJid + ") body=" + message.getBody() + ",messgeId=" + messageId);

        // An invitation is detected first. Only when it is absent is a termination element looked
        // up, and only when both are absent is the stanza treated as a chat message.
        JXConferenceExtension conferenceExtension = (JXConferenceExtension) message.getExtension(
                "participants", "jx:groupchat:conference");

        if (conferenceExtension != null) {
            handleConferenceInvite(message, conferenceExtension);

        } else {
            JXConferenceTerminationExtension conferenceTerminationExtension = (JXConferenceTerminationExtension) message
                    .getExtension("termination", "jx:groupchat:conference");
            if (conferenceTerminationExtension != null) {
                // Delayed terminations are only logged. Delayed invitations, by contrast, still go
                // through the ended-conference check.
                if (hasDelayInformation(message)) {
                    JXLog.w(Module.message, "groupmsglst", "confterminate", "Conference Termination is delayed");
                } else {
                    String sender = null;
                    String from = message.getFrom();
                    String groupId = JIDUtil.getGroupIdFromJid(from);
                    // Without a body, the sender is the text after the last '/' of the JID, e.g.
                    // 'room@host/alice' gives 'alice'. With no '/' the whole JID is used. With a
                    // body, the sender comes from the parsed message, or from the JID as above if
                    // the body cannot be parsed.
                    if (message.getBody() == null) {
                        sender = from.substring(from.lastIndexOf("/") + 1);
                    } else {
                        JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);
                        sender = jxMessage != null ? jxMessage.getFrom() : from.substring(from.lastIndexOf("/") + 1);
                    }
                    
                    String conferenceId = conferenceTerminationExtension.getConferenceId();
                    // The conference id is reduced with getUsernameFromJid before it is passed on;
                    // a missing id stays null.
                    if (conferenceId != null) {
                        conferenceId = JIDUtil.getUsernameFromJid(conferenceId);
                    }
                    JXLog.d(Module.message, "groupmsglst", "confterminate", "receive conference termination groupId="
                            + groupId + ", " + conferenceId);
                    String reason = conferenceTerminationExtension.getReason();
                    if (JXEntityFactory.getInstance().getCall() != null) {
                        JXEntityFactory.getInstance().getCall()
                                .onTermination(sender, groupId, conferenceId, reason);
                    }
                }

            } else {
                String from = message.getFrom();
                // The sender is the resource after the last '/'; for example, 'room@host/bob'
                // gives 'bob'. With no '/', lastIndexOf returns -1 and the whole JID is kept.
                String sender = from.substring(from.lastIndexOf("/") + 1);

                boolean isRobot = JXMessageUtil.isChatroom(message);
                boolean isCustomerService = JXMessageUtil.isCustomerService(from);

                boolean isFromSelf = false;
                // For robot chatrooms or customer service, the sender is compared with the current
                // XMPP username, and customer-service senders are first reduced with
                // getUsernameFromJid. For other groups, the sender is compared with the nickname
                // cached for the group in GroupChatManager, and a group missing from the cache
                // never counts as self.
                if (isRobot || isCustomerService) {
                    String xmppUsername = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
                    if (isCustomerService && sender != null) {
                        sender = JIDUtil.getUsernameFromJid(sender);
                    }
                    if (xmppUsername != null && xmppUsername.equals(sender)) {
                        isFromSelf = true;
                    } else {
                        isFromSelf = false;
                    }
                } else {
                    String mucId = JIDUtil.getMUCIdFromJid(from);
                    JXGroupChat groupChat = GroupChatManager.getInstance().groupCache.get(mucId);
                    String nickName = null;
                    if (groupChat != null) {
                        nickName = groupChat.getNickName();
                    }
                    if (sender != null && sender.equals(nickName)) {
                        isFromSelf = true;
                    } else {
                        isFromSelf = false;
                    }
                }

                // 属于自己的消息不用管了
                if (isFromSelf) {
                    JXLog.d(Module.message, "groupmsglst", "process", "message is from myself " + message.toString());
                    return true;
                }

                // The empty-body check comes before isDuplicate, so empty stanzas never reach the
                // duplicate check.
                if (TextUtils.isEmpty(message.getBody())) {
                    JXLog.w(Module.message, "groupmsglst", "process", "message body is empty");
                    return true;
                }

                if (isDuplicate(message)) {
                    JXLog.w(Module.message, "groupmsglst", "process", "message is duplicated");
                    return true;
                }

                try {
                    JXMessage jxMessage = MessageJsonUtil.parseFromXmpp(message);

                    if (jxMessage == null) {
                        JXLog.w(Module.message, "groupmsglst", "process", "jxmessage is null");
                        return true;
                    }

                    // Only TEXT messages are checked for empty content. The cast relies on a TEXT
                    // type always being a TextMessage.
                    if (JXMessage.Type.TEXT == jxMessage.getType()) {
                        if (TextUtils.isEmpty(((TextMessage) jxMessage).getContent())) {
                            JXLog.w(Module.message, "groupmsglst", "process", "text message content is empty");
                            return true;
                        }
                    }
                    saveAndDispatch(message, jxMessage);

                } catch (Exception e) {
                    JXLog.e(Module.message, "groupmsglst", "process",
                            "save group chat message failed msg=" + message.toString());
                    JXLog.e(Module.message, "groupmsglst", "process", e.getMessage(), e);
                }
            }
        }

        return true;
    }
}

/*
 * Reacts to error stanzas returned for sent messages. It finds the stored message by stanza id,
 * marks it rejected or failed, saves it through MessageDao and reports the failure to the chat
 * manager. Stanzas that are not messages, and messages that are not of type error, are ignored.
 * MessageSender is told of the response before the lookup, so that happens even when no stored
 * message matches.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.MessageSender;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 处理服务器返回的消息发送错误回执
 */
public final class MessageErrorListener implements StanzaListener {

    private final String tag = "msgerrorlst";
    protected JXChatManager chatManager;
    protected JXChatManager.MessageCallbackTag callback;

    public MessageErrorListener(JXChatManager manager, JXChatManager.MessageCallbackTag callback) {
        super();
        this.chatManager = manager;
        this.callback = callback;
    }

    @Override
    public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        if (!(packet instanceof Message)) {
            JXLog.w(Module.message, "msgerrorlst", "process", "packet is not message");
            return;
        }
        Message message = (Message) packet;
        if (Message.Type.error == message.getType()) {
            String messageId = message.getStanzaId();
            XMPPError xe = message.getError();
            JXLog.w(Module.message, "msgerrorlst", "process", "message error messageId=" + messageId + "\r\n"
                    + xe.toXML());
            try {
                JXLog.d(Module.message, "msgcallback", "error",
                        "message send error response from server:" + messageId);
                MessageSender.getInstance().onResponse(messageId);
                JXMessage jxMessage = chatManager.getMessage(messageId);
                if (jxMessage == null) {
                    JXLog.e(Module.message, "msgcallback", "error",
                            "can't find message by messageId:" + messageId);
                } else {
                    // parseError turns the XMPP error into a numeric code. Code 1317 sets the
                    // status to REJECTED; any other code sets FAILED.
                    int errorCode = JXErrorCode.parseError(xe);
                    jxMessage.setStatus(1317 == errorCode ? JXMessage.Status.REJECTED : JXMessage.Status.FAILED);
                    JXEntityFactory.getInstance().getMessageDao();
                    MessageDao.updateMessage(jxMessage);
                    // a single chat rejected as not acceptable is reported with its own code
                    if (JXMessage.ChatType.SINGLE_CHAT == jxMessage.getChatType()
                            && XMPPError.Condition.not_acceptable == xe.getCondition()) {
                        // This override comes after the status has been saved. It changes only the
                        // code passed to notifyMessageFailed, not the stored status.
                        errorCode = 1321;
                    }
                    chatManager.notifyMessageFailed(jxMessage, errorCode, xe.getCondition().name());
                }
            } catch (Exception e) {
                JXLog.e(Module.message, "msgcallback", "error", "id=" + messageId);
                JXLog.e(Module.message, "msgcallback", "error", e.getMessage(), e);
            }
        }
    }
}

/*
 * Builds and checks the message objects that the chat layer sends and receives. Each outgoing
 * message passes through initSend, which stamps a fresh id, the current session's XMPP user as
 * sender, and receipt flags from MessageSettings. createReceiveMessage picks the subclass matching
 * a wire type before the message is filled in. checkMessage gates sending, and the is… predicates
 * classify incoming Smack stanzas by the extension element and namespace they carry.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.JXErrorCode;
import com.quavenia.im.chat.common.config.MessageSettings;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.file.FileStorage;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.util.JIDUtil;

import java.io.File;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;

/**
 * Creates messages to send or to fill from the wire, checks them before sending, and tells the
 * kinds of incoming stanzas apart by their extensions.
 */
public final class JXMessageUtil {

    private JXMessageUtil() {
    }

    /**
     * A message from this user: a new id (also the stanza id), unread receipts as the settings ask.
     */
    private static <T extends JXMessage> T initSend(T message, JXMessage.ChatType chatType, String to, int barCycle) {
        // A random UUID with its dashes removed, giving 32 hex characters.
        message.setMessageId(UUID.randomUUID().toString().replace("-", ""));
        message.setChatType(chatType);
        message.setDirect(JXMessage.Direction.SEND);
        message.setStatus(JXMessage.Status.SENDING);
        // Reads the session through JXEntityFactory, so a session must exist before any outgoing
        // message is created.
        message.setFrom(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
        message.setTo(to);
        message.setBarCycle(barCycle);
        message.setDisplayed(JXMessage.DISPLAYED);
        // Each flag is stored as 1 or 0 from the settings at creation time, so later settings
        // changes leave existing messages alone.
        message.setDeliveryRequired(MessageSettings.getInstance().isDeliveryRequired() ? 1 : 0);
        message.setDisplayRequired(MessageSettings.getInstance().isDisplayRequired() ? 1 : 0);
        return message;
    }

    public static TextMessage createSendTextMessage(JXMessage.ChatType chatType, String to, String content, int barCycle) {
        TextMessage message = initSend(new TextMessage(), chatType, to, barCycle);
        message.setContent(content);
        return message;
    }

    /**
     * The image and its thumbnail are stored under the message id, keeping the file's extension.
     */
    public static ImageMessage createSendImageMessage(JXMessage.ChatType chatType, String to, File imgFile, int barCycle) {
        ImageMessage message = initSend(new ImageMessage(), chatType, to, barCycle);
        String name = imgFile.getName();
        // Message id plus the original extension: id abc and photo.JPG give abc.JPG. A name with
        // no dot gets no extension.
        String remoteName = message.getMessageId() + (name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "");
        message.setFilename(name);
        message.setFilesize(imgFile.length());
        message.setLocalUrl(imgFile.getAbsolutePath());
        message.setRemoteUrl(FileStorage.buildUrl("image/" + remoteName));
        // isGif reads the filename set just above, so a .gif file gets no thumbnail url.
        if (!message.isGif()) {
            message.setRemoteThumbnailUrl(FileStorage.buildUrl("image/thumb/" + remoteName));
        }
        return message;
    }

    /**
     * An empty received message of the class that carries the type.
     */
    public static JXMessage createReceiveMessage(JXMessage.ChatType chatType, JXMessage.Type type) {
        JXMessage message;
        switch (type) {
            case IMAGE:
                message = new ImageMessage();
                break;
            case VOICE:
                message = new VoiceMessage();
                break;
            case VIDEO:
                message = new VideoMessage();
                break;
            case LOCATION:
                message = new LocationMessage();
                break;
            case VCARD:
                message = new VcardMessage();
                break;
            case FILE:
                message = new FileMessage();
                break;
            case RICHTEXT:
                message = new RichTextMessage();
                break;
            // TEXT and any type not listed above become a TextMessage.
            default:
                message = new TextMessage();
                break;
        }
        // Set after construction so the wire type is kept even when the default branch built a
        // TextMessage.
        message.setType(type);
        message.setChatType(chatType);
        message.setDirect(JXMessage.Direction.RECEIVE);
        message.setStatus(JXMessage.Status.DELIVERED);
        return message;
    }

    /**
     * Returns 0 when the message can be sent, otherwise a JXErrorCode.Message code.
     */
    public static int checkMessage(JXMessage message) {
        // The type and chat type are checked first, then the class against the type, then the
        // content or file.
        if (message.getType() == null) {
            return JXErrorCode.Message.TYPE_NOT_DEFINED;
        }
        if (message.getChatType() == null) {
            return JXErrorCode.Message.CHAT_TYPE_NOT_DEFINED;
        }
        switch (message.getType()) {
            case TEXT:
                if (!(message instanceof TextMessage)) {
                    return JXErrorCode.Message.MESSAGE_OBJECT_MISMATCH;
                }
                // TextUtils.isEmpty treats null and "" alike, so both give TEXT_EMPTY.
                return TextUtils.isEmpty(((TextMessage) message).getContent()) ? JXErrorCode.Message.TEXT_EMPTY : 0;
            case LOCATION:
                return message instanceof LocationMessage ? 0 : JXErrorCode.Message.MESSAGE_OBJECT_MISMATCH;
            case RICHTEXT:
                if (!(message instanceof RichTextMessage)) {
                    return JXErrorCode.Message.MESSAGE_OBJECT_MISMATCH;
                }
                if (TextUtils.isEmpty(((RichTextMessage) message).getTitle())) {
                    return JXErrorCode.Message.TITLE_EMPTY;
                }
                // A titled rich text goes on to the local-file checks below, as the file types do.
                break;
            case IMAGE:
            case VOICE:
            case VIDEO:
            case VCARD:
            case FILE:
                if (!(message instanceof FileMessage)) {
                    return JXErrorCode.Message.MESSAGE_OBJECT_MISMATCH;
                }
                break;
            // Any other type has nothing to check and is accepted.
            default:
                return 0;
        }
        // Reached only by RICHTEXT and the file types. The file must exist and have a nonzero
        // length, otherwise FILE_NOT_EXIST or FILE_EMPTY is returned.
        String localUrl = ((FileMessage) message).getLocalUrl();
        if (localUrl == null || !new File(localUrl).exists()) {
            return JXErrorCode.Message.FILE_NOT_EXIST;
        }
        return new File(localUrl).length() == 0 ? JXErrorCode.Message.FILE_EMPTY : 0;
    }

    /**机器人发出的消息*/
    public static boolean isRobotMessage(Message message) {
        return message.getExtension("robot", "jx:mcs:robot") != null;
    }

    /**聊天室消息*/
    public static boolean isChatroom(Message message) {
        return message.getExtension("chatroom", "jx:message:chatroom") != null;
    }

    /**客服会话房间发来的消息*/
    public static boolean isCustomerService(String from) {
        // A plain substring test on the sender address; null gives false.
        return from != null && from.contains("@wkgroup.");
    }

    /**服务器回执或送达/已读回执*/
    public static boolean isReceiptMessage(Message message) {
        // Either a receipts element or an event element is enough.
        return message.getExtension("received", "urn:xmpp:receipts") != null
                || message.getExtension("x", "jabber:x:event") != null;
    }

    /**工作组的欢迎语或离线接待提示*/
    public static boolean isLeaveWelMessage(Message message, JXMessage chatMessage) {
        // A null parsed message gives false even when the stanza carries one of the extensions.
        return chatMessage != null && (message.getExtension("sp", "urn:xmpp:wkg:welcome") != null
                || message.getExtension("offlineReception", "jx:mcs:offlineReception") != null);
    }

    public static boolean isEvaluateMessage(JXMessage message) {
        return message != null && message.isEvaluation();
    }

    /**
     * For the notice that a visitor has evaluated (attribute "user" names the visitor), marks the
     * visitor's conversation evaluated. Returns whether the message was such a notice.
     */
    public static boolean notifyEvaluatedMessage(JXMessage message) {
        if (!isEvaluateMessage(message)) {
            return false;
        }
        // A missing attribute yields "", which is still passed on to the lookup.
        String user = message.getStringAttribute("user", "");
        // The jid is reduced to the conversation key before looking among customer-service
        // conversations.
        JXConversation conversation = JXChatManager.getConversation(JIDUtil.getKeyFromJid(user),
                JXMessage.ChatType.CUSTOMER_SERVICE);
        if (conversation != null) {
            conversation.setEvaluated(true);
        }
        // True for every evaluation message, whether or not a conversation was found.
        return true;
    }
}

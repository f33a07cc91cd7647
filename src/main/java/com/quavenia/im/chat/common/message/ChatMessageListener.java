/*
 * Handles incoming chat-type XMPP messages and stores them. processPacket hands each Message to
 * processMessage, which does the following in order: sends a receipt, applies a work-group
 * transfer if present, drops empty, duplicate, receipt and unparsable messages, and passes the
 * parsed JXMessage to saveAndDispatch. saveAndDispatch marks delayed messages as offline and
 * stamps the local receive time. It then routes by content type: media downloads run as
 * FileReceiveTask on the listener's thread pool, and new messages raise a new-message or
 * offline-message event. recentIds is shared by every call on this listener and remembers the last
 * 50 stanza ids for duplicate detection.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.FileReceiveTask;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class ChatMessageListener implements StanzaListener {
    private final String logTag = "msglst";

    protected JXChatManager chatManager;
    /**
     * Bounded FIFO of recently seen stanza ids. Its capacity of 50 must match the eviction check
     * in isDuplicate, or add would hit a full queue.
     */
    protected ArrayBlockingQueue<String> recentIds;
    /**
     * Cached pool with no thread limit. It runs FileReceiveTask downloads away from the thread
     * that delivers packets.
     */
    protected ExecutorService executor;

    public ChatMessageListener(JXChatManager chatManager) {
        this.chatManager = chatManager;
        executor = Executors.newCachedThreadPool();
        recentIds = new ArrayBlockingQueue<>(50);
    }

    /**
     * True when the message carries a delay element in urn:xmpp:delay. saveAndDispatch treats such
     * a message as roamed offline storage.
     */
    protected static boolean hasDelayInformation(Message message) {
        DelayInformation delay = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        return delay != null;
    }

    /**
     * Smack entry point. Non-Message stanzas are logged and ignored, and the boolean from
     * processMessage is discarded.
     */
    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        if (!(packet instanceof Message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "packet is not message");
            return;
        }

        Message message = (Message) packet;
        processMessage(message);
    }

    /**
     * Returns false only for non-chat messages and receipts. True means the message was consumed
     * here: stored, or dropped as a transfer notice, empty, duplicate or null after parsing, or
     * after a save failure was logged.
     */
    protected boolean processMessage(Message message) throws SmackException.NotConnectedException {

        if (Message.Type.chat != message.getType()) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message type is not chat");
            return false;
        }

        // 发送回执
        chatManager.sendReceipt(message);

        // 消息匹配规则
        String body = message.getBody();
        // The empty-string fallback is used only in the log line; isDuplicate reads the id again
        // and skips empty ones. sendReceipt above has already run for every chat message, so
        // duplicates and empty bodies are acknowledged too.
        String messageId = message.getStanzaId() == null ? "" : message.getStanzaId();
        JXLog.d(JXLog.Module.message, logTag, "process", "receive message body=" + body + ",messageId=" + messageId);

        // A ts element in urn:xmpp:xWorkGroupName updates the conversation keyed by the sender's
        // session id with the new work-group id and display name. Such a message is consumed
        // without checking its body or storing it.
        WorkGroupExtension wgExtension = (WorkGroupExtension) message.getExtension("ts", "urn:xmpp:xWorkGroupName");
        if (wgExtension != null) {// 工作组扩展，更新会话的工作组
            String wgId = wgExtension.getWorkGroupName();
            String sessionId = JIDUtil.getSessionId(message.getFrom());
            String workGroupName = wgExtension.getWorkGroupDisplayName();
            JXEntityFactory.getInstance().getConversationManager().updateAfterTransfer(sessionId, wgId, workGroupName);
            return true;
        }

        // Checked before isDuplicate, so empty-body messages never enter recentIds.
        if (TextUtils.isEmpty(body)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message body is empty");
            return true;
        }

        if (isDuplicate(message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message is duplicated");
            return true;
        }

        // This runs after the duplicate check, so a receipt's id has already been recorded in
        // recentIds before false is returned.
        if (JXMessageUtil.isReceiptMessage(message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "receipt message not handle in message listener");
            return false;
        }

        // Parse and save failures are logged with the whole stanza and swallowed, so no exception
        // reaches Smack from this stage.
        try {
        	JXMessage chatMessage = MessageJsonUtil.parseFromXmpp(message);
            if (chatMessage==null){
                JXLog.w(JXLog.Module.message, logTag, "process", "jxmessage is null");
                return true;
            }
            saveAndDispatch(message, chatMessage);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, logTag, "process", "save message failed msg=" + message.toString());
            JXLog.e(JXLog.Module.message, logTag, "process", e.getMessage(), e);
        }

        return true;
    }

    /**
     * 保存并分发消息
     *
     * @param message
     * @throws Exception
     */
    protected final void saveAndDispatch(Message message, JXMessage chatMessage) throws Exception {
        // isNewMessage stays false in the VOICE/VIDEO/VCARD/FILE branch, so that branch raises no
        // event here. isOfflineMessage picks the event kind and is passed to FileReceiveTask.
        boolean isNewMessage = false;
        boolean isOfflineMessage = false;
        // Messages matched by isLeaveWelMessage are forced to CUSTOMER_SERVICE before the delay
        // check, so they also get the stored-id check below.
        if (JXMessageUtil.isLeaveWelMessage(message, chatMessage)) {
            chatMessage.setChatType(JXMessage.ChatType.CUSTOMER_SERVICE);
        }

        // 如果有delay扩展,那这个消息是离线消息漫游过来的
        if (hasDelayInformation(message)) {
            // For a delayed customer-service message whose id is already stored, processing stops,
            // so the roamed copy is not added again. Other chat types rely only on recentIds.
            isOfflineMessage = true;

            // 客服会话的离线消息已存在时不再处理
            if (JXMessage.ChatType.CUSTOMER_SERVICE == chatMessage.getChatType()) {
                String messageId = chatMessage.getMessageId();
                JXEntityFactory.getInstance().getMessageDao();
                if (MessageDao.messageExists(messageId)) {
                    JXLog.w(JXLog.Module.message, logTag, "save", "message(" + messageId + ") has exist");
                    return;
                }
            }
        }

        // 确认是新消息
        chatMessage.setDate(System.currentTimeMillis());

        // The setDate call just above replaces whatever date the parsed JXMessage held with the
        // local receive time, for delayed messages too. Robot messages are then flagged with the
        // ROBOT attribute.
        if (JXMessageUtil.isRobotMessage(message)) {
            chatMessage.setAttributes(JXMessageAttribute.ROBOT.value(), true);
        }

        // The type decides who stores the message. IMAGE and RICHTEXT are added to the
        // conversation here, before their download starts. VOICE, VIDEO, VCARD and FILE are only
        // handed to FileReceiveTask.
        switch (chatMessage.getType()) {
            case IMAGE:
            case RICHTEXT: {
                JXChatManager.getInstance().fillLocalUrls(chatMessage);// 请求下载操作之前填充本地存放路径
                // Set before addMessageToConversation, so the message is stored in the DOWNLOADING
                // state.
                chatMessage.setStatus(JXMessage.Status.DOWNLOADING);// 准备中
                isNewMessage = chatManager.addMessageToConversation(chatMessage, message);
                // 消息会话历史就绪 准备附件
                FileReceiveTask task = new FileReceiveTask(chatManager, chatMessage, message, isOfflineMessage, true, false);
                // Started only after addMessageToConversation, so the conversation entry exists
                // before the download begins.
                executor.execute(task);

                // 回执
                if (1 == chatMessage.getDeliveryRequired()) {
                    chatManager.sendDeliveredReceipt(chatMessage);
                }

                // Events fire only when the conversation reported a new entry. A delayed message
                // raises the offline event, a live one the new-message event.
                if (isNewMessage) {
                    if (isOfflineMessage) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(chatMessage);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(chatMessage);
                    }
                }

            }
            break;

            case VOICE:
            case VIDEO:
            case VCARD:
            case FILE: {
                JXChatManager.getInstance().fillLocalUrls(chatMessage);// 请求下载操作之前填充本地存放路径
                // Same FileReceiveTask arguments as the image branch, but with no conversation
                // add, delivered receipt or event in this method.
                FileReceiveTask task = new FileReceiveTask(chatManager, chatMessage, message, isOfflineMessage, true, false);
                executor.execute(task);
            }
            break;

            default:
                // Evaluation messages skip the conversation add and the delivered receipt. The
                // result of notifyEvaluatedMessage alone decides whether an event fires.
                if(!JXMessageUtil.isEvaluateMessage(chatMessage)){
                	isNewMessage = chatManager.addMessageToConversation(chatMessage, message);
                	if (1 == chatMessage.getDeliveryRequired()) {
                		chatManager.sendDeliveredReceipt(chatMessage);
                	}
                }else{
                	isNewMessage = JXMessageUtil.notifyEvaluatedMessage(chatMessage);
                }

                if (isNewMessage) {
                    if (isOfflineMessage) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(chatMessage);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(chatMessage);
                    }
                }
                break;
        }
    }

    /**
     * 清理id
     */
    public final void clearRecentIds() {
        if (recentIds != null) {
            recentIds.clear();
        }
    }

    /**
     * 判断是否重复消息.记录消息id
     *
     * @param message
     * @return true为重复消息
     */
    protected final boolean isDuplicate(Message message) {

        // Chatroom messages are never reported as duplicates, and their ids are not recorded.
        if (JXMessageUtil.isChatroom(message))
            return false;

        String id = message.getStanzaId();
        // A null or empty id cannot be matched, so such messages always pass as new.
        if (TextUtils.isEmpty(id))
            return false;

        try {
            // Linear scan over at most 50 ids.
            for (String recentId : recentIds) {
                if (recentId.equals(id)) {
                    return true;
                }
            }

            // Drops the oldest id when full, because ArrayBlockingQueue.add throws on a full
            // queue. For example, with 50 ids stored, the 51st distinct id evicts the first.
            if (recentIds.size() == 50) {
                recentIds.poll();
            }
            recentIds.add(id);
        } catch (Exception e) {
            // Any failure is logged and the message is treated as new.
            JXLog.e(JXLog.Module.message, logTag, "duplicate", "id=" + id);
            JXLog.e(JXLog.Module.message, logTag, "duplicate", e.getMessage(), e);
        }
        return false;
    }
}

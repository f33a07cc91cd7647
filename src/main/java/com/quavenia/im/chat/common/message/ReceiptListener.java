/*
 * Applies normal-type receipt messages to locally stored sent messages. The target id and receipt
 * kind come from a received element in urn:xmpp:receipts, or failing that from a jabber:x:event
 * element flagged delivered or displayed. A received ack notifies MessageSender, then persists and
 * notifies the message as sent. A delivered receipt sets DELIVERED and persists it. A displayed
 * receipt marks the message read. Each path looks the message up through JXChatManager, changes it
 * only when isSend is true, and raises the matching event.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXChatManager.MessageCallbackTag;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.MessageSender;
import com.quavenia.im.util.log.JXLog;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;

public final class ReceiptListener implements StanzaListener {
    private final String logTag = "receiptlst";

    private MessageCallbackTag callback;

    public ReceiptListener(MessageCallbackTag callback) {
        this.callback = callback;
    }

    @Override
    public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {

        if (!(packet instanceof Message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "packet is not message");
            return;
        }

        Message message = (Message) packet;
        // Only normal-type messages are treated as receipts here; any other type is logged and
        // dropped.
        if (Message.Type.normal != message.getType()) {
            JXLog.w(JXLog.Module.message, logTag, "process", "message type is not normal");
            return;
        }

        if (!JXMessageUtil.isReceiptMessage(message)) {
            JXLog.w(JXLog.Module.message, logTag, "process", "normal message is not receipt");
            return;
        }

        String id = null;
        String receipt = null;
        // A received element takes priority; when it is present, the x event element is never
        // consulted.
        DeliveryReceipt received = (DeliveryReceipt) message.getExtension("received", "urn:xmpp:receipts");
        if (received != null) {
            id = received.getId();
            receipt = "received";
        }

        // Fallback to the jabber:x:event element. Delivered is tested before displayed, so an
        // event with both flags counts as delivered. An event with neither flag leaves receipt
        // null and lands in the final else.
        if (id == null) {
            MessageEvent displayed = (MessageEvent) message.getExtension("x", "jabber:x:event");
            if (displayed != null) {
                id = displayed.getStanzaId();
                if (displayed.isDelivered()) {
                    receipt = "delivered";
                } else if (displayed.isDisplayed()) {
                    receipt = "displayed";
                }
            }
        }
        // Both an id and a known receipt kind are needed before any stored message is touched.
        if (id != null && receipt != null) {


            switch (receipt) {
                case "received": {
                    // 服务器已收到消息
                    JXChatManager chatManager = JXChatManager.getInstance();
                    try {
                        JXLog.d(JXLog.Module.message, "msgcallback", "receive",
                                "message received response from server:" + id);
                        // MessageSender is told about the ack before the local lookup, so it hears
                        // about it even when no stored message matches.
                        MessageSender.getInstance().onResponse(id);
                        JXMessage sentMessage = chatManager.getMessage(id);
                        if (sentMessage == null) {
                            JXLog.e(JXLog.Module.message, "msgcallback", "receive",
                                    "can't find message by messageId:" + id);
                            break;
                        }
                        // REJECTED and FAILED are kept; a later server ack does not turn them, or a
                        // DELIVERED status, into SENDED.
                        switch (sentMessage.getStatus()) {
                            case REJECTED:
                                JXLog.w(JXLog.Module.message, "msgcallback", "receive",
                                        "message was rejected by receiver");
                                break;
                            case FAILED:
                                JXLog.w(JXLog.Module.message, "msgcallback", "receive", "message was failed");
                                break;
                            default:
                                // Only messages this side sent are changed. A DELIVERED message
                                // keeps its status but is still persisted, notified and, if marked
                                // burn-after-read, burned.
                                if (sentMessage.isSend()) {
                                    if (sentMessage.getStatus() != JXMessage.Status.DELIVERED) {
                                        sentMessage.setStatus(JXMessage.Status.SENDED);
                                    }
                                    JXEntityFactory.getInstance().getMessageDao();
                                    // The status is persisted before notifyMessageSent runs, and
                                    // burning happens after both.
                                    MessageDao.updateMessage(sentMessage);
                                    chatManager.notifyMessageSent(sentMessage);
                                    if (sentMessage.isBurnAfterRead()) {
                                        sentMessage.burn();
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.message, "msgcallback", "receive", "id=" + id);
                        JXLog.e(JXLog.Module.message, "msgcallback", "receive", e.getMessage(), e);
                    }
                    break;
                }
                // Leaves the status field alone and relies on setAsRead before raising the
                // displayed event. Messages not sent by this side are left unchanged.
                case "displayed": {
                    JXChatManager chatManager = JXChatManager.getInstance();
                    JXMessage sentMessage = chatManager.getMessage(id);
                    if (sentMessage == null) {
                        JXLog.e(JXLog.Module.message, "msgcallback", "display",
                                "can't find message by messageId:" + id);
                        break;
                    }
                    if (sentMessage.isSend()) {
                        sentMessage.setAsRead();
                        JXEventNotifierManager.getInstance().sendMessageDisplayedEvent(sentMessage);
                    }
                    break;
                }
                case "delivered": {
                    JXChatManager chatManager = JXChatManager.getInstance();
                    try {
                        JXMessage sentMessage = chatManager.getMessage(id);
                        if (sentMessage == null) {
                            JXLog.e(JXLog.Module.message, "msgcallback", "delivered",
                                    "can't find message by messageId:" + id);
                            break;
                        }
                        if (sentMessage.isSend()) {
                            // DELIVERED is set whatever the current status is, then persisted
                            // before the delivered event fires.
                            sentMessage.setStatus(JXMessage.Status.DELIVERED);
                            JXEntityFactory.getInstance().getMessageDao();
                            MessageDao.updateMessage(sentMessage);
                            JXEventNotifierManager.getInstance().sendMessageDeliveriedEvent(sentMessage);
                        }
                    } catch (Exception e) {
                        JXLog.e(JXLog.Module.message, "msgcallback", "delivered", "id=" + id);
                        JXLog.e(JXLog.Module.message, "msgcallback", "delivered", e.getMessage(), e);
                    }
                    break;
                }
                // receipt is only ever assigned the three handled values, so this branch acts as a
                // guard only.
                default:
                    JXLog.w(JXLog.Module.message, logTag, "process", "message receipt not defined status:" + receipt);
                    break;
            }

        } else {
            // Reached when no id was found, or when an x event carried neither the delivered nor
            // the displayed flag.
            JXLog.w(JXLog.Module.message, logTag, "process", "receipt lack of message=" + message.toString());
        }
    }

}

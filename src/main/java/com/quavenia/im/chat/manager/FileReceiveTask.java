/*
 * Downloads the media attached to a received chat message, then records the result and announces
 * it. run picks a remote URL and a local destination by message type. It stops early when either
 * is empty, or when an agent-side customer-service file already exists. It then waits for the
 * connection-ready signal and starts a download through FileStorage. For image and rich-text
 * messages, the callbacks set the stored status to DELIVERED or FAILED and report progress through
 * JXChatManager. For other types, success, failure and a download that never starts all add the
 * message to the conversation, may send a delivery receipt, and publish a new or offline message
 * event.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.ClientMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.file.TransferCallback;
import com.quavenia.im.chat.common.file.FileException;
import com.quavenia.im.chat.common.file.FileStorage;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VcardMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.util.log.JXLog;

import java.io.File;

import org.jivesoftware.smack.packet.Message;

public final class FileReceiveTask implements Runnable {

    private JXChatManager manager;
    private JXMessage message;
    private Message xmppMessage;
    /**
     * Chooses between the offline-message event and the new-message event once the message is
     * added.
     */
    private boolean offline = false;
    /**
     * A receipt is sent only when this is set, silent is false and the message's deliveryRequired
     * equals 1.
     */
    private boolean sendReceipt;
    private final String tag = "receiver";
    /**
     * When set, the receipt and the events are suppressed, but non-image messages are still added
     * to the conversation.
     */
    private boolean silent = false;

    public FileReceiveTask(JXChatManager manager, JXMessage message, Message xmppMessage,
                           boolean isOffline, boolean sendReceipt, boolean silent) {
        this.message = message;
        this.xmppMessage = xmppMessage;
        this.manager = manager;
        this.offline = isOffline;
        this.sendReceipt = sendReceipt;
        this.silent = silent;
    }

    @Override
    public final void run() {
        String remoteName = null;
        String destName = null;

        // 获取下载链接和目标文件名
        switch (message.getType()) {
            // Both thumbnail URLs must be non-empty to download the thumbnail; otherwise the
            // original image URL and local path are used.
            case IMAGE:
                if (!TextUtils.isEmpty(((ImageMessage)message).getRemoteThumbnailUrl()) &&
                        !TextUtils.isEmpty(((ImageMessage)message).getThumbnailUrl())) {
                    // 下载缩略图
                    remoteName = ((ImageMessage)message).getRemoteThumbnailUrl();
                    destName = ((ImageMessage)message).getThumbnailUrl();
                } else {
                    // 下载原图
                    remoteName = ((ImageMessage)message).getRemoteUrl();
                    destName = ((ImageMessage)message).getLocalUrl();
                }
                break;
            case VOICE:
                remoteName = ((VoiceMessage)message).getRemoteUrl();
                destName = ((VoiceMessage)message).getLocalUrl();
                break;
            // Only the video thumbnail is fetched here, not the video itself.
            case VIDEO:
                // 下载视频缩略图
                remoteName = ((VideoMessage)message).getRemoteThumbnailUrl();
                destName = ((VideoMessage)message).getThumbnailUrl();
                break;
            case VCARD:
                remoteName = ((VcardMessage)message).getRemoteUrl();
                destName = ((VcardMessage)message).getLocalUrl();
                break;
            case FILE:
                remoteName = ((FileMessage)message).getRemoteUrl();
                destName = ((FileMessage)message).getLocalUrl();
                break;

            case RICHTEXT:
                // 下载图文混排缩略图
                remoteName = ((RichTextMessage)message).getRemoteThumbnailUrl();
                destName = ((RichTextMessage)message).getLocalThumbnailUrl();
                break;
        }
        JXLog.d(JXLog.Module.message, tag, "exec", "receive file remote=" + remoteName + ",dest=" + destName);
        // A message type with no case above leaves both names null and ends here, so it is never
        // added to the conversation and no event is sent.
        if (TextUtils.isEmpty(remoteName)) {
            JXLog.e(JXLog.Module.message, tag, "exec", "remote file is empty");
            return;
        }

        if (TextUtils.isEmpty(destName)) {
            JXLog.e(JXLog.Module.message, tag, "exec", "dest file is empty");
            return;
        }

        // When the agent-side file already exists, the task returns without adding the message or
        // sending events. An exception thrown by the check is swallowed, and the download goes
        // ahead.
        try {
            if (ClientMode.isAgent() && message.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                // 坐席端文件已存在时直接返回
                File file = new File(destName);
                if (file.exists()) {
                    return;
                }
            }
        } catch (Exception e) {

        }
        // Waits on the manager's connection-ready signal before any download starts, so this must
        // not run on a thread that has to stay responsive.
        JXChatManager.getInstance().getConnectionReady().block();
        String appName = message.getStringAttribute(JXMessageAttribute.APP_NAME.value(), null);

        // A null key means the download was not started; that case is handled after this call.
        String fileKey = FileStorage.instance.downloadFile(remoteName, destName, new TransferCallback() {

            @Override
            public final void onSuccess(String filename) {
                JXLog.d(JXLog.Module.message, tag, "exec", "receive file download success " + filename + "," + message.getMessageId());
                // Image and rich-text messages are only updated in storage and reported as sent;
                // they do not go through the conversation and receipt path.
                if (message.getType() == JXMessage.Type.IMAGE
                        || message.getType() == JXMessage.Type.RICHTEXT) {
                    message.setStatus(JXMessage.Status.DELIVERED);
                    MessageDao messageDao = JXEntityFactory.getInstance().getMessageDao();
                    messageDao.updateMessage(message);
                    JXChatManager.getInstance().notifyMessageSent(message);
                } else {
                    // The return value is true only when the add succeeded, and it gates the event
                    // below.
                    boolean notify = manager.addMessageToConversation(message, xmppMessage);
                    if (!silent) {
                        if (sendReceipt) {
                            if (1 == message.getDeliveryRequired()) {
                                manager.sendDeliveredReceipt(message);
                            }
                        }
                        if (notify) {//如果消息添加到conversation未失败,发布消息事件
                            if (offline) {
                                JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                            } else {
                                JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                            }
                        }
                    }
                }

            }

            @Override
            public final void onProgress(String filename, int totalSize, int totalTransferred) {
                JXLog.d(JXLog.Module.message, tag, "exec", "receive file download onProgress " + filename + "," + totalSize + "/" + totalTransferred);
                // Progress is forwarded only for image and rich-text messages. The notify call
                // takes the transferred count before the total, the reverse of this callback's
                // order.
                if (message.getType() == JXMessage.Type.IMAGE
                        || message.getType() == JXMessage.Type.RICHTEXT) {
                    JXChatManager.getInstance().notifyMessageProgress(message, totalTransferred, totalSize);
                }
            }

            @Override
            public final void onFailure(String filename, FileException e) {
                JXLog.e(JXLog.Module.message, tag, "exec", "message download failed objectKey=" + filename + "," + message.getMessageId(), e);
                if (message.getType() == JXMessage.Type.IMAGE
                        || message.getType() == JXMessage.Type.RICHTEXT) {
                    message.setStatus(JXMessage.Status.FAILED);
                    MessageDao messageDao = JXEntityFactory.getInstance().getMessageDao();
                    messageDao.updateMessage(message);
                    // Marks the message FAILED in storage and reports error code 1316 to
                    // listeners.
                    JXChatManager.getInstance().notifyMessageFailed(message, 1316, "file download failed");
                } else {
                    // 下载文件失败也要回传送达回执
                    boolean notify = manager.addMessageToConversation(message, xmppMessage);
                    if (!silent) {
                        if (sendReceipt) {
                            if (1 == message.getDeliveryRequired()) {
                                manager.sendDeliveredReceipt(message);
                            }
                        }
                        if (notify) {//如果消息添加到conversation未失败,发布消息事件
                            if (offline) {
                                JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                            } else {
                                JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                            }
                        }
                    }
                }
            }
        });
        // A download that never starts is handled like a failed one for non-image types. Image and
        // rich-text messages also take this path, so here they are added to the conversation
        // instead of being marked FAILED.
        if (fileKey == null) {
            JXLog.e(JXLog.Module.message, tag, "exec", "message download failed downloadFilename=" + remoteName);
            // 下载文件失败也要回传送达回执
            boolean notify = manager.addMessageToConversation(message, xmppMessage);
            if (!silent) {
                if (sendReceipt) {
                    if (1 == message.getDeliveryRequired()) {
                        manager.sendDeliveredReceipt(message);
                    }
                }
                if (notify) {//如果消息添加到conversation未失败,发布消息事件
                    if (offline) {
                        JXEventNotifierManager.getInstance().sendOfflineMessageEvent(message);
                    } else {
                        JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
                    }
                }
            }
        }
    }
}

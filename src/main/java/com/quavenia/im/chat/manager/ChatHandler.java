package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

/**
 * Burns burn-after-read messages on the looper that JXCoreService gives it. A message with what
 * 17 carries the id of the message to burn in obj.
 */
public final class ChatHandler extends Handler {

    static final int BURN = 17;
    private static ChatHandler instance;

    private ChatHandler(Looper looper) {
        super(looper);
    }

    public static synchronized void init(Looper looper) {
        instance = new ChatHandler(looper);
    }

    /**
     * Null before init and after release.
     */
    public static synchronized ChatHandler getInstance() {
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != BURN) {
            return;
        }
        String messageId = (String) msg.obj;
        JXMessage message = JXChatManager.getInstance().getMessage(messageId);
        if (message == null) {
            JXLog.w(JXLog.Module.message, "chathandler", "burn", "message not found " + messageId);
            return;
        }
        message.setBurned(JXMessage.HAS_BEEN_BURNED);
        MessageDao.updateBurned(message);
    }
}

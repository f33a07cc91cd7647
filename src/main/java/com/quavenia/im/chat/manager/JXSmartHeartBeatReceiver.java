/*
 * Forwards each received broadcast to its SmartHeartbeat's onHeartbeat, and does nothing when no
 * heartbeat was supplied.
 */
package com.quavenia.im.chat.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavenia.im.util.log.JXLog;

class JXSmartHeartBeatReceiver extends BroadcastReceiver{

    private static final String TAG = "JXSmartHeartBeatReceiver";

    /**
     * Set only by the constructor; a null value makes onReceive a no-op apart from logging.
     */
    SmartHeartbeat smartHeartbeat = null;

    public JXSmartHeartBeatReceiver(SmartHeartbeat smartHeartbeat) {
        super();
        this.smartHeartbeat = smartHeartbeat;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JXLog.d(JXLog.Module.network, TAG, "onReceive", "onReceive JXSmartHeartBeatReceiver");
        try {
            if(smartHeartbeat != null){
                smartHeartbeat.onHeartbeat();
            }
        }
        catch (Exception e) {
            // Runtime exceptions are rethrown wrapped with the intent and tag. Any other exception
            // is dropped without logging.
            if(e instanceof RuntimeException){
                JXLog.e(JXLog.Module.network, TAG, "onReceive", "error receiving broadcast");
                throw new RuntimeException("Error receiving broadcast "+ intent +" in "+TAG, e);
            }
        }
    }
}

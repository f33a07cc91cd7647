/*
 * Toggles voice playback for a chat message when it is tapped. The MediaPlayer and the isPlaying
 * flag are static, so every listener instance shares them, while the playing message id lives in
 * DemoHelper. Both starting and stopping end by refreshing the chat adapter, so rows can redraw
 * their playing state.
 */
package com.quavenia.mcs.agentdemo.listeners;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.ChatAdapter;

/**
 * Plays a voice message on tap; a second tap on the playing message stops it. One message plays
 * at a time: the playing id is kept in DemoHelper, and the adapter's rows (voicePlayingView
 * included) animate from it.
 */
public class VoicePlayListener implements View.OnClickListener {

    public static boolean isPlaying = false;
    /**
     * Static, so starting one message can release a player that another listener started.
     */
    private static MediaPlayer mediaPlayer;

    protected JXMessage message;
    protected ImageView unreadDot;
    protected ChatAdapter adapter;

    public VoicePlayListener(JXMessage message, ImageView unreadDot, ImageView voicePlayingView, ChatAdapter adapter, Context context) {
        this.message = message;
        this.unreadDot = unreadDot;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // Read before stopping, because stopPlayVoice clears the playing id. A tap on the message
        // already playing only stops it; a tap on any other message stops the current one and
        // starts the new one.
        boolean same = message.getMessageId().equals(DemoHelper.getInstance().getPlayingMsgID());
        if (isPlaying) {
            stopPlayVoice();
            if (same) {
                return;
            }
        }
        // The message must be a VoiceMessage, because its local file is the data source.
        playVoice(((VoiceMessage) message).getLocalUrl());
    }

    private void playVoice(String filePath) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When playback ends on its own, the player is released and the id cleared,
                    // just as a second tap does.
                    stopPlayVoice();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // On any setup failure the partly built player is released and the shared state reset,
            // and the message is never marked as playing.
            JXLog.e("play voice failed, path:" + filePath, e);
            stopPlayVoice();
            return;
        }
        isPlaying = true;
        DemoHelper.getInstance().setPlayingMsgID(message.getMessageId());
        // Only a received, still unread voice message is marked read on play, and only then is its
        // dot hidden.
        if (message.getDirect() == JXMessage.Direction.RECEIVE && !message.isRead()) {
            message.setAsRead();
            unreadDot.setVisibility(View.INVISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private void stopPlayVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        DemoHelper.getInstance().setPlayingMsgID(null);
        adapter.notifyDataSetChanged();
    }
}

/*
 * Shows a video in a VideoView with a MediaController attached. When the file at the given path is
 * missing, it asks the message manager to download the message and waits for callbacks on a
 * send-message listener. Only callbacks whose message ID matches are acted on: success dismisses
 * the spinner and sets up playback, while an error only dismisses the spinner. The listener is
 * removed in onDestroy.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.listeners.CustomerServiceMessageListener;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;

import java.io.File;

/**
 * Plays the video file passed in the "path" extra; a received one not on disk yet is downloaded
 * first (extra "MessageID").
 */
public class VideoActivity extends Activity implements CustomerServiceMessageListener {
    private VideoView mVideoView;
    private String path;
    private ProgressDialog pd;
    /**
     * Compared with the ID of each callback's message, so downloads or sends of other messages are
     * ignored.
     */
    private String messageID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videoview);
        mVideoView = (VideoView) findViewById(R.id.surface_view);

        path = getIntent().getStringExtra("path");
        messageID = getIntent().getStringExtra("MessageID");

        if (TextUtils.isEmpty(path)) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.video_path_empty));
            finish();
        } else {
            // Playback is set up for a file that exists on disk. Otherwise a spinner is shown
            // while the message's video downloads.
            if(!new File(path).exists()){
                downloadVideo();
            }else{
                play();
            }
        }
    }

    private void play() {
        // Playback setup always uses the same path that was checked or downloaded to, so the
        // download has to land at that path.
        mVideoView.setVideoPath(path);
        MediaController mediaController = new MediaController(this);
        mVideoView.setMediaController(mediaController);
        mVideoView.requestFocus();
    }

    private void downloadVideo(){
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("loading...");
        pd.show();
        // The listener is registered before the download is requested, so a completion that
        // arrives quickly is not missed.
        DemoHelper.getInstance().addSendMessagListener(this);
        JXMcsManager.Message.getInstance().download(messageID);
    }

    @Override
    protected void onDestroy() {
        // Removal runs even when no download was started and the listener was never added.
        DemoHelper.getInstance().removeSendMessageListener(this);
        super.onDestroy();
    }

    /**
     * The download of this message finished (send callbacks carry downloads too).
     */
    @Override
    public void onSuccess(JXMessage message) {
        if (message.getMessageId().equals(messageID)) {
            // The callback may arrive off the main thread, so the dialog and video view are only
            // touched inside runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                    play();
                }
            });
        }
    }

    @Override
    public void onError(JXMessage message, int errorCode, String detail) {
        // On a failed download only the spinner closes, and the activity stays open with nothing
        // loaded.
        if (message.getMessageId().equals(messageID)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                }
            });
        }
    }

    @Override
    public void onTransfered(JXMessage message, long totalSize, long currentSize) {
    }
}

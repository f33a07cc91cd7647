package com.quavenia.mcs.agentdemo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;

import java.io.File;

/**
 * Plays the video file passed in the "path" extra.
 */
public class VideoActivity extends Activity {
    private VideoView mVideoView;
    private String path;
    private ProgressDialog pd;
    private String messageID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videoview);
        mVideoView = (VideoView) findViewById(R.id.surface_view);

        path = getIntent().getStringExtra("path");
        messageID = getIntent().getStringExtra("MessageID");

        // A null or empty path shows a toast and closes the screen without playing.
        if (TextUtils.isEmpty(path)) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.video_path_empty));
            finish();
        } else {
            // Playback is set up only for a file that exists on disk. Otherwise only a spinner is
            // shown.
            if(!new File(path).exists()){
                downloadVideo();
            }else{
                mVideoView.setVideoPath(path);
                MediaController mediaController = new MediaController(this);
                mVideoView.setMediaController(mediaController);
                mVideoView.requestFocus();
            }
        }
    }

    private void downloadVideo(){
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be dismissed by touching outside it.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("loading...");
        pd.show();
    }
}

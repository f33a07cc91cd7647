/*
 * Displays one image full screen and hides the progress bar once Glide succeeds or fails. A
 * rich-text URL is looked up first in ChatAdapter's drawable cache, and Glide loads it only on a
 * cache miss. A message image loads from its local file when that file exists. A received image
 * with no file is downloaded through JXMcsManager; the activity then listens on DemoHelper's
 * message callbacks until success or error arrives for its own message id.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.ChatAdapter;
import com.quavenia.mcs.agentdemo.listeners.CustomerServiceMessageListener;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;

import java.io.File;

/**
 * Shows one image full screen; a tap closes it. Extra "html" is an image URL from a rich text
 * (relative ones are on the image host, as in ChatAdapter); otherwise "MessageID", "LocalUrl" and
 * "Direction" name an image message, downloaded first when a received one is not on disk yet.
 */
public class PhotoActivity extends Activity implements CustomerServiceMessageListener {

    private ImageView photoView;
    private ProgressBar progressBar;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo);
        photoView = (ImageView) findViewById(R.id.iv_photo);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String html = getIntent().getStringExtra("html");
        if (html != null) {
            // Any string that does not start with http is treated as a path on the image host. The
            // resulting full URL is also the key for the cache lookup.
            String url = html.startsWith("http") ? html : "http://images.example" + html;
            // ChatAdapter has usually fetched it already into the shared cache.
            GlideBitmapDrawable drawable = ChatAdapter.drawabelCache.get(url);
            if (drawable != null) {
                progressBar.setVisibility(View.GONE);
                photoView.setImageDrawable(drawable);
            } else {
                load(url);
            }
            // Returning here keeps the message extras, which a rich-text image does not carry,
            // from being read.
            return;
        }
        // Kept in a field so the download callbacks can pick out this message's events.
        messageId = getIntent().getStringExtra("MessageID");
        String localUrl = getIntent().getStringExtra("LocalUrl");
        // A sent image, or a received one already on disk, loads straight from its file with no
        // network call.
        if (!TextUtils.isEmpty(localUrl) && new File(localUrl).exists()) {
            load(new File(localUrl));
        } else if (JXMessage.Direction.RECEIVE.toString().equals(getIntent().getStringExtra("Direction"))) {
            // The listener is registered before the download starts, so an early completion
            // callback is not missed. onDestroy removes it.
            DemoHelper.getInstance().addSendMessagListener(this);
            JXMcsManager.Message.getInstance().download(messageId);
        } else {
            // Neither a file nor a downloadable received message is available, so the spinner
            // stops and a failure toast is shown.
            progressBar.setVisibility(View.GONE);
            CommonUtils.showToast(this, R.string.get_image_failed);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps a late download callback from touching this finished activity's
        // views.
        DemoHelper.getInstance().removeSendMessageListener(this);
        super.onDestroy();
    }

    /**
     * Generic, so the same Glide target serves both a URL string and a local File.
     */
    private <T> void load(T model) {
        Glide.with(this).load(model).fitCenter().into(new GlideDrawableImageViewTarget(photoView) {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                super.onResourceReady(resource, animation);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                progressBar.setVisibility(View.GONE);
                CommonUtils.showToast(PhotoActivity.this, R.string.loading_image_failed);
            }
        });
    }

    /**
     * The download of this message finished (send callbacks carry downloads too).
     */
    @Override
    public void onSuccess(final JXMessage message) {
        // Every message event reaches this listener, and only the one matching messageId is
        // handled.
        if (message.getMessageId().equals(messageId)) {
            // The callback may arrive off the main thread, while Glide's into and the views need
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Loads the message's local path the same way the on-disk branch of onCreate
                    // does.
                    load(new File(((ImageMessage) message).getLocalUrl()));
                }
            });
        }
    }

    @Override
    public void onError(JXMessage message, int errorCode, String detail) {
        // A failed download of this message ends the spinner and shows the same toast as a failed
        // Glide load.
        if (message.getMessageId().equals(messageId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    CommonUtils.showToast(PhotoActivity.this, R.string.loading_image_failed);
                }
            });
        }
    }

    /**
     * Download progress is ignored; the spinner simply stays until onSuccess or onError.
     */
    @Override
    public void onTransfered(JXMessage message, long totalSize, long currentSize) {
    }
}

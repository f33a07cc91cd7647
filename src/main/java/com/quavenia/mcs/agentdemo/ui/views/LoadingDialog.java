/*
 * Shows a modal progress layout in the progress_dialog style, with a message line that setMessage
 * fills or hides.
 */
package com.quavenia.mcs.agentdemo.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;

/**
 * Modal spinner with an optional message under it; an empty message hides the text.
 */
public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.progress_dialog);
        setContentView(R.layout.loading_dialog);
        messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        // Null and empty text both hide the line; any other text shows it.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}

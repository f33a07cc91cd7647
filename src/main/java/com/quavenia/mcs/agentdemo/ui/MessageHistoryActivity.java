/*
 * Activity that only runs BaseActivity's onCreate setup and ignores every click.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.os.Bundle;
import android.view.View;

public class MessageHistoryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }
}

/*
 * Hosts the chat screen as a single AgentChatFragment in fl_container and passes the launching
 * intent's extras on as fragment arguments. It registers itself with the AppManager activity list
 * on create and removes itself on destroy. It tracks whether it is in the foreground through
 * onResume and onPause. Key presses go first to the fragment's input menu, which may consume them
 * by closing an open panel.
 */
package com.quavenia.mcs.agentdemo.chat.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.AppManager;
import com.quavenia.mcs.agentdemo.utils.NotificationUtils;

public class AgentChatActivity extends FragmentActivity {
    private AgentChatFragment chatFragment = null;
    /**
     * True between onResume and onPause; isVisible() exposes it.
     */
    private boolean isVisible = false;

    public long getConversationId() {
        // Needs chatFragment, which onCreate assigns on a fresh start or looks up after recreation.
        return chatFragment.conversation.getId();
    }

    public boolean isVisible() {
        return isVisible;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A result for request code 9 refreshes the fragment's title before the normal result
        // handling runs.
        if (requestCode == 9) {
            chatFragment.updateTitle();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jx_layout_chat);
        // On a fresh start the fragment is built from the intent extras, with chatType and channel
        // defaulting to 0 when absent.
        if (savedInstanceState == null) {
            chatFragment = new AgentChatFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("chatType", getIntent().getIntExtra("chatType", 0));
            bundle.putString("username", getIntent().getStringExtra("username"));
            bundle.putString("nickname", getIntent().getStringExtra("nickname"));
            bundle.putSerializable("history_conversation", getIntent().getSerializableExtra("history_conversation"));
            bundle.putInt("channel", getIntent().getIntExtra("channel", 0));
            chatFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, chatFragment).commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up here instead of being added a second time.
            chatFragment = (AgentChatFragment) getSupportFragmentManager().findFragmentById(R.id.fl_container);
        }
    }

    @Override
    protected void onDestroy() {
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the input menu closes an open panel, the key is consumed and the activity does
        // nothing else.
        if (chatFragment != null && chatFragment.menuLayout.onBackEvent()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isVisible = true;
        super.onResume();
        // Clears all notifications each time the chat comes to the foreground.
        NotificationUtils.cancelAllNotifty();
    }

}

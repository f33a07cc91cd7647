package com.quavenia.mcs.agentdemo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoConstant;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.listeners.ConversationListListener;
import com.quavenia.mcs.agentdemo.services.DemoService;
import com.quavenia.mcs.agentdemo.ui.fragment.ConversationFragment;
import com.quavenia.mcs.agentdemo.ui.fragment.MemberFragment;
import com.quavenia.mcs.agentdemo.ui.fragment.SettingFragment;
import com.quavenia.mcs.agentdemo.utils.NotificationUtils;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.listener.JXReconnEnterGroupListener;
import com.quavenia.mcs.listener.JXUserQueueListener;

import java.util.List;

/**
 * Home screen once a workgroup is entered (extra "mcsId": its display name). Bottom tabs switch
 * between conversations, members and settings; on the conversation tab the action bar holds the
 * current/waiting tabs and the history button. It starts DemoService and the update check, shows
 * the unread and waiting counts, and handles conflict and re-enter errors (DemoConstant extras).
 */
public class LauncherActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        ConversationListListener, JXUserQueueListener, JXReconnEnterGroupListener {

    private ConversationFragment conversationFragment;
    private MemberFragment memberFragment;
    private SettingFragment settingFragment;
    private View unreadLayout, waitingLayout, actionbarTabLayout;
    private TextView unreadView, waitingView;
    private AlertDialog conflictDialog;

    private JXConnectionListener connectionListener = new JXConnectionListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onReconnecting() {
        }

        @Override
        public void onDisconnectioned(int errorCode) {
            // 1004 login elsewhere, 1007 password changed, 1008 user removed: shown through
            // onNewIntent, as in MainActivity.
            String extra = errorCode == 1004 ? DemoConstant.INTENT_EXTRA_CONFLICT
                    : errorCode == 1007 ? DemoConstant.INTENT_EXTRA_PASSWORD_MODIFY
                    : errorCode == 1008 ? DemoConstant.INTENT_EXTRA_REMOVE : null;
            if (extra != null) {
                startActivity(new Intent(LauncherActivity.this, LauncherActivity.class).putExtra(extra, true));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRegisterUpdateRecevier(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        unreadLayout = findViewById(R.id.fl_conversationUnread);
        unreadView = (TextView) findViewById(R.id.conversationUnread);
        waitingLayout = findViewById(R.id.fl_waiting);
        waitingView = (TextView) findViewById(R.id.waiting_count);
        actionbarTabLayout = getActionBar().getCustomView().findViewById(R.id.fl_tab);
        actionbarRightView.setImageResource(R.drawable.ic_history);
        // Checked before the listener is set: the pager does not exist until the fragment's view.
        conversationBtn.setChecked(true);
        tabGroup.setOnCheckedChangeListener(this);

        // The member fragment is made at once: it is the service's member listener, which
        // DemoHelper passes on (TransferActivity). Settings are made on first use.
        conversationFragment = new ConversationFragment();
        memberFragment = new MemberFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_launcher, conversationFragment)
                .add(R.id.fl_launcher, memberFragment).commit();
        RadioGroup bottomTabs = (RadioGroup) findViewById(R.id.rdoGp_tab);
        bottomTabs.check(R.id.rdoBtn_conversation);
        bottomTabs.setOnCheckedChangeListener(this);
        onCheckedChanged(bottomTabs, R.id.rdoBtn_conversation);

        startService(new Intent(this, DemoService.class));
        JXMcsManager.McsService.getInstance().setJXReconnEnterGroupListener(this);
        JXMcsManager.McsService.getInstance().addUserQueueListener(this);
        JXMcsManager.Login.getInstance().addConnectionListener(connectionListener);
        DemoHelper.getInstance().registerConversationListListener(this);
        setWaitingCount(JXMcsManager.McsService.getInstance().getMcsQueueSessions().size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUnReadCount();
    }

    @Override
    protected void onDestroy() {
        JXMcsManager.McsService.getInstance().removeUserQueueListener(this);
        JXMcsManager.Login.getInstance().removeConnectionListener(connectionListener);
        DemoHelper.getInstance().unregisterConversationListListener(this);
        if (conflictDialog != null) {
            conflictDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(DemoConstant.INTENT_EXTRA_CONFLICT, false)) {
            showConflictDialog(R.string.login_conflict);
        } else if (intent.getBooleanExtra(DemoConstant.INTENT_EXTRA_PASSWORD_MODIFY, false)) {
            showConflictDialog(R.string.modify_conflict);
        } else if (intent.getBooleanExtra(DemoConstant.INTENT_EXTRA_REMOVE, false)) {
            showConflictDialog(R.string.remove_conflict);
        } else if (intent.getBooleanExtra(DemoConstant.INTENT_EXTRA_ENTER_ERROR, false)) {
            showConflictDialog(R.string.reenter_workgroup_error);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_right) {
            startActivity(new Intent(this, HistoryConversationActivity.class));
        }
    }

    /**
     * Bottom tabs show one of the three fragments; the action bar's tabs page the conversation
     * fragment between current conversations and the wait queue.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == tabGroup) {
            conversationFragment.setPagerSelected(checkedId == R.id.rdoBtn_conversation);
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (checkedId == R.id.rdoBtn_me && settingFragment == null) {
            settingFragment = new SettingFragment();
            Bundle args = new Bundle();
            args.putString("mcsId", getIntent().getStringExtra("mcsId"));
            settingFragment.setArguments(args);
            ft.add(R.id.fl_launcher, settingFragment);
        }
        Fragment shown = checkedId == R.id.rdoBtn_members ? memberFragment
                : checkedId == R.id.rdoBtn_me ? settingFragment : conversationFragment;
        for (Fragment fragment : new Fragment[]{conversationFragment, memberFragment, settingFragment}) {
            if (fragment != null && fragment != shown) {
                ft.hide(fragment);
            }
        }
        ft.show(shown).commit();
        boolean isConversation = shown == conversationFragment;
        actionbarTabLayout.setVisibility(isConversation ? View.VISIBLE : View.GONE);
        actionbarRightView.setVisibility(isConversation ? View.VISIBLE : View.GONE);
        actionbarTitleView.setVisibility(isConversation ? View.GONE : View.VISIBLE);
        actionbarTitleView.setText(shown == memberFragment ? R.string.group_members : R.string.me);
    }

    /**
     * Called when the conversation pager changes page: true for current conversations, false for
     * the wait queue.
     */
    public void setTabSelected(boolean isAll) {
        (isAll ? conversationBtn : recevieBtn).setChecked(true);
    }

    /**
     * 刷新会话tab上的未读消息数
     */
    public void setUnReadCount() {
        int count = JXMcsManager.Conversation.getInstance().getAllUnreadCount();
        unreadView.setText(count > 99 ? "99+" : String.valueOf(count));
        unreadLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void setWaitingCount(int count) {
        waitingView.setText(String.valueOf(count));
        waitingLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        waitTipsView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs out and tells why; OK returns to the login screen.
     */
    private void showConflictDialog(int cause) {
        JXMcsManager.Login.getInstance().logout();
        NotificationUtils.cancelAllNotifty();
        stopService(new Intent(this, DemoService.class));
        if (isFinishing()) {
            return;
        }
        conflictDialog = new AlertDialog.Builder(this).setMessage(cause)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
                    }
                }).create();
        conflictDialog.setCancelable(false);
        conflictDialog.setCanceledOnTouchOutside(false);
        conflictDialog.show();
    }

    @Override
    public void onConversationChanged(boolean isFirstCall) {
        setUnReadCount();
    }

    @Override
    public void onConversationEnded() {
        setUnReadCount();
    }

    @Override
    public void onQueueStatusUpdated(List<JXMcsSession> sessions) {
        onUserQueue(sessions);
    }

    @Override
    public void onUserQueue(final List<JXMcsSession> sessions) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWaitingCount(sessions.size());
            }
        });
    }

    /**
     * After a reconnect the workgroup could not be entered again (the SDK has logged out).
     */
    @Override
    public void onEnterError(String group, int errorCode) {
        startActivity(new Intent(this, LauncherActivity.class).putExtra(DemoConstant.INTENT_EXTRA_ENTER_ERROR, true));
    }

    @Override
    public void onEnterSuccess(String group) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingFragment != null && settingFragment.isAdded()) {
                    settingFragment.reconnUI();
                }
            }
        });
    }
}

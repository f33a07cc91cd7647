/*
 * Sets up the custom action bar for each subclass and tracks activity lifecycles through
 * AppManager. Every instance is added to AppManager in onCreate and passed to finishActivity in
 * onDestroy, and onResume and onPause raise and lower a foreground count in pairs. A subclass that
 * wants update checks calls setRegisterUpdateRecevier(true) before super.onCreate. onCreate then
 * listens for the local "version" broadcast and starts UpdateVersionService with type 0. A
 * non-empty broadcast shows a dialog whose choices restart the service with type 1 or record
 * status 3.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.AppManager;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.services.UpdateVersionService;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * The action bar views below are filled in by initActionBar and stay null when getActionBar()
     * returns null.
     */
    protected ImageView actionbarRightView, actionbarLeftView, actionbarRightPreView;
    protected TextView actionbarRightTextView, actionbarLeftTextView, actionbarTitleView;
    protected RadioGroup tabGroup;
    protected RadioButton conversationBtn, recevieBtn;
    protected View waitTipsView;

    /**
     * onCreate and onDestroy both read this flag, so it must hold the same value at both times for
     * the receiver to be registered and unregistered in pairs.
     */
    protected boolean isRegisterUpdateRecevier = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置actionbar
        initActionBar();
        // Paired with finishActivity(this) in onDestroy, so AppManager only holds activities that
        // have not been destroyed.
        AppManager.getAppManager().addActivity(this);
        if (isRegisterUpdateRecevier) {
            LocalBroadcastManager.getInstance(this).registerReceiver(updateVersionReceiver, new IntentFilter("version"));
            startService(new Intent(this, UpdateVersionService.class).putExtra("type", 0));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        if (isRegisterUpdateRecevier)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateVersionReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lowers the count that onResume raised, so the count goes back to its old value each time
        // an activity leaves the foreground.
        AppManager.getAppManager().deleteForgroundCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.getAppManager().addForgroundCount();
    }

    /**
     * 提示有新版本提示框
     *
     * @param update 新版本信息
     */
    public void createUpdateTipsDialog(String update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.has_new_version);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                startService(new Intent(BaseActivity.this, UpdateVersionService.class).putExtra("type", 1));

            }
        });
        builder.setNegativeButton(R.string.ignore_version, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DemoHelper.getInstance().setUpdate_status(3);
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Registered only when the update flag is set. A missing or empty "version" extra is ignored,
     * so no dialog appears.
     */
    BroadcastReceiver updateVersionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("version");
            if (!TextUtils.isEmpty(url)) {
                JXLog.d("has new version to update.");
                createUpdateTipsDialog(url);
            }
        }
    };

    /**
     * Has no effect on registration unless it is called before BaseActivity.onCreate runs.
     */
    protected void setRegisterUpdateRecevier(boolean isRegisterUpdateRecevier) {
        this.isRegisterUpdateRecevier = isRegisterUpdateRecevier;
    }

    /**
     * Replaces the system title with layout_actionbar and keeps its widgets in the protected
     * fields for subclasses to show, hide or relabel.
     */
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);// 标题不显示
            // setDisplayOptions with a single flag clears every other option, so the home icon and
            // title are hidden as well.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);// 只显示自定义view
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            View actionBarView = View.inflate(this, R.layout.layout_actionbar, null);
            actionbarRightView = (ImageView) actionBarView.findViewById(R.id.iv_right);
            actionbarRightTextView = (TextView) actionBarView.findViewById(R.id.tv_right);
            actionbarLeftView = (ImageView) actionBarView.findViewById(R.id.iv_left);
            actionbarLeftTextView = (TextView) actionBarView.findViewById(R.id.tv_left);
            actionbarTitleView = (TextView) actionBarView.findViewById(R.id.tv_actionTitle);
            tabGroup = (RadioGroup) actionBarView.findViewById(R.id.rdogp_tab);
            conversationBtn = (RadioButton) actionBarView.findViewById(R.id.rdoBtn_conversation);
            recevieBtn = (RadioButton) actionBarView.findViewById(R.id.rdoBtn_wait);
            waitTipsView = (View) actionBarView.findViewById(R.id.view_tips);
            actionbarRightPreView = (ImageView) actionBarView.findViewById(R.id.iv_right_prev);

            // Clears only the horizontal gravity bits and then ORs in CENTER, which centres the
            // view on both axes.
            lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER;// 设置view显示的位置
            actionBar.setCustomView(actionBarView, lp);

            // All five clickable views send their clicks to this activity's onClick, where
            // subclasses tell them apart by view id.
            actionbarRightView.setOnClickListener(this);
            actionbarLeftView.setOnClickListener(this);
            actionbarLeftTextView.setOnClickListener(this);
            actionbarRightTextView.setOnClickListener(this);
            actionbarRightPreView.setOnClickListener(this);

        }
    }
}

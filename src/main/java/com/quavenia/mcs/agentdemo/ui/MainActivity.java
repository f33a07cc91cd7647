/*
 * Lists the workgroups the logged-in agent can join and enters one of them.
 * fetchWorkgroupFromServer loads the groups off the UI thread and shows them through
 * WorkGroupAdapter. When there is exactly one group and the screen was not opened to switch
 * groups, it enters that group directly; enterGroup calls the SDK and opens LauncherActivity on
 * success. A connection listener, registered in onCreate and removed in onDestroy, reloads the
 * list on reconnect and shows an offline label on disconnect. For three disconnect codes it starts
 * an intent for this activity with an extra, which onNewIntent turns into a forced-logout dialog
 * that leads back to LoginActivity.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.WorkGroupAdapter;
import com.quavenia.mcs.agentdemo.ui.views.LoadingDialog;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.entity.JXWorkgroup;

import java.util.List;

public class MainActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, WorkGroupAdapter.OnEnterGroupListener, SwipeRefreshLayout.OnRefreshListener {
    private WorkGroupAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Shared by the fetch and enter tasks and dismissed by the conflict dialog; whichever runs
     * first creates it, and later ones change its message and show it again.
     */
    private LoadingDialog progressDialog;
    private ListView workgroupListView;

    /**
     * Read from the "isAutoLogin" preference in onCreate; when true, the first fetch is skipped
     * and loading is left to onConnected.
     */
    private boolean isAutoLogin = false;
    private SharedPreferences sharedPreferences;
    /**
     * Set from the "switch_group" intent extra; when true, a single-group result is only listed
     * and not entered automatically.
     */
    private boolean isSwitch = false;

    /**
     * SDK callbacks may arrive off the UI thread, so every view change here is posted through
     * runOnUiThread.
     */
    private JXConnectionListener connectionListener = new JXConnectionListener() {
        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each connection reloads the list behind the blocking dialog, because
                    // isRefresh is false.
                    fetchWorkgroupFromServer(false);

                    //重连成功，隐藏掉断开状态提示
                    if (actionbarRightTextView.getVisibility() == View.VISIBLE) {
                        actionbarRightTextView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onDisconnectioned(int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionbarRightTextView.setText(R.string.offline);
                    if (actionbarRightTextView.getVisibility() == View.GONE) {
                        actionbarRightTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // This switch runs on the callback thread and only starts an activity. Codes 1004,
            // 1007 and 1008 each set their own extra, which onNewIntent turns into the
            // login-conflict, password-modified and user-removed messages; any other code only
            // shows the offline label.
            switch (errorCode) {
                //用户在其他设备登录
                case 1004:
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.putExtra("conflict", true);
                    startActivity(intent);
                    break;
                //密码在其他设备被修改
                case 1007:
                    Intent intent2 = new Intent(MainActivity.this, MainActivity.class);
                    intent2.putExtra("password_modify", true);
                    startActivity(intent2);
                    break;
                //用户被删除
                case 1008:
                    Intent intent3 = new Intent(MainActivity.this, MainActivity.class);
                    intent3.putExtra("userRemove", true);
                    startActivity(intent3);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onReconnecting() {
        }
    };

    /**
     * Calls enterWorkGroup on a background thread. The three flags record which JXException code
     * caused the failure, so that onPostExecute, on the UI thread, can choose the toast; only
     * JXException is caught.
     */
    private void enterGroup(final JXWorkgroup jxWorkgroup) {
        new AsyncTask<Void, Void, Boolean>() {
            boolean enterInOther = false;
            boolean isNetError = false;
            boolean forbidden = false;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                try {
                    JXMcsManager.McsService.getInstance().enterWorkGroup(jxWorkgroup);
                    success = true;
                } catch (JXException e) {
                    e.printStackTrace();
                    // A code not listed here leaves all three flags false, and onPostExecute then
                    // shows the generic cannot-enter message.
                    if (e.getErrorCode() == 1806) {
                        enterInOther = true;
                    } else if (e.getErrorCode() == 1009) {
                        isNetError = true;
                    } else if (e.getErrorCode() == 1813) {
                        forbidden = true;
                    }
                    success = false;
                }
                return success;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(MainActivity.this);
                    progressDialog.setMessage(getString(R.string.entering));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } else {
                    progressDialog.setMessage(getString(R.string.entering));
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (success) {
                    // The workgroup's display name is passed as the "mcsId" extra, and this screen
                    // finishes so that Back does not return to the list.
                    Intent intent = new Intent(MainActivity.this, LauncherActivity.class);
                    intent.putExtra("mcsId", jxWorkgroup.getDisplayName());
                    startActivity(intent);
                    finish();
                } else {
                    if (enterInOther) {
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.enter_workgroup_other_terminal));
                    } else if (isNetError) {
                        // For code 1009 the message depends on whether the device has an active
                        // network: with one, the server is reported unreachable; without one, the
                        // network error is shown.
                        if (CommonUtils.NetworkIsActive(getApplicationContext())) {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.cant_connected_server));
                        } else {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.network_exception));
                        }
                    } else if (forbidden) {
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.over_online_customer_service));
                    } else {
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.cant_enter_workgroup));
                    }
                }
            }
        }.execute();
    }

    /**
     * 从服务器获取技能组
     */
    private void fetchWorkgroupFromServer(final boolean isRefresh) {
        // Returns the list, or null on failure. A JXException stores its code in errorCode, while
        // any other exception leaves the default 9999, so onPostExecute can tell a failure apart
        // from an empty result.
        new AsyncTask<Void, Void, List<JXWorkgroup>>() {
            boolean hasException = false;
            int errorCode = 9999;

            @Override
            protected List<JXWorkgroup> doInBackground(Void... params) {
                try {
                    return JXMcsManager.McsService.getInstance().getWorkGroups();
                } catch (JXException e) {
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                    hasException = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    hasException = true;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // Pull-to-refresh shows its own spinner, so the blocking dialog is used only for
                // loads that are not refreshes.
                if (!isRefresh) {
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(MainActivity.this);
                        progressDialog.setMessage(getString(R.string.fetching_workgroup));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } else {
                        progressDialog.setMessage(getString(R.string.fetching_workgroup));
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(List<JXWorkgroup> workGroupInfos) {
                // Both indicators are cleared whatever the outcome, so a refresh never leaves the
                // spinner running.
                refreshLayout.setRefreshing(false);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A non-empty result replaces the adapter. An empty list with no exception changes
                // nothing on screen and shows no toast.
                if (workGroupInfos != null && !workGroupInfos.isEmpty()) {
                    adapter = new WorkGroupAdapter(MainActivity.this, workGroupInfos);
                    adapter.setOnEnterGroupListener(MainActivity.this);
                    workgroupListView.setAdapter(adapter);
                    // A list of one group is entered at once, skipping the choice. With two or
                    // more groups, or when switching, the agent picks one and the choice arrives
                    // through onEnter.
                    if (workGroupInfos.size() == 1 && !isSwitch) {
                        enterGroup(workGroupInfos.get(0));
                    }
                } else if (hasException) {
                    // Codes 1002 and 1831 get their own messages; any other code, including the
                    // 9999 default for non-SDK exceptions, gets the generic failure text.
                    if (errorCode == 1002) {
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.request_timeout));
                    } else if (errorCode == 1831) {
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.no_skill_data));
                    } else {
                        CommonUtils.showToast(getApplicationContext(), getString(R.string.fetch_workgroups_failed));
                    }
                }
            }
        }.execute();
    }

    /**
     * 退出当前登录账号
     */
    void logoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.logout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On success LoginActivity is started directly from the callback and this screen
                // finishes; on error only a toast is posted to the UI thread.
                JXMcsManager.Login.getInstance().logout(new JXLogoutCallback() {
                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(int code, String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showToast(getApplicationContext(), getString(R.string.logout_failed));
                            }
                        });
                    }
                });
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                logoutDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any load starts; onDestroy removes it again, so the SDK stops calling
        // into this activity once it is destroyed.
        JXMcsManager.Login.getInstance().addConnectionListener(connectionListener);
        setContentView(R.layout.activity_main);
        actionbarTitleView.setText(R.string.grouplist);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_groups);
        refreshLayout.setOnRefreshListener(this);

        workgroupListView = (ListView) findViewById(R.id.lv_groups);
        workgroupListView.setItemsCanFocus(false);
        workgroupListView.setOnItemSelectedListener(this);

        findViewById(R.id.btn_logout).setOnClickListener(this);

        sharedPreferences = getSharedPreferences("jx_config", Context.MODE_PRIVATE);
        isAutoLogin = sharedPreferences.getBoolean("isAutoLogin", false);
        isSwitch = getIntent().getBooleanExtra("switch_group", false);
        // When auto-login is on, the first load is left to the connection listener's onConnected.
        if (!isAutoLogin) {
            fetchWorkgroupFromServer(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener and closes both dialogs before the window goes, so neither
        // dialog outlives the activity.
        JXMcsManager.Login.getInstance().removeConnectionListener(connectionListener);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onEnter(JXWorkgroup jxWorkgroup) {
        // Called by WorkGroupAdapter when the agent chooses a group from the list.
        enterGroup(jxWorkgroup);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only one extra is handled per intent, checked in this order; an intent with none of them
        // does nothing here.
        if (intent.getBooleanExtra("conflict", false)) {
            showConflictDialog(R.string.login_conflict);
        } else if (intent.getBooleanExtra("password_modify", false)) {
            showConflictDialog(R.string.modify_conflict);
        } else if (intent.getBooleanExtra("userRemove", false)) {
            showConflictDialog(R.string.remove_conflict);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onRefresh() {
        // Reloads without the blocking dialog; a single-group result is still entered unless
        // isSwitch is set.
        fetchWorkgroupFromServer(true);
    }

    /**
     * Kept so that onDestroy can dismiss a conflict dialog that is still showing.
     */
    AlertDialog alertDialog;

    /**
     * 用户在其他设备登录时，进行提示
     */
    public void showConflictDialog(final int cause) {
        // Logs out before the dialog is posted, so the session ends even when the activity is
        // finishing and no dialog appears.
        JXMcsManager.Login.getInstance().logout();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String st5 = getResources().getString(cause);
                // A finishing activity gets no dialog, although the logout above has already
                // happened.
                if (!MainActivity.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(st5);
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MainActivity.this.finish();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        }
                    });
                    alertDialog = builder.create();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Neither Back nor an outside touch closes the dialog, so the OK button, which
                    // finishes this screen and opens LoginActivity, is the only way out.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
        });
    }
}

/*
 * Shows a settings list for the logged-in agent and lets the user change online or invisible
 * status and the maximum session count, start an update check, switch work group, or log out.
 * onCreateView finds the views and adds the footer buttons, and onActivityCreated fills six rows
 * in a fixed order that later code reaches by index 2, 3 and 5, so that order must stay. The
 * status change, the first max-session fetch and the group switch run in the background and post
 * their results through a main-looper Handler, checking isDetached and mActivity before touching
 * views. A local broadcast receiver, registered in onCreate and unregistered in onDestroy, reacts
 * to version-check results.
 */
package com.quavenia.mcs.agentdemo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quavenia.im.callback.JXLogoutCallback;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.SettingAdapter;
import com.quavenia.mcs.agentdemo.model.Setting;
import com.quavenia.mcs.agentdemo.services.DemoService;
import com.quavenia.mcs.agentdemo.services.UpdateVersionService;
import com.quavenia.mcs.agentdemo.ui.BaseActivity;
import com.quavenia.mcs.agentdemo.ui.LoginActivity;
import com.quavenia.mcs.agentdemo.ui.MainActivity;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Position passed to showDialogWithoutEdit for the switch-group button; logout passes -1, and
     * both stay apart from the list row indices 0 to 5.
     */
    private static final int SWITCH_GROUP = 1000;
    private ListView settingListView;
    private SettingAdapter adapter;
    private Activity mActivity;
    /**
     * Bound to the main looper so that background threads can post UI updates; it is not
     * reassigned anywhere in this class.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One progress dialog is shared by the switch-group and logout flows; each use replaces its
     * message, and onDestroyView dismisses it if it is showing.
     */
    private ProgressDialog progressDialog;
    private View logoutView;
    /**
     * Cached max-session count shown in row 2; it stays 0 until the background fetch in
     * onActivityCreated stores the server value.
     */
    private int maxRecv = 0;
    /**
     * Set once the max-session fetch succeeds, so a later onActivityCreated, for example after the
     * view is rebuilt, hides the loading overlay at once and skips the refetch.
     */
    private boolean fetchSuccess = false;
    private FrameLayout loadingLayout;
    private List<Setting> settings;
    /**
     * Row-3 labels for the two states, read from resources in onActivityCreated and null before
     * that, so setSatus and reconnUI rely on it having run.
     */
    private String onlineString;
    private String invisbleString;
    /**
     * Kept so that onDestroy can cancel a status change that is still pending.
     */
    private AsyncTask<Void, Void, Void> setSatusTask = null;


    /**
     * Sends the status chosen in the status dialog: position 0 means online and any other position
     * means invisible. The server call runs in doInBackground, and onPostExecute then shows a
     * toast chosen by the error code or, on success, updates row 3 and refreshes the list. For
     * example, picking position 1 calls setInvisibleStatus(true), and if nothing is thrown row 3
     * shows invisbleString with the invisible tip.
     */
    private void setSatus(final int checkPosition) {
        setSatusTask = new AsyncTask<Void, Void, Void>() {
            boolean isInivible = false;
            // Stays 0 when the call returns normally; a JXException replaces it with its error
            // code, which onPostExecute uses to tell success from failure.
            int code = 0;
            @Override
            protected Void doInBackground(Void... params) {
                if (checkPosition == 0)
                    isInivible = false;
                else
                    isInivible = true;
                try {
                    JXMcsManager.McsService.getInstance().setInvisibleStatus(isInivible);
                } catch (JXException e) {
                    e.printStackTrace();
                    code = e.getErrorCode();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The task may finish after the screen has gone, so UI work is skipped once the
                // fragment is detached or onDetach has cleared the activity.
                if (isDetached())
                    return;
                if (mActivity == null){
                    JXLog.d("setting fragment, setSatus onPostExecute get activity is null.");
                    return;
                }
                if(code!= 0){
                    // 1002 selects the timeout message, 1009 the cannot-connect message, and any
                    // other non-zero code the generic status error.
                    if(1002 == code) {
                        Toast.makeText(mActivity, mActivity.getString(R.string.request_timeout), Toast.LENGTH_SHORT).show();
                    }else if(1009 == code){
                        Toast.makeText(mActivity, mActivity.getString(R.string.cant_connected_server), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mActivity, mActivity.getString(R.string.setstatus_error), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    if (isInivible) {
                        // Index 3 is the status row in the order that onActivityCreated builds.
                        adapter.list.get(3).value = invisbleString;
                        Toast.makeText(mActivity, mActivity.getString(R.string.invisiblestatus_tips), Toast.LENGTH_SHORT).show();
                    } else {
                        adapter.list.get(3).value = onlineString;
                        Toast.makeText(mActivity, mActivity.getString(R.string.onlinestatus_tips), Toast.LENGTH_SHORT).show();
                    }
                    adapter.notifyDataSetChanged();
                }
            }

        };
        setSatusTask.execute();
    }

    /**
     * Builds a single-choice list from the status_item array inside an AlertDialog, checks entry 1
     * when the service reports invisible and entry 0 otherwise, and on OK passes the checked
     * position to setSatus. The array order must therefore match setSatus: entry 0 is online and
     * any later entry is invisible. Cancel leaves the status as it was.
     */
    private void setStatusDialog() {
        String[] ary = getResources().getStringArray(R.array.status_item);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ListView listView = new ListView(getActivity());
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, ary);
        listView.setAdapter(itemAdapter);
        if (JXMcsManager.McsService.getInstance().isInvisibleStatus()) {
            listView.setItemChecked(1, true);
        } else {
            listView.setItemChecked(0, true);
        }
        builder.setView(listView);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pdialog, int which) {
                        pdialog.dismiss();
                        // Dismisses first, then starts the async status change, whose result
                        // arrives later in onPostExecute.
                        setSatus(listView.getCheckedItemPosition());
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        builder.show();

    }

    /**
     * Shown when the receiver gets an empty version with check_tag 4; both buttons only dismiss
     * it.
     */
    private void showUpdateExceptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog customDialog = builder.create();
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setMessage(getString(R.string.update_version_exception));
        customDialog.show();
    }
    /**
     * Reads the versionName of this app's package for row 4; if the lookup throws, it returns null
     * and row 4 is built with that null.
     */
    public String getCurrentVersion() {
        String currentVersion = null;
        try {
            currentVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    /**
     * Builds the six rows in the order the rest of the class indexes them: 0 account from the
     * mcsId argument, 1 login name, 2 max sessions, 3 status, 4 version and 5 update check. It
     * then attaches the adapter and, if no fetch has succeeded yet, starts a thread that asks the
     * server for the max-session count. It needs an arguments bundle and the views found in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String mcsId = getArguments().getString("mcsId");
        settings = new ArrayList<Setting>();
        settings.add(new Setting(getString(R.string.mcs_account), mcsId));
        settings.add(new Setting(getString(R.string.current_account), JXMcsManager.Login.getInstance().getLoginUsername()));
        // Shows the cached maxRecv: 0 on the first pass, or the fetched count when the view is
        // rebuilt after a successful fetch.
        settings.add(new Setting(getString(R.string.max_receive), String.valueOf(maxRecv)));
        onlineString = getActivity().getString(R.string.online);
        invisbleString = getActivity().getString(R.string.cs_leave);

        settings.add(new Setting(getString(R.string.setstatus), JXMcsManager.McsService.getInstance().isInvisibleStatus() ? invisbleString : onlineString));
        settings.add(new Setting(getString(R.string.current_version), getCurrentVersion()));
        settings.add(new Setting(getString(R.string.check_update), ""));

        adapter = new SettingAdapter(getActivity(), settings);
        settingListView.setAdapter(adapter);
        // The overlay is hidden here at once when the count is already known, because the thread
        // below does nothing in that case.
        if (fetchSuccess)
            loadingLayout.setVisibility(View.GONE);

        new Thread(new Runnable() {//getMaxRecv with a new thread
            @Override
            public void run() {
                try {
                    // Checked again inside the thread; the server is asked only while no fetch has
                    // succeeded.
                    if (!fetchSuccess) {
                        final int max = JXMcsManager.McsService.getInstance().getMaxSessionCount();
                        // Both fields are set before the post, so a rebuilt view can show the
                        // count without fetching it again.
                        fetchSuccess = true;
                        maxRecv = max;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The post may run after the fragment has gone, so it returns
                                // without touching views.
                                if (isDetached() || mActivity == null)
                                    return;
                                loadingLayout.setVisibility(View.GONE);
                                String maxString = "" + max;
                                // Writes row 2 directly in settings; for example, a server value
                                // of 5 becomes the string "5".
                                settings.get(2).value = maxString;
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                } catch (JXException e) {
                    e.printStackTrace();
                    final int code = e.getErrorCode();

                    // On failure the overlay is still hidden and fetchSuccess stays false, so the
                    // next onActivityCreated tries again; only code 1002 shows a toast, and other
                    // codes stay silent.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity != null) {
                                loadingLayout.setVisibility(View.GONE);
                                if(code == 1002){
                                    Toast.makeText(mActivity, getString(R.string.request_timeout), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity for callbacks that run later; onDetach sets it back to null, and
        // the async paths check it before use.
        mActivity = activity;
    }

    @Override
    public void onClick(View v) {
        // Both buttons sit in the footer added in onCreateView and ask for confirmation first:
        // logout passes -1 and switch group passes SWITCH_GROUP.
        switch (v.getId()) {
            case R.id.btn_logout:
                showDialogWithoutEdit(-1, R.string.logout);
                break;
            case R.id.btn_switch:
                showDialogWithoutEdit(SWITCH_GROUP, R.string.switching_group);
                break;

        }
    }

    /**
     * Handles the local "version" broadcast. A non-empty version extra asks a BaseActivity host to
     * show the update dialog for that version. An empty or missing one shows the exception dialog
     * when check_tag is 4 and otherwise toasts that the version is newest.
     */
    BroadcastReceiver updateVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String version = intent.getStringExtra("version");
            if (!TextUtils.isEmpty(version)) {
                JXLog.d("has new version to update.");
                if (mActivity!=null && mActivity instanceof BaseActivity)
                    ((BaseActivity) mActivity).createUpdateTipsDialog(version);
            } else {
                if (mActivity != null) {
                    // Defaults to 0 when the extra is absent, which leads to the newest-version
                    // toast.
                    int tag = intent.getIntExtra("check_tag", 0);
                    if (tag == 4) {//manual check version
                        showUpdateExceptionDialog();
                    } else {
                        Toast.makeText(mActivity, getString(R.string.version_is_newest), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers only if onAttach has already stored the activity; onDestroy uses the same null
        // check before unregistering.
        if (mActivity != null)
            LocalBroadcastManager.getInstance(mActivity).registerReceiver(updateVersionReceiver, new IntentFilter(
                    "version"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are found here, and onActivityCreated later fills the list, so it relies on
        // this having run first.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        settingListView = (ListView) view.findViewById(R.id.lv_setting);
        loadingLayout = (FrameLayout) view.findViewById(R.id.fl_loading);
        settingListView.setOnItemClickListener(this);

        // The footer is added here, before onActivityCreated sets the adapter, an order that older
        // Android versions require for ListView footers; its two buttons route to onClick.
        logoutView = inflater.inflate(R.layout.item_logout, null);
        settingListView.addFooterView(logoutView);
        logoutView.findViewById(R.id.btn_logout).setOnClickListener(this);
        logoutView.findViewById(R.id.btn_switch).setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // unregister version receiver.
        if (mActivity != null)
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(updateVersionReceiver);
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a late status
        // result does not touch the list.
        if (setSatusTask != null) {
            setSatusTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // A dialog still showing after its view is destroyed would leak its window, so it is
        // closed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that async callbacks which check mActivity stop before they use an activity
        // that is gone.
        mActivity = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the row order from onActivityCreated: 5 toasts and starts an update
        // check with type 4, 4 does nothing, 3 opens the status dialog, 0 and 1 are read-only, and
        // other positions open the numeric edit dialog.
        if (5 == position){
            Toast.makeText(mActivity, getString(R.string.check_updateing), Toast.LENGTH_SHORT).show();
            // Uses 4, the same value that updateVersionReceiver compares check_tag against.
            mActivity.startService(new Intent(mActivity, UpdateVersionService.class).putExtra("type", 4));
        }else if(4 == position){

        } else if (3 == position) {
            setStatusDialog();
        } else if (0 != position && 1 != position)
            showDialog(position);
    }

    /**
     * 重连后需要重新设置value
     */
    public void reconnUI(){
        // Re-reads the status from the service so row 3 matches it; settings, adapter and the two
        // labels must already exist from onActivityCreated.
        settings.get(3).value = JXMcsManager.McsService.getInstance().isInvisibleStatus() ? invisbleString : onlineString;
        adapter.notifyDataSetChanged();
    }

    /**
     * Numeric edit dialog for a settings row. Only row 2 (max sessions) is sent to the server; the
     * row shows the new text only after that call returns without an error.
     */
    void showDialog(final int position) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.configlogin_alert_dialog, null);
        final EditText csEditText = (EditText) contentView.findViewById(R.id.edt_value);
        // Fills in the row's current value; the input type is numeric, but the text is still
        // checked below.
        csEditText.setText(settings.get(position).value);
        csEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(getActivity()).setTitle(settings.get(position).key).setView(
                contentView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pdialog, int which) {
                        String value = csEditText.getText().toString().trim();
                        // Empty or blank input closes the dialog with no change and no message.
                        if (!TextUtils.isEmpty(value)) {
                            // Only digits pass, so signs and decimals get the illegal-value toast;
                            // for example, "-3" stops here before any server call.
                            Pattern pattern=Pattern.compile("^[0-9]*$");
                            Matcher matcher=pattern.matcher(value);
                            if(!matcher.find()){
                                if (!isDetached())
                                    CommonUtils.showToast(getActivity(), getString(R.string.setMaxRecvillegal));
                                return;
                            }
                            switch (position) {

                                case 2: //maxsession
                                    try {
                                        // Leading zeros are refused: "0" alone passes, but "05"
                                        // gets the illegal-value toast.
                                        if(value.startsWith("0") && value.length()>1){
                                            if (!isDetached())
                                                CommonUtils.showToast(getActivity(), getString(R.string.setMaxRecvillegal));
                                            return;
                                        }
                                        // A digits-only string too large for int, such as
                                        // "99999999999", makes parseInt throw
                                        // NumberFormatException; the general catch below shows the
                                        // over-limit message for it.
                                        int max = Integer
                                                .parseInt(value);
                                        // This server call runs on the main thread, inside the
                                        // click handler.
                                        JXMcsManager.McsService.getInstance()
                                                .setMaxSessionCount(max);
                                    } catch (JXException e) {
                                        // The shown code maps 1802 to the negative-value message,
                                        // 1801 to the over-limit message, 1002 to the timeout
                                        // message and any other code to the cannot-connect one.
                                        if (e.getErrorCode() == 1802) {
                                            if (!isDetached())
                                                CommonUtils.showToast(getActivity(), getString(R.string.setMaxRecvNegative));
                                            return;
                                        } else if (e.getErrorCode() == 1801) {
                                            if (!isDetached())
                                                CommonUtils.showToast(getActivity(), getString(R.string.setMaxRecvMoreThan));
                                            return;
                                        }
                                        if (!isDetached())
                                            CommonUtils.showToast(getActivity(), getString(1002 == e.getErrorCode() ? R.string.request_timeout : R.string.cant_connected_server));
                                        return;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (!isDetached())
                                            CommonUtils.showToast(getActivity(), getString(R.string.setMaxRecvMoreThan));
                                        return;
                                    }
                                    break;
                            }
                            // Reached only when the switch ends without returning, so for row 2
                            // the server call did not throw; other positions are stored locally
                            // with no server call.
                            settings.get(position).value = value;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Asks for confirmation, then on OK runs the action for position: SWITCH_GROUP leaves the work
     * group on a background thread, and -1 logs out through the callback API. Both reuse
     * progressDialog, creating it non-cancelable on first use and after that only replacing its
     * message and showing it again. Any other position does nothing on OK.
     */
    void showDialogWithoutEdit(final int position, int stringResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(stringResId);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pdialog, int which) {
                switch (position) {
                    case SWITCH_GROUP:
                        // Creates the shared dialog once; later runs only change the message and
                        // show it again if it is hidden.
                        if(progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.switch_group_tips));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }else{
                            progressDialog.setMessage(getString(R.string.switch_group_tips));
                            if(!progressDialog.isShowing())
                                progressDialog.show();
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Blocking call made off the main thread; on success the post
                                    // clears notifications, stops DemoService, opens MainActivity
                                    // with switch_group set to true and finishes the host
                                    // activity.
                                    JXMcsManager.McsService.getInstance().exitWorkGroup();
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isDetached() || mActivity == null)
                                                    return;
                                                if (progressDialog != null && progressDialog.isShowing())
                                                    progressDialog.dismiss();
                                                NotificationUtils.cancelAllNotifty();
                                                mActivity.stopService(new Intent(getActivity(), DemoService.class));
                                                startActivity(new Intent(getActivity(), MainActivity.class).putExtra("switch_group", true));
                                                mActivity.finish();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Failures that are not JXException get code 0 and so the
                                    // cannot-connect toast; only 1002 shows the timeout message.
                                    final int code = e instanceof JXException ? ((JXException) e).getErrorCode() : 0;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isDetached() || mActivity == null)
                                                return;
                                            if (progressDialog != null && progressDialog.isShowing())
                                                progressDialog.dismiss();
                                            if (1002 == code) {
                                                Toast.makeText(mActivity, getString(R.string.request_timeout), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(mActivity, getString(R.string.cant_connected_server), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                        break;
                    case -1:
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setMessage(getString(R.string.logouting_tips));
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }else{
                            progressDialog.setMessage(getString(R.string.logouting_tips));
                            if(!progressDialog.isShowing())
                                progressDialog.show();
                        }
                        // onError posts its UI work through the handler, while onSuccess dismisses
                        // the dialog and switches activities directly inside the callback.
                        JXMcsManager.Login.getInstance().logout(new JXLogoutCallback() {
                            @Override
                            public void onError(int i, String s) {
                                if (isDetached() || handler == null)
                                    return;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        CommonUtils.showToast(getActivity(), getString(R.string.logout_failed));
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                // On success it clears notifications and the helper's cache and
                                // stops DemoService before LoginActivity opens and the host
                                // activity finishes.
                                if (isDetached() || mActivity == null)
                                    return;
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                NotificationUtils.cancelAllNotifty();
                                DemoHelper.getInstance().cleanWeChatCache();
                                mActivity.stopService(new Intent(getActivity(), DemoService.class));
                                Intent intentBack = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intentBack);
                                mActivity.finish();
                            }
                        });
                        break;
                }

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
}

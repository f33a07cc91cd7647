/*
 * Runs the agent login screen. onCreate wires the views, fills the email and password fields from
 * the private "jx_config" preferences and shows the app version. Tapping the login button
 * validates the input, and login() then calls the SDK login behind a blocking progress dialog. On
 * success the credentials are written back to the same preferences, MainActivity starts and this
 * screen finishes; on error a toast whose text depends on the returned code is shown. While the
 * user types, MyTextWatcher colours the email field by validity and fills the suggestion list that
 * EmailInputAdapter shows in the drop-down.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quavenia.im.callback.JXLoginCallback;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.ui.views.LoadingDialog;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity {
    /**
     * Domain suffixes that are appended, in this order, to an address ending with "@" to build the
     * drop-down suggestions; each entry added here adds one suggestion.
     */
    private static final String[] EMAILSUFFIX = {"qq.com", "163.com", "126.com", "gmail.com", "sina.com", "hotmail.com",
            "yahoo.cn", "sohu.com", "foxmail.com", "139.com", "yeah.net", "vip.qq.com", "vip.sina.com"};
    private Button loginBtn;
    private EditText passwordText;
    private ActionBar actionBar;
    /**
     * Created on the first login attempt and reused after that; it is not cancellable, so the user
     * cannot dismiss it while the request is pending.
     */
    private LoadingDialog progressDialog;
    private TextView versionText;
    /**
     * Opened in onCreate and written by the login success callback, so login must not run before
     * onCreate has set it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Starts an asynchronous SDK login whose callbacks may arrive off the UI thread, so dialog and
     * toast work is posted with runOnUiThread. A second call while a request is pending reuses the
     * dialog and sends another request; it does not cancel the first one.
     */
    private void login(final String email, final String password) {
        // The first call builds and shows the dialog, a later call reshows a hidden one, and a
        // dialog that is already visible is left as it is.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(getString(R.string.logining));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        JXMcsManager.Login.getInstance().login(email, password, new JXLoginCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });

                // 记录登录信息
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Turns the SDK auto-login setting off once a manual login has succeeded.
                JXMcsManager.Login.getInstance().setAutoLogin(false);
                // onCreate reads these same keys back to fill the form on the next launch; commit
                // writes synchronously, so the values are stored before the next screen starts.
                editor.putString("jx_username", email);
                editor.putString("jx_password", password);
                editor.commit();

                //跳转到选择技能组界面
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing takes the login screen off the back stack, so Back from MainActivity
                // does not return here.
                finish();
            }

            @Override
            public void onError(final int code, String message) {
                JXLog.d("error code:" + code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Each listed code selects its own message, for example 1102 shows the
                        // user-not-exist text; any code not listed falls through to the generic
                        // login-failed text.
                        if (1104 == code) {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.username_password_invalid));
                        } else if (1102 == code) {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.user_not_exist));
                        } else if (1001 == code) {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.network_exception_login_failed));
                        } else if (1005 == code) {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.server_internal_error));
                        } else if (1106 == code) {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.over_online_customer_service));
                        } else {
                            CommonUtils.showToast(getApplicationContext(), getString(R.string.login_failed));
                        }
                    }
                });
            }
        });
    }

    /**
     * 获得当前应用版本号
     */
    public void getCurrentVersion() {
        // Shows this package's versionName with a "v" prefix, so a versionName of 2.1 gives
        // "v2.1"; if the lookup throws, the stack trace is printed and the label keeps its layout
        // text.
        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionText.setText("v" + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 监听email输入
     */
    AutoCompleteTextView autoCompleteTextView;
    /**
     * The watcher and the filter both lock on adapter.mList, which is the list the drop-down
     * displays.
     */
    EmailInputAdapter adapter;

    /**
     * Must run after setContentView because it looks up the email field. onCreate calls it before
     * filling that field, so the saved username set in onCreate already passes through the
     * watcher.
     */
    void monitorEmailInput() {
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.autoTv_email);
        adapter = new EmailInputAdapter();
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.addTextChangedListener(new MyTextWatcher());
        // A threshold of 1 lets the drop-down open after one character, but the list only has
        // entries once the text ends with "@".
        autoCompleteTextView.setThreshold(1);
    }

    @Override
    public void onClick(View v) {
        // Only the login button is registered with this listener, in onCreate.
        switch (v.getId()) {
            case R.id.btn_login: {
                //进行登录
                String email = autoCompleteTextView.getText().toString();
                String password = passwordText.getText().toString();
                // Input that StringUtil.isEmail rejects stops here with a toast, and no request is
                // sent.
                if(!StringUtil.isEmail(email)){
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.email_empty));
                    break;
                }
                // An empty password also stops before the network call; TextUtils.isEmpty does not
                // treat a whitespace-only password as empty.
                if (TextUtils.isEmpty(password)) {
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.password_empty));
                    break;
                }

                login(email, password);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_auto);
        // getActionBar returns null when the theme has no action bar, so the hide call is guarded.
        actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        loginBtn = (Button) findViewById(R.id.btn_login);
        passwordText = (EditText) findViewById(R.id.edt_password);
        versionText = (TextView) findViewById(R.id.tv_ver);

        loginBtn.setOnClickListener(this);

        monitorEmailInput();

        // Missing keys give empty strings, so the first launch shows an empty form.
        sharedPreferences = getSharedPreferences("jx_config", Context.MODE_PRIVATE);
        String username = sharedPreferences.getString("jx_username", "");
        String password = sharedPreferences.getString("jx_password", "");
        autoCompleteTextView.setText(username);
        passwordText.setText(password);
        getCurrentVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the row's text view in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView emailTextView;
    }

    /*邮箱输入提示*/
    class EmailInputAdapter extends BaseAdapter implements Filterable {
        /**
         * Shared with MyTextWatcher, which rebuilds it while holding a lock on this same object;
         * getCount, getItem and getView read it directly.
         */
        List<String> mList;
        EmailInputFilter emailInputFilter;

        public EmailInputAdapter() {
            mList = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Filter getFilter() {
            // Built on the first request and reused for every later filter call from the text
            // view.
            if (emailInputFilter == null) {
                emailInputFilter = new EmailInputFilter();
            }
            return emailInputFilter;
        }

        @Override
        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the rows are plain strings with no stable
            // key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;
            // A null convertView means a new row must be inflated; otherwise the recycled row is
            // reused with the holder stored in its tag.
            if (rowView == null) {
                rowView = LoginActivity.this.getLayoutInflater().inflate(R.layout.item_email_tips, null);
                holder = new ViewHolder();
                holder.emailTextView = (TextView) rowView.findViewById(R.id.tv_email);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            holder.emailTextView.setText(mList.get(position));
            return rowView;
        }

        /**
         * The AutoCompleteTextView runs performFiltering on a worker thread and publishResults on
         * the UI thread. The filter narrows nothing: it copies whatever the watcher last put in
         * mList, and only the count decides how the adapter is notified.
         */
        class EmailInputFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                //初始化
                if (mList == null) {
                    mList = new ArrayList<String>();
                }
                // Locks the same object that the watcher locks, so the copy is never taken from a
                // half-rebuilt list.
                synchronized (mList) {
                    results.values = new ArrayList<String>(mList);
                    results.count = mList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A count of zero invalidates the data set; otherwise observers are told to redraw
                // from mList.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    private class MyTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText calls in onCreate.
            String email = s.toString();
            if(StringUtil.isEmail(email)){
                // The text colour follows StringUtil.isEmail on each edit: black when it accepts
                // the text, red otherwise.
                autoCompleteTextView.setTextColor(getResources().getColor(R.color.black));
            }else{
                autoCompleteTextView.setTextColor(Color.RED);
            }
            synchronized (adapter.mList) {
                adapter.mList.clear();
                if (email.length() > 0) {
                    if (email.endsWith("@")) {
                        for (int i = 0; i < EMAILSUFFIX.length; i++) {
                            adapter.mList.add(email + EMAILSUFFIX[i]);
                        }
                    }
                }
            }
            // Observers are notified after the lock is released, so they do not run while mList is
            // held.
            adapter.notifyDataSetChanged();
        }

    }
}

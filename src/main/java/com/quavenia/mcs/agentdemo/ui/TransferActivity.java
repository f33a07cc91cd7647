/*
 * Lists transfer targets for one session and transfers it after the user confirms. The
 * transferType extra picks the mode: 4 loads agents and listens for member changes, 3 loads work
 * groups minus the current one, and any other value loads nothing. Tapping a row opens a confirm
 * dialog, and its OK runs transferSession on a background task behind a loading overlay. Success
 * sets RESULT_OK and finishes. List loads are cancelled in onStop and run again in onRestart, and
 * the member listener is added and removed in the same two places.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.MemberAdapter;
import com.quavenia.mcs.agentdemo.adapter.TransferGroupAdapter;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.entity.JXMcsAgent;
import com.quavenia.mcs.entity.JXWorkgroup;
import com.quavenia.mcs.listener.JXMcsMemberListener;

import java.util.List;

public class TransferActivity extends BaseActivity implements AdapterView.OnItemClickListener, JXMcsMemberListener {

    private FrameLayout loadingLayout;
    private ListView transferListView;
    /**
     * Holds only the newest agent-list load, so onStop can cancel it. Earlier overlapping loads
     * are no longer reachable here.
     */
    private AsyncTask<Void,Void,List<JXMcsAgent>> memberGetasyncTask = null;
    /**
     * Kept so onDestroy can cancel a transfer still in flight.
     */
    private AsyncTask<Void,Void,Boolean> transferAsyncTask = null;
    private AsyncTask<Void, Void, List<JXWorkgroup>> skillsGroupTask = null;
    private MemberAdapter transferCsAdapter;
    private TransferGroupAdapter transferGroupAdapter;
    private String sessionID;
    /**
     * 4 means a single agent and 3 means a work group, as set by SelectTransferActivity. It
     * decides which adapter and which transferSession argument are used.
     */
    private int type;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_left:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        actionbarTitleView.setText(R.string.transfer_session);
        actionbarLeftView.setVisibility(View.VISIBLE);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        setContentView(R.layout.activity_transfer);
        loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
        transferListView = (ListView) findViewById(R.id.lv_transfer);
        transferListView.setOnItemClickListener(this);
        sessionID = getIntent().getStringExtra("sessionID");
        // Falls back to agent mode when the extra is missing.
        type = getIntent().getIntExtra("transferType", 4);
        // The listener is added only in agent mode, to match onStop, which removes it only when
        // type is 4.
        if(type == 4){
            DemoHelper.getInstance().addJXMcsMemberListener(this);
            getCsMembers();
        }else if(type == 3){
            getWorkGroup();
        }
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // List loads are cancelled in onStop, so this only stops the transfer task.
        if(transferAsyncTask != null){
            transferAsyncTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Rows exist only once the mode's adapter has been set, so the adapter read here is
        // non-null when a row is clicked. The row is read once, as the list may be refreshed
        // while the dialog is open.
        final JXMcsAgent csMember = type == 4 ? transferCsAdapter.list.get(position) : null;
        final JXWorkgroup workgroup = type == 4 ? null : transferGroupAdapter.list.get(position);
        if(type == 4){
            builder.setMessage(getString(R.string.transfer_session_tips) + csMember.getDisplayName() + "?");
        }else{
            builder.setMessage(getString(R.string.transfer_session_group_tips) + workgroup.getDisplayName() + "?");
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(type == 4){
                    // Exactly one argument is non-null, and transferSession picks the agent or
                    // work-group call by checking whether csMember is null.
                    transferSession(csMember,null);
                }else{
                    transferSession(null,workgroup);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog dismisses it with no transfer, the same as Cancel.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Runs getAgentList off the main thread. It is called on create, on restart and on every
     * member change, so loads can overlap, and their results are applied in the order they finish.
     */
    private void getCsMembers(){
        memberGetasyncTask = new AsyncTask<Void, Void, List<JXMcsAgent>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected List<JXMcsAgent> doInBackground(Void... params) {
                return JXMcsManager.McsService.getInstance().getAgentList();
            }
            @Override
            protected void onPostExecute(List<JXMcsAgent> agentArrayList) {
                super.onPostExecute(agentArrayList);
                // A null list keeps what is already shown. The first result creates the adapter,
                // and later results from onMemberChanged or onRestart refresh it in place.
                if(agentArrayList != null){
                    if (transferCsAdapter == null) {
                        transferCsAdapter = new MemberAdapter(TransferActivity.this, agentArrayList);
                        transferListView.setAdapter(transferCsAdapter);
                    } else {
                        transferCsAdapter.refresh(agentArrayList);
                    }
                }
            }
        }.execute();
    }

    private void getWorkGroup() {
        skillsGroupTask = new AsyncTask<Void, Void, List<JXWorkgroup>>() {

            // Set on the background thread when the request throws, and read in onPostExecute. It
            // stays 0 if the call simply returns null.
            int errorCode;

            @Override
            protected List<JXWorkgroup> doInBackground(Void... params) {
                List<JXWorkgroup> workgroups = null;
                try {
                    workgroups = JXMcsManager.McsService.getInstance().getTransferWorkgroup();
                } catch (JXException e) {
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                }
                return workgroups;
            }

            @Override
            protected void onPostExecute(List<JXWorkgroup> workGroups) {
                if (workGroups != null) {
                    JXWorkgroup currentWorkgroup = JXMcsManager.McsService.getInstance().getCurrentWorkgroup();
                    if(currentWorkgroup != null){
                        // Keeps the agent's current work group off the list of targets.
                        // List.remove uses equals, so the entry is dropped only if JXWorkgroup
                        // equality matches the returned object.
                        workGroups.remove(currentWorkgroup);
                    }
                    if(transferGroupAdapter == null){
                        transferGroupAdapter = new TransferGroupAdapter(TransferActivity.this, workGroups);
                        transferListView.setAdapter(transferGroupAdapter);
                    }else{
                        transferGroupAdapter.refresh(workGroups);
                    }
                } else if (errorCode == 1002) {
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.request_timeout));
                } else {
                    CommonUtils.showToast(getApplicationContext(), getString(R.string.fetch_workgroups_failed));
                }
            }
        }.execute();
    }
    

    @Override
    public void onMemberChanged(int changeType) {
        getCsMembers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled list loads skip onPostExecute, so no list results reach the views after the
        // screen stops; onRestart loads them again.
        if(memberGetasyncTask != null){
            memberGetasyncTask.cancel(true);
        }
        if(skillsGroupTask != null){
            skillsGroupTask.cancel(true);
        }
        if(type == 4){
            DemoHelper.getInstance().removeJXMcsMemberListener(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(type == 4){
            DemoHelper.getInstance().addJXMcsMemberListener(this);
            getCsMembers();
        }else if(type == 3){
            getWorkGroup();
        }
    }

    /**
     * Exactly one target is expected: a non-null csMember selects the agent call, and otherwise
     * jxWorkgroup is used. The third argument is passed as an empty string.
     */
    void transferSession(final JXMcsAgent csMember,final JXWorkgroup jxWorkgroup){
        transferAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            // Written in doInBackground when the transfer throws, and read in onPostExecute. It
            // stays 0 on success.
            private int code = 0;
            @Override
            protected void onPreExecute() {
                // The overlay covers the list while the request runs and is hidden in
                // onPostExecute. A task cancelled from onDestroy skips onPostExecute.
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if(csMember != null){
                        JXMcsManager.McsService.getInstance().transferSession(sessionID, csMember,"");
                    }else{
                        JXMcsManager.McsService.getInstance().transferSession(sessionID, jxWorkgroup,"");
                    }
                    return true;
                } catch (JXException e) {
                    e.printStackTrace();
                    code = e.getErrorCode();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean transferSuccess) {
                loadingLayout.setVisibility(View.GONE);
                if(transferSuccess){
                    // SelectTransferActivity checks for RESULT_OK to close itself as well.
                    TransferActivity.this.setResult(RESULT_OK);
                    finish();
                }else if( code == 1002){
                    CommonUtils.showToast(getApplicationContext(), R.string.request_timeout);
                }else if (code == 1808) {
                    CommonUtils.showToast(getApplicationContext(), R.string.transfer_customer_offline);
                } else {
                    CommonUtils.showToast(getApplicationContext(), R.string.transfer_session_failed);
                }
            }
        }.execute();
    }
}

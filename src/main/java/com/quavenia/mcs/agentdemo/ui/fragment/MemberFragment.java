/*
 * Lists customer-service agents and opens a single chat with one when tapped. getCsMembers fetches
 * the agent list on an AsyncTask background thread, then on the UI thread either creates the
 * adapter on the first result or refreshes it later. It runs once from onActivityCreated and again
 * on each onMemberChanged. onCreate installs this fragment as the service's member listener and
 * onDestroy clears it with null, and each member change is also forwarded to DemoHelper.
 */
package com.quavenia.mcs.agentdemo.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.MemberAdapter;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.entity.JXMcsAgent;
import com.quavenia.mcs.listener.JXMcsMemberListener;

import java.util.List;

public class MemberFragment extends Fragment implements AdapterView.OnItemClickListener, JXMcsMemberListener {

    private ListView membersListView;
    /**
     * Dismissed when a member fetch finishes, if it is non-null.
     */
    private ProgressDialog progressDialog;
    /**
     * Outlives the view, so onCreateView can reattach it after the view is recreated.
     */
    private MemberAdapter adapter;

    private void getCsMembers() {
        new AsyncTask<Void, Void, List<JXMcsAgent>>() {
            @Override
            protected List<JXMcsAgent> doInBackground(Void... params) {
                return JXMcsManager.McsService.getInstance().getAgentList();
            }

            protected void onPostExecute(List<JXMcsAgent> result) {
                super.onPostExecute(result);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A null result leaves the current list as it is.
                if (result != null) {
                    if (adapter == null) {
                        adapter = new MemberAdapter(getActivity(), result);
                        membersListView.setAdapter(adapter);
                    } else {
                        adapter.refresh(result);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCsMembers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed here and cleared with null in onDestroy.
        JXMcsManager.McsService.getInstance().setJXMcsMemberListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_members, container, false);
        membersListView = (ListView) view.findViewById(R.id.lv_members);
        membersListView.setOnItemClickListener(this);
        // Reattaching an existing adapter shows the last fetched agents until the next fetch
        // completes.
        if (adapter != null) {
            membersListView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        JXMcsManager.McsService.getInstance().setJXMcsMemberListener(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JXMcsAgent agent = (JXMcsAgent) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), AgentChatActivity.class);
        intent.putExtra("username", agent.getUserName());
        intent.putExtra("nickname", agent.getDisplayName());
        // chatType 0 is the same single-chat value CurrentConversationFragment uses.
        intent.putExtra("chatType", 0);
        startActivity(intent);
    }

    @Override
    public void onMemberChanged(int memberChangeCode) {
        JXLog.d("onMemberChanged, memberChangeCode:" + memberChangeCode);
        // Codes 2 and 3 also raise a conversation-list change; every code is forwarded to
        // DemoHelper and triggers a refetch of the agent list.
        if(memberChangeCode == 2 || memberChangeCode == 3){
            DemoHelper.getInstance().notifyConversationListChange(false);
        }
        DemoHelper.getInstance().notifyJXMcsMemberListener(memberChangeCode);
        getCsMembers();
    }


}

/*
 * Shows the agent's past visitor sessions in a list with pull-to-refresh and load-more on scroll.
 * Each fetch in getHitoryConversation asks the server for sessions from offset 0 up to limit and
 * hands the whole result to the adapter. It then passes the visitors to getCustomerInfo, which
 * syncs their customer info through DemoHelper and redraws the list when that succeeds. onRefresh
 * resets limit to 20, and reaching the bottom of the list adds 20. Tapping a row opens
 * AgentChatActivity for that session.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.HistoryConversationAdapter;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.agentdemo.ui.views.LoadingDialog;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.entity.JXMcsSession;

import java.util.ArrayList;
import java.util.List;

public class HistoryConversationActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView historyListView;
    private HistoryConversationAdapter adapter;
    private AsyncTask<Void, Void, List<JXMcsSession>> historyFetchTask;
    /**
     * offset is never changed, so paging works by growing limit, and each fetch returns the first
     * limit sessions. After two load-more scrolls, for example, limit is 60.
     */
    private int offset = 0;
    private int limit = 20;
    /**
     * Blocks a second load-more while one is running. It is cleared when any fetch finishes,
     * whether it succeeds or fails.
     */
    private boolean isLoadingMore = false;
    private LoadingDialog progressDialog;
    /**
     * Only the first fetch shows the blocking dialog, and later fetches rely on the refresh
     * indicator.
     */
    private boolean isFirstLoad = true;

    void getHitoryConversation() {
        historyFetchTask = new AsyncTask<Void, Void, List<JXMcsSession>>() {

            @Override
            protected List<JXMcsSession> doInBackground(Void... params) {
                List<JXMcsSession> list = null;
                try {
                    list = JXMcsManager.McsService.getInstance().getVisitorsSessions(offset, limit);
                } catch (JXException e) {
                    e.printStackTrace();
                    // A failed fetch takes back 20 from limit so the next try asks for the
                    // previous size, for example 60 becomes 40. Limit never goes below 20 this
                    // way.
                    if (limit != 20 && limit > 0) {
                        limit = limit - 20;
                    }
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<JXMcsSession> list) {
                if (isFirstLoad) {
                    isFirstLoad = false;
                    progressDialog.dismiss();
                }

                // The refresh indicator and the load-more flag are reset on success and failure
                // alike, so the user can retry.
                refreshLayout.setRefreshing(false);
                isLoadingMore = false;
                if (list != null) {
                    if (adapter != null) {
                        // The full list is passed each time, because every fetch starts again from
                        // offset 0.
                        adapter.refresh(list);
                    }
                    getCustomerInfo(list);
                } else {
                    CommonUtils.showToast(HistoryConversationActivity.this,
                            getString(R.string.loading_conversation_failed));
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (isFirstLoad) {
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(HistoryConversationActivity.this);
                        progressDialog.setMessage("加载中...");
                        progressDialog.setCancelable(false);
                    }
                    progressDialog.show();
                }
            }
        };
        historyFetchTask.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_left:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_history);
        actionbarLeftView.setVisibility(View.VISIBLE);
        actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
        actionbarTitleView.setText(R.string.history_conversation);
        historyListView = (ListView) findViewById(R.id.lv_history);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        historyListView.setItemsCanFocus(false);
        refreshLayout.setOnRefreshListener(this);
        historyListView.setOnScrollListener(this);
        historyListView.setOnItemClickListener(this);
        adapter = new HistoryConversationAdapter(this, new ArrayList<JXMcsSession>());
        historyListView.setAdapter(adapter);
        limit = 20;
        // The first load shows both the refresh indicator and the loading dialog.
        refreshLayout.setRefreshing(true);
        getHitoryConversation();
    }

    @Override
    public void onDestroy() {
        try {
            if (historyFetchTask != null) {
                historyFetchTask.cancel(true);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, AgentChatActivity.class);
        // position indexes adapter.list directly, since the list view has no header rows.
        JXMcsSession session = adapter.list.get(position);
        i.putExtra("channel", session.getVisitorConversation().getChannel());
        i.putExtra("chatType", 2);
        i.putExtra("username", session.getVisitorConversation().getVisitor());
        i.putExtra("history_conversation", session);
        startActivity(i);
    }

    @Override
    public void onRefresh() {
        // A refresh shrinks the request back to the first 20 sessions.
        limit = 20;
        getHitoryConversation();
    }

    @Override
    protected void onResume() {
        // Redraws rows when the activity returns, for example from the chat screen, so that
        // changed data is shown.
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // load more when the last item is reached
            if (view.getLastVisiblePosition() == view.getCount() - 1 && !isLoadingMore) {
                isLoadingMore = true;
                limit += 20;
                getHitoryConversation();
            }
        }
    }

    public void getCustomerInfo(List<JXMcsSession> list) {
        List<String> wechatList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Collects one visitor id per session in list order, and duplicates are kept.
            wechatList.add(list.get(i).getVisitorConversation().getVisitor());
        }
        JXLog.e("history conversation activity wechat list = " + wechatList);
        DemoHelper.getInstance().syncCustomerInfo(wechatList, new JXCallback() {
            @Override
            public void onSuccess() {
                // The redraw is posted to the list view so the adapter is notified on the UI
                // thread.
                historyListView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }
}

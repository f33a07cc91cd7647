package com.quavenia.mcs.agentdemo.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.WaitAdapter;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.listener.JXUserQueueListener;

import java.util.List;

/**
 * The workgroup's wait queue: visitors waiting for an agent, each with a take button (WaitAdapter).
 * The list follows the queue updates the service pushes.
 */
public class WaitQueueFragment extends Fragment implements JXUserQueueListener {

    private ListView waitListView;
    private View loadingLayout;
    private WaitAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JXMcsManager.McsService.getInstance().addUserQueueListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait, container, false);
        waitListView = (ListView) view.findViewById(R.id.lv_waitQueue);
        loadingLayout = view.findViewById(R.id.fl_loading);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new WaitAdapter(getActivity(), JXMcsManager.McsService.getInstance().getMcsQueueSessions());
        adapter.setFragment(this);
        waitListView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        JXMcsManager.McsService.getInstance().removeUserQueueListener(this);
        super.onDestroy();
    }

    /**
     * Shows (View.VISIBLE) or hides (View.GONE) the spinner over the list while a visitor is taken.
     */
    public void setLoadingLayout(int visibility) {
        loadingLayout.setVisibility(visibility);
    }

    @Override
    public void onQueueStatusUpdated(List<JXMcsSession> sessions) {
        refresh(sessions);
    }

    @Override
    public void onUserQueue(List<JXMcsSession> sessions) {
        refresh(sessions);
    }

    /**
     * Queue callbacks come on the stanza thread; the list is replaced on the main thread.
     */
    private void refresh(final List<JXMcsSession> sessions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.refresh(sessions);
                }
            }
        });
    }
}

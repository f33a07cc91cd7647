/*
 * Hosts a two-page ViewPager, with the current-conversation list on page 0 and the wait queue on
 * page 1, plus a banner shown while the IM connection is down. onCreateView inflates the layout
 * and registers connectionListener with the login manager. onActivityCreated then builds the
 * pages, reusing any the child fragment manager restored, and wires up the pager and banner
 * listeners. Page changes are reported to a hosting LauncherActivity as tab state, and
 * setPagerSelected lets the activity drive the pager the other way. onResume and the connection
 * callbacks toggle the banner, and onDestroy removes the page and connection listeners.
 */
package com.quavenia.mcs.agentdemo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavenia.im.callback.JXConnectionListener;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.DefaultPagerAdapter;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager conversationPager;
    private View rootView;

    /**
     * Banner that is visible while disconnected; clicking it opens the system settings through
     * onClick.
     */
    public RelativeLayout networkRemindLayout;

    /**
     * Set in onAttach; used to find a hosting LauncherActivity and to run connection callbacks on
     * the UI thread.
     */
    private Activity activity;


    /**
     * Kept as a field so refreshConversationList can forward to page 0.
     */
    private CurrentConversationFragment currentConversation;

    private DefaultPagerAdapter adapter;

    /**
     * Written to the saved state under the key "position".
     */
    private int curIndex = 0;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order of this list fixes the page indexes (0 is current conversations, 1 is the wait
        // queue), which onPageSelected and setPagerSelected both rely on.
        List<Fragment> fragmentList = new ArrayList<>();

        // Fresh pages are created first and replaced only when a restored page of the same type is
        // found, so a first launch simply uses the new ones.
        currentConversation = new CurrentConversationFragment();
        WaitQueueFragment waitQueueFragment = new WaitQueueFragment();
        // After recreation the child fragment manager already holds the restored pages; reuse them.
        List<Fragment> restoredFragments = getChildFragmentManager().getFragments();
        if (null != restoredFragments) {
            // If more than one restored fragment has the same type, the last one in the list wins.
            for (Fragment restored : restoredFragments) {
                if (restored instanceof CurrentConversationFragment) {
                    currentConversation = (CurrentConversationFragment) restored;
                } else if (restored instanceof WaitQueueFragment) {
                    waitQueueFragment = (WaitQueueFragment) restored;
                }
            }
        }
        fragmentList.add(currentConversation);
        fragmentList.add(waitQueueFragment);

        // Using the child fragment manager ties the pages to this fragment and lets them be
        // restored with it, which the reuse loop above depends on.
        adapter = new DefaultPagerAdapter(getChildFragmentManager(), fragmentList);
        // conversationPager was found in onCreateView, which runs before onActivityCreated, so it
        // is set by this point.
        conversationPager.setAdapter(adapter);

        conversationPager.addOnPageChangeListener(this);

        networkRemindLayout.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_network_remind:
                // Opens the general system Settings screen so the user can restore the network
                // connection.
                startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        JXLog.d("conversation onCreateView");
        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        networkRemindLayout = (RelativeLayout) rootView.findViewById(R.id.rl_network_remind);
        conversationPager = (ViewPager) rootView.findViewById(R.id.vPager_conversation);
        // With only two pages, a limit of 2 keeps both alive off-screen, so switching tabs never
        // tears a page down.
        conversationPager.setOffscreenPageLimit(2);

        // Registered here and removed only in onDestroy; the listener writes to
        // networkRemindLayout.
        JXMcsManager.Login.getInstance().addConnectionListener(connectionListener);


        return rootView;
    }

    @Override
    public void onDestroy() {
        conversationPager.removeOnPageChangeListener(this);
        JXMcsManager.Login.getInstance().removeConnectionListener(connectionListener);
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Maps page 0 to setTabSelected(true) and page 1 to false, the reverse of
        // setPagerSelected; any other position is ignored.
        switch (position) {
            case 0:
                if (null != activity && activity instanceof LauncherActivity) {
                    ((LauncherActivity) activity).setTabSelected(true);
                }
                break;
            case 1:
                if (null != activity && activity instanceof LauncherActivity) {
                    ((LauncherActivity) activity).setTabSelected(false);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Brings the banner in line with the live connection state on every resume, for example
        // after returning from the settings screen opened by onClick.
        if (JXMcsManager.Login.getInstance().isConnected()) {
            if (networkRemindLayout.getVisibility() == View.VISIBLE) {
                networkRemindLayout.setVisibility(View.GONE);
            }
        } else {
            if (networkRemindLayout.getVisibility() == View.GONE) {
                networkRemindLayout.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", curIndex);
    }

    /**
     * 刷新当前对话列表
     */
    public void refreshConversationList() {
        if (null != currentConversation) {
            currentConversation.refreshConversationList();
        }
    }

    /**
     * true selects page 0 and false selects page 1; when the page actually changes, onPageSelected
     * reports the same boolean back to the activity.
     */
    public void setPagerSelected(boolean isAll) {
        if (isAll) {
            conversationPager.setCurrentItem(0);
        } else {
            conversationPager.setCurrentItem(1);
        }
    }


    /**
     * Both connection handlers hand the banner change to the UI thread rather than touching the
     * view directly.
     */
    public JXConnectionListener connectionListener = new JXConnectionListener() {
        @Override
        public void onReconnecting() {

        }

        @Override
        public void onConnected() {

            // The onConnected update is skipped while no activity has been attached.
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (networkRemindLayout.getVisibility() == View.VISIBLE) {
                            networkRemindLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @Override
        public void onDisconnectioned(int errorCode) {
            // Posting to the banner view's own queue runs the change on the UI thread without
            // needing the activity.
            networkRemindLayout.post(new Runnable() {
                @Override
                public void run() {
                    networkRemindLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    };


}

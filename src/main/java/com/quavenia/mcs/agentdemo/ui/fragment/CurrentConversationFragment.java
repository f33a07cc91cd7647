/*
 * Shows the agent's conversations in a list and keeps it current. onCreate registers this fragment
 * as a session listener, a message event listener and a DemoHelper conversation-list listener, and
 * creates a main-looper Handler; onDestroy unregisters all three. onActivityCreated fills
 * conversationCache from the conversation manager, binds the adapter and requests customer info
 * for entries that lack a customer id. Session, message and list-change callbacks all lead into
 * refreshConversationList, which reloads every conversation into the adapter while an activity is
 * attached. A tap opens AgentChatActivity; a long press offers deletion, and customer-service
 * sessions are closed on a worker thread.
 */
package com.quavenia.mcs.agentdemo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.CurrentConversationAdapter;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.agentdemo.listeners.ConversationListListener;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.listener.JXMcsSessionListener;

import java.util.ArrayList;
import java.util.List;

public class CurrentConversationFragment extends Fragment implements AdapterView.OnItemClickListener, JXMcsSessionListener, ConversationListListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = "CurrentConversationFragment";

    private ListView converstaionListView;

    /**
     * Filled only in onActivityCreated and read by synCustomerInfo; later refreshes pass a new
     * list to adapter.refresh instead.
     */
    private List<JXConversation> conversationCache = new ArrayList<>();

    /**
     * Set in onAttach and cleared in onDetach; callbacks and worker code check it as an "still
     * attached" flag before touching the UI.
     */
    private Activity mActivity;
    private CurrentConversationAdapter adapter;


    /**
     * Bound to the main looper in onCreate so that callbacks from library or worker threads can
     * run adapter updates on the UI thread.
     */
    private Handler mHandler ;

    /**
     * Collects the usernames of cached conversations whose customer id is empty and syncs them in
     * one call with a null callback; with three conversations of which one has no id, one username
     * is sent, and with none the sync is skipped.
     */
    private void synCustomerInfo() {
        List<String> userIds = new ArrayList<>();
        for (int i = 0; i < conversationCache.size(); i++) {
            if (TextUtils.isEmpty(conversationCache.get(i).getCustomerId())) {
                userIds.add(conversationCache.get(i).getUsername());
            }
        }
        if (userIds.size() > 0) {
            DemoHelper.getInstance().syncCustomerInfo(userIds, null);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing first keeps a repeated onActivityCreated from duplicating entries.
        conversationCache.clear();
        conversationCache.addAll(JXMcsManager.Conversation.getInstance().getAllConversations());
        adapter = new CurrentConversationAdapter(getActivity(), conversationCache);
        converstaionListView.setAdapter(adapter);
        synCustomerInfo();
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onConversationChanged(boolean isNeedSort) {
        JXLog.i("current conversation, onConversationChanged, isNeedSort:" + isNeedSort);
        if(mActivity == null){
            JXLog.d("current conversation fragment detached activity.");
            return;
        }
        // The refresh always reloads the full list on the main thread; isNeedSort is only logged.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                CurrentConversationFragment.this.refreshConversationList();
            }
        });
    }

    @Override
    public void onConversationEnded() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JXMcsManager.McsService.getInstance().addSessionListener(this);
        JXMcsManager.Message.getInstance().registerEventListener(messageEventListner);
        DemoHelper.getInstance().registerConversationListListener(this);

        mHandler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root is itself the ListView, so the inflated view is cast and returned
        // directly.
        converstaionListView = (ListView) inflater.inflate(R.layout.fragment_current_converstation, container, false);
        converstaionListView.setOnItemClickListener(this);
        converstaionListView.setOnItemLongClickListener(this);
        return converstaionListView;
    }

    @Override
    public void onDestroy() {
        JXMcsManager.McsService.getInstance().removeSessionListener(this);
        JXMcsManager.Message.getInstance().removeEventListener(messageEventListner);
        DemoHelper.getInstance().unregisterConversationListListener(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JXConversation conversation = (JXConversation) adapter.getItem(position);
        String username = conversation.getUsername();
        JXMessage.ChatType type = conversation.getChatType();
        Intent intent = new Intent(getActivity(), AgentChatActivity.class);
        // Single chats pass chatType 0 with username and nickname; customer-service chats pass
        // chatType 1 with the conversation key as username; any other type starts the activity
        // without these extras.
        switch (type) {
            case SINGLE_CHAT:
                intent.putExtra("chatType", 0);
                intent.putExtra("username", username);
                intent.putExtra("nickname", conversation.getNickname());
                break;
            case CUSTOMER_SERVICE:
                intent.putExtra("username", conversation.getKey());
                intent.putExtra("chatType", 1);
                break;
            default:
                break;
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        String st2 = getResources().getString(R.string.delete_conversation_tips);
        // Reads the adapter's backing list at the pressed position, the same entry onItemClick
        // would use.
        final JXConversation conversation = adapter.list.get(position);
        if(mActivity == null){
            // Returning true still consumes the press, so no item click follows.
            return true;
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(st2);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Customer-service conversations are closed on a new thread, off the UI thread;
                // every UI step afterwards goes back through mHandler.
                if (conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Set when closeSession throws; the conversation is then marked read
                            // and removed locally so it leaves the list even though the session
                            // was not closed.
                            boolean forceRemove = false;

                            try {
                                // The dialog can outlive the fragment's attachment, so attachment
                                // is checked again on the worker thread.
                                if (mActivity == null) {
                                    return;
                                }
                                JXMcsManager.McsService.getInstance().closeSession(conversation.getKey(), conversation.getSessionId());

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshConversationList();

                                        // Listeners are told the conversation ended only after the
                                        // list has been refreshed.
                                        DemoHelper.getInstance().notifyConversationEnded();
                                    }
                                });
                            } catch (JXException e) {
                                e.printStackTrace();
                                forceRemove = true;
                            } catch (Exception ex) {
                                forceRemove = true;
                                JXLog.e("exitCsConversation exception, conversation:" + conversation);
                            }
                            if (forceRemove) {
                                if (mActivity == null) {
                                    return;
                                }
                                conversation.setAsRead();

                                JXMcsManager.Conversation.getInstance().removeConversation(conversation.getId());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshConversationList();
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // Other conversations are removed straight away from the dialog click; the
                    // unread count and list refresh are posted to run afterwards.
                    if (mActivity == null) {
                        return;
                    }
                    JXMcsManager.Conversation.getInstance().removeConversation(conversation.getId());

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity == null) {
                                return;
                            }
                            if (getActivity() instanceof LauncherActivity) {
                                ((LauncherActivity) getActivity()).setUnReadCount();
                            }
                            refreshConversationList();
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        // Tapping outside behaves like Cancel: the dialog closes and nothing is removed.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        return true;
    }

    @Override
    public void onSessionEndED(String sessionId, int reason) {
        JXLog.d("onSessionEndED sessionID:" + sessionId + ", reasonCode:" + reason);
    }

    @Override
    public void onSessionStatus(int statusCode, String sessionId, String userId) {
        if(mActivity == null){
            return;
        }
        // Status 1 or 5 is treated as a visitor arriving: a toast names the visitor and customer
        // info is synced; every status, including these, ends in a list refresh.
        if (statusCode == 1 || 5 == statusCode) {
            // The nickname comes from the customer-service conversation keyed by userId.
            String visitorName = JXMcsManager.Conversation.getInstance().getConversation(userId, JXMessage.ChatType.CUSTOMER_SERVICE).getNickname();
            CommonUtils.showToast(mActivity, "访客:" + visitorName + "进入,请回复!");
            synCustomerInfo();
        }
        // Unlike the other callbacks, this refresh is not posted through mHandler, so it runs on
        // whichever thread delivered the status.
        refreshConversationList();

    }

    @Override
    public void onSessionTransferFailed(String sessionID, int failedCode, String failedMessage, int reason) {
        JXLog.d("onSessionTransferFailed sessionID:" + sessionID);
    }

    @Override
    public void onSessionUserOffline(String sessionID, String userID) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshConversationList();
            }
        });

    }

    /**
     * Does nothing while detached; otherwise replaces the adapter's contents with every
     * conversation from the manager. ConversationFragment also calls this.
     */
    public void refreshConversationList() {
        if(mActivity == null){
            return;
        }
        adapter.refresh(JXMcsManager.Conversation.getInstance().getAllConversations());
    }

    /**
     * Any message event, whatever its data, triggers a full list refresh on the main thread.
     */
    JXEventListner messageEventListner = new JXEventListner() {
        @Override
        public void onEvent(JXEventNotifier data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshConversationList();
                }
            });
        }
    };
}

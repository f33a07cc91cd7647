/*
 * Drives an agent's chat screen in one of three modes picked from the "chatType" argument: a live
 * customer-service session, a single chat, or a history view (chatType null) that offers recall
 * instead of input. The constructor assigns chatPresenter, so it exists before any lifecycle
 * callback. afterCreateView then fills the title bar, builds funcPanelPresenter and asks
 * chatPresenter to load messages, and results come back through setMessages, showError and the
 * other view callbacks. Session events from the service manager pass through the listener methods,
 * which act only when the event's session id matches the current or the initial id. Listeners
 * registered in onCreate are removed in onDestroy.
 */
package com.quavenia.mcs.agentdemo.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.adapter.ChatAdapter;
import com.quavenia.mcs.agentdemo.adapter.QuickReplyAdapter;
import com.quavenia.mcs.agentdemo.chat.base.AbstractChatFragment;
import com.quavenia.mcs.agentdemo.chat.presenter.AgentChatMsgPresenter;
import com.quavenia.mcs.agentdemo.chat.presenter.ChatFuncPanelPresenter;
import com.quavenia.mcs.agentdemo.ui.ExitConversationActivity;
import com.quavenia.mcs.agentdemo.ui.KnowledgeActivity;
import com.quavenia.mcs.agentdemo.ui.SelectTransferActivity;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.listener.JXMcsSessionListener;

import java.util.ArrayList;
import java.util.List;

public class AgentChatFragment extends AbstractChatFragment implements
		AgentChatMsgView, JXMcsSessionListener{

	/**
	 * Title label in the form "nickname (customerId)". It is built in afterCreateView and
	 * updateTitle and is also handed to ChatAdapter by setMessages. In single-chat mode it is
	 * never rebuilt and stays empty.
	 */
	private String user = "";
	private String subTitle = "";

	/**
	 * Set only in history mode, from the serialized "history_conversation" argument. Recall and
	 * the progress hiding in onSessionEndED null-check it to detect that mode.
	 */
	private JXMcsSession mcsSession;

	private ChatAdapter chatAdapter;
	private QuickReplyAdapter quickReplyAdapter;
	/**
	 * Stays null in single-chat mode, which is why onFunctionItemClick guards it.
	 */
	private ChatFuncPanelPresenter funcPanelPresenter = null;

	/**
	 * Only ever flips from true to false: when a load-more page comes back empty, or when a single
	 * chat has no cached messages. After that, onRefresh stops calling the presenter.
	 */
	private boolean hasMoreMsg = true;  //表示是否可以获取到更多历史消息

	/**
	 * Rebound each time the add-quick-reply dialog is inflated; the dialog's OK handler reads the
	 * most recent one.
	 */
	private EditText csEditText;
	/**
	 * Captured once in afterCreateView. Session events still match this screen if the conversation
	 * later reports a different session id.
	 */
	private String initSessionId = null;

	/**
	 * Guards against adding the header view and item listeners more than once, because
	 * setQuickReply can run many times and every addHeaderView call would stack another header.
	 */
	private boolean hasHeader = false;

	/**
	 * Request code used by showConfirmSendEvaluate. onActivityResult treats result code 20 for
	 * this request as a failed evaluation invite.
	 */
	public static final int SEND_EVALUATE = 10;
	
	public AgentChatFragment() {
		this.chatPresenter = new AgentChatMsgPresenter(this);
	}

	/**
	 * Registers for message and session events; both registrations are undone in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JXMcsManager.Message.getInstance().registerEventListener(this);
		JXMcsManager.McsService.getInstance().addSessionListener(this);
	}

	/**
	 * Fills the title and panels for the current mode. In customer-service and history modes the
	 * message list is filled asynchronously through chatPresenter and setMessages; in single-chat
	 * mode it is filled here from cached messages.
	 */
	@Override
	public void afterCreateView() {

		conversation.setAsRead();
		initSessionId = conversation.getSessionId();

		// Lets the conversation list refresh now that this conversation has been marked read.
		DemoHelper.getInstance().notifyConversationListChange(true);
		if (chatType == JXMessage.ChatType.CUSTOMER_SERVICE) {
			String nickName = conversation.getNickname();
			String customerId = conversation.getCustomerId();
			user = nickName + " (" + customerId + ")";

			// For a disconnected session the title gets the offline prefix and the input menu is
			// hidden, so the agent cannot type into a dead session.
			if(conversation.getSessionStatus() == JXConversation.SessionStatus.Disconneted){
				titleTextView.setText("("+getString(R.string.offlined)+")" + user);
				menuLayout.setVisibility(View.GONE);
			}else{
				titleTextView.setText(user);
			}
			
			rightTileBarIcon.setVisibility(View.VISIBLE);
			rightTileBarIcon.setImageResource(R.drawable.ic_end_of_the_session);

			funcPanelPresenter = new ChatFuncPanelPresenter(AgentChatFragment.this,
					this,
					conversation.getSessionId());

			// 4: 微信渠道
			if (conversation.getChannel() == 4) {
				menuLayout.switchToWeChat();
			}
			// The subtitle is made visible only for a nonzero channel, but its text is set either
			// way.
			if (conversation.getChannel() != 0) {
				subTitleTextView.setVisibility(View.VISIBLE);
			}
			subTitle = conversation.getChannelName();
			subTitleTextView.setText(subTitle);

			// No adapter is built here; setMessages creates it when the presenter delivers the
			// first full (non-load-more) result.
			chatPresenter.loadMessages(false, chatWith, null, chatType);

		} else if(chatType == JXMessage.ChatType.SINGLE_CHAT){
			String fromName = getArguments().getString("nickname");
			titleTextView.setText(fromName);

			chatAdapter = new ChatAdapter(mActivity,
					new ArrayList<JXMessage>(),
					chatListView,
					null);
			chatAdapter.setChannel(conversation.getChannel());
			chatListView.setAdapter(chatAdapter);
			chatAdapter.refreshMessageList(conversation.getMessageList());
			chatAdapter.attach(chatPresenter, this);
		}else{
			// History mode. The visitor's nickname falls back to the IP locator text when empty,
			// so the title is never just " (id)".
			mcsSession = (JXMcsSession)getArguments().getSerializable("history_conversation");
			String nickName = DemoHelper.getInstance().getNickname(mcsSession.getVisitorConversation().getVisitor());
			
			
			String customerId = DemoHelper.getInstance().getCustomerId(mcsSession.getVisitorConversation().getVisitor());
			if(TextUtils.isEmpty(nickName)){
				nickName = mcsSession.getVisitorConversation().getIpLocator();
			}
			
			
			user = nickName + " (" + customerId + ")";

			// Shows the recall action, which performClick handles through tv_right.
			rightTextView.setVisibility(View.VISIBLE);
			rightTextView.setText(R.string.recall);
			
			titleTextView.setText(user);
			
			menuLayout.setVisibility(View.GONE);
			funcPanelPresenter = new ChatFuncPanelPresenter(AgentChatFragment.this,
					this,
					conversation.getSessionId());
			chatPresenter.loadMessages(false, chatWith, null, chatType);
		}

		// Non-customer-service modes get the two-item panel; see configFunctionPanel.
		configFunctionPanel(conversation.hasEvaluated());
	}

	/**
	 * Maps the argument 0 to SINGLE_CHAT and 1 to CUSTOMER_SERVICE; any other value yields null,
	 * which the rest of the class treats as history mode. A missing argument defaults to 0, i.e.
	 * single chat; chatType 2 gives null.
	 */
	@Override
	public JXMessage.ChatType getChatType() {
		int chatTypeInt = getArguments().getInt("chatType", 0);
		return chatTypeInt == 0 ? JXMessage.ChatType.SINGLE_CHAT : 1 == chatTypeInt ? JXMessage.ChatType.CUSTOMER_SERVICE : null;
	}

	/**
	 * In history mode the key is the workgroup app name, an underscore and chatWith, looked up as
	 * a customer-service conversation: app "demo" with chatWith "v1" gives "demo_v1". The result
	 * is also stored in the conversation field.
	 */
	@Override
	public JXConversation getConversation() {

		if (chatType == null) {
			// 历史记录cs型
			String appKey = JXMcsManager.McsService.getInstance().getCurrentWorkgroup().getAppName();
			conversation = JXMcsManager.Conversation.getInstance().getConversation(appKey + "_" + chatWith, JXMessage.ChatType.CUSTOMER_SERVICE);
		} else {
			conversation = JXMcsManager.Conversation.getInstance().getConversation(chatWith, chatType);
		}

		return conversation;
	}

	@Override
	public String getChatWith() {
		return getArguments().getString("username");
	}


	@Override
	public void navToKnowledge(String question) {
		boolean is_wechat = false;
		if (conversation != null && conversation.getChannel() == 4) {
			is_wechat = true;
		}
		startActivityForResult(
				new Intent(mActivity, KnowledgeActivity.class)
						.putExtra("auto_question", question)
						.putExtra("auto_search", question != null)
						.putExtra("is_wechat", is_wechat),
				5);
	}

	@Override
	public void navToVisitorInfo() {
	}

	/**
	 * Skips silently until an adapter exists and the fragment is attached.
	 */
	@Override
	public void notifyChangeView() {

		if(chatAdapter != null && conversation != null && mActivity != null){
			chatAdapter.refreshMessageList(conversation.getMessageList());
		}
	}

	/**
	 * A full load replaces any existing adapter with a new one; a load-more only refreshes the
	 * current adapter. Either way the rows shown come from the conversation's list, not from
	 * messageList, which is only inspected for its size.
	 */
	@Override
	public void setMessages(List<JXMessage> messageList, boolean isLoadMore) {

		if(mActivity == null){
			return;
		}
		
		if(!isLoadMore){
			chatAdapter = new ChatAdapter(mActivity,
					new ArrayList<JXMessage>(),
					chatListView,
					user);
			chatAdapter.attach(chatPresenter, this);
			
			// History mode takes the channel from the "channel" argument, because its conversation
			// may not hold it, and flags the adapter as history.
			if(chatType == null){
				int channel = getArguments().getInt("channel", 0);
				chatAdapter.setChannel(channel);
				chatAdapter.setIsHistory(true);
			}else{
				chatAdapter.setChannel(conversation.getChannel());
			}
			
			if(chatType == JXMessage.ChatType.CUSTOMER_SERVICE){
				chatAdapter.setIsCustomer(true);
			}
			chatListView.setAdapter(chatAdapter);
			chatAdapter.refreshMessageList(conversation.getMessageList());
		} else {
			if (chatAdapter != null && mActivity != null) {
				chatAdapter.refreshMessageList(conversation.getMessageList());
				
				if (messageList != null) {
					if (messageList.size() == 0) {
						this.hasMoreMsg = false;
						CommonUtils.showToast(mActivity, R.string.not_more_message);
					} else {
						// messageList is the page of older messages just fetched, so selecting its
						// last index keeps the previously top row in view. With 20 older messages
						// fetched, row 19 is selected: the last new one, just above where the list
						// used to start.
						int selected = messageList.size() - 1;
						chatListView.setSelection(selected);
					}
				}
			}
		}
	}


	/**
	 * Pull-to-refresh pages in older history, anchored on the oldest message currently held.
	 */
	@Override
	public void onRefresh() {
		// load history
		if (hasMoreMsg) {
			List<JXMessage> currentMessageList = conversation.getMessageList();
			// A single chat with nothing cached has nothing to anchor on and no presenter load, so
			// it stops here. Other modes may still fetch from the server with a null anchor.
			if (currentMessageList.size() == 0 && chatType == JXMessage.ChatType.SINGLE_CHAT) {
				hasMoreMsg = false;
				refreshLayout.setRefreshing(false);
				CommonUtils.showToast(mActivity, R.string.not_more_message);
			} else {
				JXMessage firstMessage = (currentMessageList.size() != 0) ? currentMessageList.get(0) : null;
				chatPresenter.loadMessages(true, chatWith, firstMessage, chatType);
			}

		} else {
			refreshLayout.setRefreshing(false);
			CommonUtils.showToast(mActivity, R.string.not_more_message);
		}
	}

	/**
	 * iv_right ends a live customer-service session; in the other modes it does nothing. tv_right
	 * performs a non-forced recall, and only in history mode.
	 */
	@Override
	public void performClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_right) {
			if (chatType == JXMessage.ChatType.CUSTOMER_SERVICE) {
				Intent intent = new Intent(mActivity,
						ExitConversationActivity.class)
						.putExtra("sessionID", conversation.getSessionId())
						.putExtra("username", conversation.getKey())
						.putExtra("isExit", true);
				if (JXMcsManager.McsService.getInstance().isEndSessionSatisfyOpen() == true) {
					// 如果结束会话前可以发送满意度
					intent.putExtra("sendEvaluation", true);
				}
				startActivity(intent);
			}

		} else if (id == R.id.tv_right) {
			if ((chatType == null) && (mcsSession != null)) {
				funcPanelPresenter.processReCall(mcsSession, false);
			}
		}
	}

	/**
	 * Only two cases return early: an evaluation item when an invite was already sent, and quick
	 * reply when an adapter is loaded. Every other id, including image, knowledge, tag, transfer
	 * and a confirmed evaluation, is also passed on to funcPanelPresenter when it exists.
	 */
	@Override
	public void onFunctionItemClick(int pos, int functionId) {
		if (functionId == R.drawable.bg_function_image) {
			navToSelectImage();
		} else if (functionId == R.drawable.bg_function_knowledge_library) {
			navToKnowledge(null);
		} else if (functionId == R.drawable.bg_function_session_tag_tips) {
			startActivity(new Intent(mActivity,
					ExitConversationActivity.class)
					.putExtra("sessionID", conversation.getSessionId())
					.putExtra("username", conversation.getKey())
					.putExtra("isExit", false));
		} else if (functionId == R.drawable.bg_function_transfer) {
			startActivity(new Intent(mActivity,
					SelectTransferActivity.class)
					.putExtra("sessionID", conversation.getSessionId()));
		} else if (functionId == R.drawable.bg_function_evaluation ||
				functionId == R.drawable.ic_function_evaluation_off) {
			// Both evaluation icons land here, because configFunctionPanel swaps in the "off" icon
			// once an invite has been sent.
			if (conversation.hasEvaluated()) {
				CommonUtils.showToast(mActivity, getString(R.string.invitation_has_been_sent));
				return;
			} else {
				showConfirmSendEvaluate();
			}
		} else if (functionId == R.drawable.bg_function_quickreply) {
			if (quickReplyAdapter != null) {
				menuLayout.quickReplyView.setVisibility(View.VISIBLE);
				return;
			}
		}
		if (funcPanelPresenter != null) {
			funcPanelPresenter.performFunctionItem(functionId);
		}
	}

	@Override
	public void showMessageOptions(final JXMessage message) {
	}

	/**
	 * Each known recall error code maps to its own toast. 1807 builds the text with the agent
	 * name; 1816 opens a force-recall confirmation instead; any other code shows the generic
	 * failure.
	 */
	@Override
	public void showRecallError(int errorCode, String userName) {

		if(mActivity != null){
			if(errorCode == 1804){
				CommonUtils.showToast(mActivity, getString(R.string.useroffline_recall_failed));
			}else if(errorCode == 1002){
				CommonUtils.showToast(mActivity, getString(R.string.request_timeout));
			}else if(errorCode == 1009){
				CommonUtils.showToast(mActivity, getString(R.string.cant_connected_server));
			}else if(errorCode == 1826){
				CommonUtils.showToast(mActivity, getString(R.string.recall_conflict));
			}else if(errorCode == 1827){
				CommonUtils.showToast(mActivity, getString(R.string.recall_inqueue));
			}else if(errorCode == 1807){
				CommonUtils.showToast(mActivity, "访客与客服" + userName + "处于会话中,无法回呼");
			}else if(errorCode == 1816){
				showConfirmForceRecall(userName);
			}else {
				CommonUtils.showToast(mActivity, getString(R.string.recall_failed));
			}
		}
	}

	/**
	 * Builds a new adapter on every call, but the header and listeners are attached only the first
	 * time. Position 0 is the header, so data rows are offset by one.
	 */
	@Override
	@SuppressLint("InflateParams")
	public void setQuickReply(List<String> list) {
		if (mActivity != null) {
			menuLayout.quickReplyView.setVisibility(View.VISIBLE);
			quickReplyAdapter = new QuickReplyAdapter(mActivity, list);
			if(!hasHeader){
				hasHeader = true;
				View view = LayoutInflater.from(mActivity).inflate(R.layout.item_quickreply_header, null);
				menuLayout.quickReplyView.addHeaderView(view);
				menuLayout.quickReplyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 第0项为“添加快捷回复”头部
                        if (position == 0) {
                            showQuickReplyOption(16, null);
                        } else {
                            // Reads through the field, so after a later call the listener uses the
                            // newest adapter. position 3 maps to item 2.
                            menuLayout.contentText.setText(quickReplyAdapter.getItem(position - 1).toString());
                        }
                    }
                });
				menuLayout.quickReplyView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        boolean result = true;
                        // Returning false for the header leaves its long-click unconsumed; data
                        // rows are read through parent, which already accounts for the header.
                        if (position == 0) {
                            result = false;
                        } else {
                            showQuickReplyOption(17, (String) parent.getItemAtPosition(position));
                        }

                        return result;
                    }
                });
			}
			menuLayout.quickReplyView.setAdapter(quickReplyAdapter);
		}
	}

	// tag: 16 添加快捷回复, 17 删除快捷回复
	private void showQuickReplyOption(final int tag, final String info){

		if(mActivity != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

			if(tag == 17) {
				builder.setMessage(R.string.confirm_remove_quickreply);
			}else{
				final View view = LayoutInflater.from(mActivity).inflate(R.layout.configlogin_alert_dialog, null);
				csEditText = (EditText) view.findViewById(R.id.edt_value);
				builder.setTitle(R.string.add_quickreply).setView(view);
			}
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(tag == 16) {
						String csValue = csEditText.getText().toString();
						// The trim check also rejects whitespace-only input such as "   ".
						boolean confilcted = TextUtils.isEmpty(csValue) || TextUtils.isEmpty(csValue.trim());
						if(confilcted){
							CommonUtils.showToast(mActivity, R.string.reply_isBlank);
						}else if(csValue.length() > 140){
							CommonUtils.showToast(mActivity, R.string.reply_over_max);
						}else{
							List<String> newQuickReply = new ArrayList<String>();
							newQuickReply.add(csValue);
							
							funcPanelPresenter.processQuickReply(tag, csValue);
							menuLayout.hiddenInput();
							
						}
						
					} else{
						funcPanelPresenter.processQuickReply(tag, info);
					}
	            }
	        });

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {

	            }
	        });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Only the evaluation id acts. The conversation is marked evaluated, the panel is rebuilt with
	 * the "off" icon and then hidden.
	 */
	@Override
	public void showFunctionSuccess(int functionId) {
		if (functionId == R.drawable.bg_function_evaluation) {
			CommonUtils.showToast(mActivity, getString(R.string.sent_evaluation_invite_success));
			conversation.setEvaluated(true);
			configFunctionPanel(true);

			menuLayout.funcPanelView.setVisibility(View.GONE);
		}
	}

	@Override
	public void showFunctionError(int functionId, int errorCode) {
		if (mActivity != null && functionId == R.drawable.bg_function_evaluation) {
			// 1825 is treated like a success for panel state, so the icon switches to "off", but
			// the toast reports that the invite cannot be repeated.
			if (errorCode == 1825) {
				if (conversation != null) {
					conversation.setEvaluated(true);
					configFunctionPanel(true);
				}
				CommonUtils.showToast(mActivity, getString(R.string.can_not_repeated_invitation));
			} else {
				CommonUtils.showToast(mActivity, getString(R.string.sent_evaluation_invite_failed));
			}
		}
	}

	// 初始化聊天页面的功能菜单，根据是否已评价设置评价图标
	private void configFunctionPanel(boolean hasEvaluate) {
		int[] functionIcon = {
				R.drawable.bg_function_image,
				R.drawable.bg_function_knowledge_library
		};

		String[] functionText = {
				getString(R.string.image),
				getString(R.string.knowledge_library)
		};
		if (chatType == JXMessage.ChatType.CUSTOMER_SERVICE) {
			
		    functionIcon = (hasEvaluate == true)?new int[]{
					R.drawable.bg_function_image,
					R.drawable.bg_function_quickreply,
					R.drawable.bg_function_knowledge_library,
					R.drawable.ic_function_evaluation_off,
					R.drawable.bg_function_session_tag_tips,
					R.drawable.bg_function_transfer
				}:new int[]{
					R.drawable.bg_function_image,
					R.drawable.bg_function_quickreply,
					R.drawable.bg_function_knowledge_library,
					R.drawable.bg_function_evaluation,
					R.drawable.bg_function_session_tag_tips,
					R.drawable.bg_function_transfer
				};
				
			functionText = new String[]{
					getString(R.string.image),
					getString(R.string.quickReply),
					getString(R.string.knowledge_library),
					getString(R.string.invite_evaluate),
					getString(R.string.session_tag_tips),
					getString(R.string.transfer_session)
			};
		}
		configFunctionPanel(functionIcon, functionText);
	}

	/**
	 * Codes 1002 and 1009 always fall back to handleFetchException. Other codes fall back only on
	 * a first load, not on a refresh, so an existing list is left as it is.
	 */
	@Override
	public void showError(int errorCode, boolean isRefreshing) {

		if(errorCode == 1002){
			CommonUtils.showToast(mActivity, R.string.request_timeout);
			handleFetchException();
		} else if(errorCode == 1009){
			CommonUtils.showToast(mActivity, R.string.cant_connected_server);
			handleFetchException();
		} else{
			if (isRefreshing) {
				CommonUtils.showToast(mActivity, R.string.refresh_message_error);
			} else {
				CommonUtils.showToast(mActivity, R.string.get_history_error);
				handleFetchException();
			}
		}
	}

	/**
	 * Edits the adapter's list in place after the server confirms, then redraws. Any other tag is
	 * ignored.
	 */
	@Override
	public void showQuickReplySuccess(int tag, String info) {
		if(mActivity != null){
			if (tag == 16) {
				quickReplyAdapter.list.add(info);
				quickReplyAdapter.notifyDataSetChanged();
			} else if (tag == 17) {
				quickReplyAdapter.list.remove(info);
				quickReplyAdapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Network codes take priority over the operation; any other code with an unknown operation
     * shows nothing.
     */
    @Override
    public void showQuickReplyError(int errorCode, int operationCode) {
		if(mActivity != null){
			if (errorCode == 1002) {
				CommonUtils.showToast(mActivity, R.string.request_timeout);
			} else if (errorCode == 1009) {
				CommonUtils.showToast(mActivity, R.string.cant_connected_server);
			} else if (operationCode == 16) {
				CommonUtils.showToast(mActivity, R.string.add_quickreply_error);
			} else if (operationCode == 17) {
				CommonUtils.showToast(mActivity, R.string.remove_quickreply_error);
			}
		}
    }

	@Override
	public void showProgress(boolean loading){

		super.showProgress(loading);
	}

	/**
	 * Also stops the pull-to-refresh spinner, which onRefresh left running while the load was in
	 * flight.
	 */
	@Override
	public void hideProgress(boolean isRefreshing){
		super.hideProgress(isRefreshing);
		if (isRefreshing) {
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * A knowledge answer (request 5) is sent as a new text message. Everything else goes to the
	 * superclass, after a result code of 20 for SEND_EVALUATE has been reported as a failed
	 * invite. Its error code 0 hits the generic failure toast.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 5)
				&& (resultCode == Activity.RESULT_OK)
				&& (data != null)) {
			String answer = data.getStringExtra("answer");
			TextMessage message = JXMessageUtil.createSendTextMessage(chatType, chatWith, answer, -1);
			chatPresenter.performSendMessage(message, false);
		} else {
			if (requestCode == AgentChatFragment.SEND_EVALUATE && resultCode == 20) {
				showFunctionError(R.drawable.bg_function_evaluation, 0);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The adapter is detached before super.onDestroy, and both presenters are released after the
	 * listeners are removed, so no late session callback reaches a released presenter through this
	 * fragment.
	 */
	@Override
	public void onDestroy() {

		if(chatAdapter != null){
			chatAdapter.detach();
			chatAdapter.resetResource();
		}
		super.onDestroy();
		JXMcsManager.Message.getInstance().removeEventListener(this);
		JXMcsManager.McsService.getInstance().removeSessionListener(this);
		if(chatPresenter != null){
			chatPresenter.onDestroy();
		}
		if (funcPanelPresenter != null) {
			funcPanelPresenter.onDestroy();
		}
	}

	/**
	 * Marks read again on leaving, so messages that arrived while the screen was open do not count
	 * as unread.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (conversation != null) {
			conversation.setAsRead();
		}
		DemoHelper.getInstance().notifyConversationListChange(true);
	}
	/**
	 * After a failed fetch, non-history modes get an empty adapter if none exists, so the cached
	 * messages can still be shown. History mode gets no adapter here.
	 */
	private void handleFetchException() {

		if(chatAdapter == null && chatType != null){
			chatAdapter = new ChatAdapter(mActivity,
					new ArrayList<JXMessage>(),
					chatListView,
					null);
			chatListView.setAdapter(chatAdapter);
		}
		notifyChangeView();
	}

	/**
	 * OK retries the recall with the force flag, but only when a history session is present.
	 */
	private void showConfirmForceRecall(String visitorName) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("当前访客与客服 " + visitorName + " 处于另一会话,但服务的客服处于离线,是否确定强制回呼该用户？");
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						if(mcsSession != null){
							funcPanelPresenter.processReCall(mcsSession,true);
						}
					}
				}).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		builder.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		builder.show();
	}
	
	/**
	 * OK opens the exit screen with evaluation enabled and request code SEND_EVALUATE, and only in
	 * customer-service mode. The existing confirmation text says this ends the session.
	 */
	private void showConfirmSendEvaluate() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("发送满意度评价邀请后，将会结束会话");
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (chatType == JXMessage.ChatType.CUSTOMER_SERVICE) {
								startActivityForResult(new Intent(mActivity,
									ExitConversationActivity.class)
									.putExtra("sessionID", conversation.getSessionId())
									.putExtra("username", conversation.getKey())
									.putExtra("isExit", true)
									.putExtra("sendEvaluation", true), SEND_EVALUATE
							);
						}
					}
				}).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		builder.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
		builder.show();
	}
	/**
	 * Acts only when the fragment is attached and the event is for this screen's session. Status 1
	 * marks the title offline, status 2 relaunches the chat screen, status 3 restores the menu and
	 * title; any other status is ignored.
	 */
	@Override
	public void onSessionStatus(final int status, String sessionId, String info) {

		if((conversation == null) || (mActivity == null)){
			return;
		} 
		if ((!(sessionId.equals(conversation.getSessionId())))
				&& (!(sessionId.equals(initSessionId)))) {
			return;
		}
		if (status == 1) {
			if(chatType != null){
				String nickName = conversation.getNickname();
				String customerId = conversation.getCustomerId();
				String title = nickName + " (" + customerId + ")";
				titleTextView.setText("("+getString(R.string.offlined)+")" + title);
			}
		} else if(status == 2){

			hideProgress(false);
			Intent intent = new Intent(mActivity, AgentChatActivity.class); //重新打开聊天页面，刷新数据
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("username", conversation.getKey());
			// Relaunches as customer-service chat (type 1), keyed by the conversation's key, so
			// getConversation reloads fresh state.
			intent.putExtra("chatType", 1);
			mActivity.finish();
			this.startActivity(intent);
		}else if(status == 3){
			if(chatType != null){
				menuLayout.setVisibility(View.VISIBLE);
				String nickName = conversation.getNickname();
				String customerId = conversation.getCustomerId();
				String title = nickName + " (" + customerId + ")";
				titleTextView.setText(title);
			}
		}
	}

	/**
	 * Same session filter as onSessionStatus. The title gets the offline prefix and the input menu
	 * is hidden.
	 */
	@Override
	public void onSessionUserOffline(String sessionId, String nickname) {

		if((conversation == null) || (mActivity == null)){
			return;
		} 
		if ((!(sessionId.equals(conversation.getSessionId())))
				&& (!(sessionId.equals(initSessionId)))) {
			return;
		}
		String nickName = conversation.getNickname();
		String customerId = conversation.getCustomerId();
		String title = nickName + " (" + customerId + ")";
		titleTextView.setText("("+getString(R.string.offlined)+")" + title);
		menuLayout.setVisibility(View.GONE);
	}

	/**
	 * Toasts depend on errorCode. For 1819, status 2 names the end user as busy; any other status
	 * reports the group as busy.
	 */
	@Override
	public void onSessionTransferFailed(String sesesionID, int status, String endUserName,
			int errorCode) {

		JXLog.d("onSessionTransferFailed sessionID ="+ sesesionID + ", initSessionId ="+initSessionId);
		if(conversation == null || mActivity == null){
			return;
		} else {
			JXLog.d("onSessionTransferFailed conversation.getSessionId() ="+conversation.getSessionId());
			if (sesesionID.equals(conversation.getSessionId())||sesesionID.equals(initSessionId)) {
				if(errorCode == 1809){
					CommonUtils.showToast(mActivity, R.string.transfer_session_group_offline);
				}else if(errorCode == 1819){
					if(status == 2){
						CommonUtils.showToast(mActivity, endUserName + getString(R.string.transfer_customer_busy));
					}else{
						CommonUtils.showToast(mActivity, R.string.transfer_group_busy);
					}
				}else if(errorCode == 1828){
					CommonUtils.showToast(mActivity, R.string.transfer_timeout);
				}else{
					CommonUtils.showToast(mActivity, R.string.session_transfer_failed);
				}
			}
		}
	}
	
	/**
	 * In history mode the progress indicator is hidden even for events about other sessions. A
	 * matching session closes the screen, with a specific toast only for 1820 and 1824.
	 */
	@Override
	public void onSessionEndED(String sessionId, int errorCode) {
		JXLog.d("onSessionEndED sessionID="+ sessionId+ ", initSessionId ="+initSessionId);
		if(mActivity != null && conversation != null){
			JXLog.d("onSessionEndED conversation.getSessionId()="+conversation.getSessionId());
			if(mcsSession != null){
				hideProgress(false);
			}
			if(sessionId.equals(conversation.getSessionId())||sessionId.equals(initSessionId)){
				if(errorCode == 1820){
					CommonUtils.showToast(mActivity, R.string.session_released);
				}else if(errorCode == 1824){
					CommonUtils.showToast(mActivity, R.string.session_tansfer_success);
				}
				mActivity.finish();
			}
		}
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread. It rebuilds user and mirrors
	 * the offline handling of afterCreateView.
	 */
	public void updateTitle(){
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				String nickName = conversation.getNickname();
				String customerId = conversation.getCustomerId();
				user = nickName + " (" + customerId + ")";
				if(conversation.getSessionStatus() == JXConversation.SessionStatus.Disconneted){
					titleTextView.setText("("+getString(R.string.offlined)+")" + user);
					menuLayout.setVisibility(View.GONE);
				}else{
					titleTextView.setText(user);
				}
			}
		});
	}
}

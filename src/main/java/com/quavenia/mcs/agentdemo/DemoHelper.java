/*
 * Process-wide hub built as a lazy singleton. It receives per-message send callbacks from the chat
 * SDK and relays them to registered listeners, and it posts conversation-list events to the main
 * thread. It also keeps two username-keyed caches of customer nicknames and ids, which
 * syncCustomerInfo creates in a pre-execute step that runs on the calling thread, so a getter that
 * finds them null can read them right after that call. It also holds the current and newest
 * version info and an update status.
 */
package com.quavenia.mcs.agentdemo;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavenia.im.callback.JXCallback;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agentdemo.listeners.ConversationListListener;
import com.quavenia.mcs.agentdemo.listeners.CustomerServiceMessageListener;
import com.quavenia.mcs.agentdemo.services.UpdateVersionService;
import com.quavenia.mcs.entity.JXCustomerInfo;
import com.quavenia.mcs.listener.JXMcsMemberListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DemoHelper extends JXMessageCallback {
	
	/**
	 * Update states 0 to 3; update_status starts at UPDATE_STATUS_NORMAL and is read and written
	 * through the synchronized accessors below.
	 */
	public static final int UPDATE_STATUS_NORMAL = 0;

	public static final int UPDATE_STATUS_DOWNLOADING = 1;
	
	public static final int UPDATE_STATUS_COMPLETE = 2;

	public static final int UPDATE_STATUS_IGNORE = 3;
	
	private String PlayingMsgID;
	
	/**
	 * Both maps stay null until syncCustomerInfo's onPreExecute builds them, and cleanWeChatCache
	 * sets both back to null.
	 */
	private Map<String, String> customerNicknameCache;
	private Map<String, String> customerIdCache;

	private int update_status = UPDATE_STATUS_NORMAL;
	
	/**
	 * Bound to the main looper, so conversation-list callbacks run on the UI thread whichever
	 * thread calls the notify methods.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public List<JXMcsMemberListener> memberListeners = new ArrayList<>();

	private List<ConversationListListener> conversationListListeners = new ArrayList<>();
	
	List<CustomerServiceMessageListener> sendMessageListeners = new ArrayList<>();

	private String currentVersion;//当前应用版本
	
	private UpdateVersionService.Version lastVersion;//更新后的新版本内容
	
	

	

	/**
	 * 静态单例对象
	 */
	private static DemoHelper demoHelper = null;
	private DemoHelper() {
	}

	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from each building one.
	 */
	public static DemoHelper getInstance() {
		if (demoHelper == null) {
			synchronized (DemoHelper.class) {
				if (demoHelper == null) {
					demoHelper = new DemoHelper();
				}
			}
		}

		return demoHelper;
	}

	public synchronized void addJXMcsMemberListener(JXMcsMemberListener listener) {
		if (listener != null && !memberListeners.contains(listener)) {
			memberListeners.add(listener);
		}
	}

	/**
	 * When the caches are absent, syncCustomerInfo(null, null) builds both in its pre-execute step
	 * before returning, so the put below finds a map; with a null list the background step fetches
	 * nothing.
	 */
	public void addNickname(String username, String  nickname) {
		if(customerIdCache == null){
			syncCustomerInfo(null, null);
		}
		customerNicknameCache.put(username, nickname);
	}

	public void addSendMessagListener(CustomerServiceMessageListener listener) {
		if (listener != null && !sendMessageListeners.contains(listener)) {
			sendMessageListeners.add(listener);
		}
	}

	public void cleanWeChatCache(){
		customerNicknameCache = null;
		customerIdCache = null;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public String getCustomerId(String username){
		if(customerIdCache == null){
			syncCustomerInfo(null, null);
		}
		String customerId = customerIdCache.get(username);
		// An unknown or empty id comes back as an empty string, so an uncached user gives "",
		// whereas getNickname returns null in the same case.
		return TextUtils.isEmpty(customerId)?"":customerId;
	}

	public UpdateVersionService.Version getLastVersion() {
		return lastVersion;
	}

	/**
	 * 根据key获取value
	 */
	public String getNickname(String key){
		if(customerNicknameCache == null){
			syncCustomerInfo(null, null);
		}
		String value = customerNicknameCache.get(key);
		return TextUtils.isEmpty(value)?null:value;
	}

	public String getPlayingMsgID() {
		return PlayingMsgID;
	}

	public synchronized int getUpdate_status() {
		return update_status;
	}

	public void notifyConversationEnded() {
		// Posted to the main-thread handler, so listeners are walked there rather than on the
		// caller's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator<ConversationListListener> iterator = conversationListListeners.iterator(); iterator.hasNext();) {
					ConversationListListener listener = iterator.next();
					listener.onConversationEnded();
				}
			}
		});
	}

	public void notifyConversationListChange(final boolean isNeedSort) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Iterator<ConversationListListener> iterator = conversationListListeners.iterator(); iterator.hasNext();) {
					ConversationListListener listener = iterator.next();
					listener.onConversationChanged(isNeedSort);
				}
			}
		});
	}

	/**
	 * Unlike the conversation notifications, this method and the three send-message relays below
	 * call listeners directly on the caller's thread, in registration order.
	 */
	public void notifyJXMcsMemberListener(int state) {
		for (JXMcsMemberListener listener : memberListeners) {
			listener.onMemberChanged(state);
		}
	}

	public void notifySendMessageError(JXMessage message, int errorCode, String detail){
		for(CustomerServiceMessageListener listener : sendMessageListeners){
			listener.onError(message, errorCode, detail);
		}
	}

	public void notifySendMessageSuccess(JXMessage message){
		for(CustomerServiceMessageListener listener : sendMessageListeners){
			listener.onSuccess(message);
		}
	}

	public void notifySendingMessage(JXMessage message, long totalSize, long currentSize){
		for(CustomerServiceMessageListener listener : sendMessageListeners){
			listener.onTransfered(message, totalSize, currentSize);
		}
	}

	/**
	 * SDK per-message callbacks; each one is forwarded unchanged to every registered send-message
	 * listener.
	 */
	@Override
	public void onError(JXMessage message, int errorCode, String detail) {
		
		notifySendMessageError(message, errorCode, detail);
	}

	@Override
	public void onSuccess(JXMessage message) {
		notifySendMessageSuccess(message);
	}

	@Override
	public void onTransfered(JXMessage message, long totalSize, long currentSize) {
		notifySendingMessage(message, totalSize, currentSize);
        JXLog.d("[FileTransfer] totalSize:" + totalSize + ", currentSize:" + currentSize);
	}

	/**
	 * 添加会话列表变更监听器
	 */
	public void registerConversationListListener(ConversationListListener listener) {
		if (listener != null && !conversationListListeners.contains(listener)) {
			conversationListListeners.add(listener);
		}
	}

	public synchronized void removeJXMcsMemberListener(JXMcsMemberListener listener) {
		if (listener != null && memberListeners.contains(listener)) {
			memberListeners.remove(listener);
		}
	}

	/**
	 * 移除消息发送状态监听器
	 */
	public void removeSendMessageListener(CustomerServiceMessageListener listener){
		if(listener != null){
			sendMessageListeners.remove(listener);
		}
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public void setLastVersion(UpdateVersionService.Version lastVersion) {
		this.lastVersion = lastVersion;
	}

	public void setPlayingMsgID(String playingMsgID) {
		PlayingMsgID = playingMsgID;
	}

	public synchronized void setUpdate_status(int update_status) {
		this.update_status = update_status;
	}

	/**
	 * Fetches customer info for each name in UserList that has no cached id, then refreshes the
	 * conversation list with sorting and reports success to callback if one is given. A fetch that
	 * throws or returns null leaves that user uncached, so a later sync tries again, and
	 * callback.onSuccess is still called. Example: for ["u1", "u2"] with u1 already cached, only
	 * u2 is requested.
	 */
	public void syncCustomerInfo(final List<String> UserList, final JXCallback callback){
		new AsyncTask<Void, Void, Void>(){

			private Map<String, String> nicknameCache;
			private Map<String, String> idCache;

			@Override
			protected void onPreExecute() {
				if(customerNicknameCache == null){
					// Synchronized maps, because the background loop writes to them while the UI
					// thread may read them.
					customerNicknameCache = Collections.synchronizedMap(new HashMap<String, String>());
				}
				if(customerIdCache == null){
					customerIdCache = Collections.synchronizedMap(new HashMap<String, String>());
				}
				// The task keeps its own references, so if cleanWeChatCache nulls the fields in
				// the meantime, the results go into the old maps instead of hitting a null field.
				nicknameCache = customerNicknameCache;
				idCache = customerIdCache;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				if(UserList != null){
					for(int i = 0; i < UserList.size(); i++){
						// Only the id cache decides whether to fetch; a name repeated in the list
						// is skipped once its first fetch has succeeded.
						if(!idCache.containsKey(UserList.get(i))){
							JXCustomerInfo info = new JXCustomerInfo();
							try {
								info = JXMcsManager.McsService.getInstance().getCustomerInfo(UserList.get(i));
								if(info != null){
									nicknameCache.put(UserList.get(i), info.getNickName());
									idCache.put(UserList.get(i), info.getCustomerId());
								}
							} catch (JXException e) {
								e.printStackTrace();
                                JXLog.e("demo helper get customer info exception", e);
							}
						}
					}	
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after the loop; the list change is posted again through
				// the handler, so the listeners run after this method returns.
				notifyConversationListChange(true);
				if(callback != null){
					callback.onSuccess();
				}
			}
			
		}.execute();
	}

	/**
	 * 移除会话列表变更监听器
	 */
	public void unregisterConversationListListener(ConversationListListener listener) {
		if (listener != null && conversationListListeners.contains(listener)) {
			conversationListListeners.remove(listener);
		}
	}

	
	
	
	

}

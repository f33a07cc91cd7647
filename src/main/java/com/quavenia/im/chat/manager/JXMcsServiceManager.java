/*
 * Agent-side customer-service manager that combines a Smack XMPP workgroup session with REST
 * calls. A lazily created singleton holds the connection, the workgroup AgentSession, its roster
 * and the multi-user-chat manager, and most public calls run checkConnected before acting.
 * attachConnection must run first: it stores the connection and registers the reconnect and
 * transfer-error listeners. enterWorkGroup then builds the AgentSession, registers the offer,
 * queue and invitation listeners, rejoins stored session rooms and loads unclosed sessions.
 * Offers, invitations, queue updates and room presence arrive through the anonymous listener
 * fields, which update conversations under the shared lock object and post session-listener
 * callbacks to the main thread. REST helpers build paths from the enterprise id and the current
 * workgroup's app name, several retry once after a 401 by refreshing the token, and exitWorkGroup
 * or resetState tear the state down.
 */
package com.quavenia.im.chat.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quavenia.im.callback.ParticipantStatusAdapter;
import com.quavenia.im.callback.UserStatusAdapter;
import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpUtil;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.entity.JXCRMFieldEntity;
import com.quavenia.mcs.entity.JXCRMFieldOtpionEntity;
import com.quavenia.mcs.entity.JXCustomerInfo;
import com.quavenia.mcs.entity.JXKnowledge;
import com.quavenia.mcs.entity.JXMcsAgent;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.entity.JXMcsTag;
import com.quavenia.mcs.entity.JXMcsUncloseSession;
import com.quavenia.mcs.entity.JXMcsUser;
import com.quavenia.mcs.entity.JXVisitorConversation;
import com.quavenia.mcs.entity.JXWorkgroup;
import com.quavenia.mcs.listener.JXMcsMemberListener;
import com.quavenia.mcs.listener.JXMcsSessionListener;
import com.quavenia.mcs.listener.JXReconnEnterGroupListener;
import com.quavenia.mcs.listener.JXUserQueueListener;
import com.quavenia.mcs.packet.RecallIQ;
import com.quavenia.mcs.packet.WorkgroupsIQ;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.workgroup.QueueUser;
import org.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import org.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import org.jivesoftware.smackx.workgroup.agent.AgentRoster;
import org.jivesoftware.smackx.workgroup.agent.AgentRosterListener;
import org.jivesoftware.smackx.workgroup.agent.AgentSession;
import org.jivesoftware.smackx.workgroup.agent.Offer;
import org.jivesoftware.smackx.workgroup.agent.OfferListener;
import org.jivesoftware.smackx.workgroup.agent.QueueUsersListener;
import org.jivesoftware.smackx.workgroup.agent.RevokedOffer;
import org.jivesoftware.smackx.workgroup.agent.TransferRequest;
import org.jivesoftware.smackx.workgroup.agent.WorkgroupQueue;
import org.jivesoftware.smackx.workgroup.ext.history.AgentChatHistory;
import org.jivesoftware.smackx.workgroup.ext.history.AgentChatSession;
import org.jivesoftware.smackx.workgroup.ext.macros.Macro;
import org.jivesoftware.smackx.workgroup.ext.macros.MacroGroup;
import org.jivesoftware.smackx.workgroup.ext.macros.Macros;
import org.jivesoftware.smackx.workgroup.packet.AgentInfo;
import org.jivesoftware.smackx.workgroup.packet.AgentStatus;
import org.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import org.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import org.jivesoftware.smackx.workgroup.packet.OfferExtension;
import org.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import org.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import org.jivesoftware.smackx.workgroup.packet.QueueDetails;
import org.jivesoftware.smackx.workgroup.packet.QueueOverview;
import org.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import org.jivesoftware.smackx.workgroup.packet.RoomTransfer;
import org.jivesoftware.smackx.workgroup.packet.SessionID;
import org.jivesoftware.smackx.workgroup.packet.TranscriptProvider;
import org.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import org.jivesoftware.smackx.workgroup.packet.XAgentChatHistory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * Holds the agent's workgroup session state. The listener fields near the end are single
 * instances, so the same objects can be registered on enter and removed again by identity on exit
 * or failure.
 */
class JXMcsServiceManager {
	/**
	 * Assigned once by getInstance. The private constructor prevents any other code from building
	 * a second manager.
	 */
	private static JXMcsServiceManager instance;
	/**
	 * Bound to the main looper, so every listener notification posted below runs on the UI thread
	 * in posting order, whichever XMPP or worker thread produced it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Set by attachConnection. checkConnected throws 1009 while this is null, disconnected or
	 * unauthenticated, so nearly every network call depends on attachConnection having run first.
	 */
	private XMPPConnection connection;
	/**
	 * Non-null from a successful enterWorkGroupInternal until exitWorkGroup or exitOnClosedOrError
	 * nulls it. Queue callbacks return early and isInvisible reports false while it is null.
	 */
	private AgentSession agentSession;
	/**
	 * Fetched lazily once per enter and nulled on exit. After a reset, the next enter therefore
	 * registers agentRosterListener on a freshly fetched roster.
	 */
	private AgentRoster agentRoster;
	/**
	 * Bound to the connection given to attachConnection. Every room object used for a session
	 * comes from here, looked up by a room JID built with buildGroupChatJid.
	 */
	private MultiUserChatManager multiUserChatManager;
	
	private boolean initialized = false;
	//当前企业组
	private JXWorkgroup currentWorkgroup = null;
	//客服排队监听列表
	private List<JXUserQueueListener> userQueueListeners = new CopyOnWriteArrayList<JXUserQueueListener>();
	//已加入的会话列表
	private List<String> joinedSessionIds =  Collections.synchronizedList(new ArrayList<String>());
	//客服列表
	private List<JXMcsAgent> agents = new ArrayList<JXMcsAgent>();
	//会话队列锁对象
	private Object lock = new Object();
	//客服的state,false为在线、true为忙
	private boolean invisible = false;
	
	/**
	 * Package-private and copy-on-write. Main-thread runnables iterate it while add and remove may
	 * run on other threads.
	 */
	List<JXMcsSessionListener> sessionListeners = new CopyOnWriteArrayList<JXMcsSessionListener>();
	
	/**
	 * A single observer, replaced on each set. It receives onMemberChanged from the roster
	 * listener and from getCsMembers.
	 */
	private JXMcsMemberListener memberListener = null;
	/**
	 * Told by authenticated whether re-entering the workgroup after a reconnect worked. When it is
	 * set, a failure also logs the session out.
	 */
	private JXReconnEnterGroupListener reconnEnterGroupListener = null;
	
	static {
		ProviderManager.addExtensionProvider("queue-status", "http://jabber.org/protocol/workgroup", new QueueUpdate.Provider());
		ProviderManager.addExtensionProvider("session", "http://jivesoftware.com/protocol/workgroup", new SessionID.Provider());
		ProviderManager.addExtensionProvider(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE, new QueueOverview.Provider());
		ProviderManager.addExtensionProvider("notify-queue-details", "http://jabber.org/protocol/workgroup", new QueueDetails.Provider());
		ProviderManager.addIQProvider("offer", "http://jabber.org/protocol/workgroup", new OfferRequestProvider());
		ProviderManager.addIQProvider("offer-revoke", "http://jabber.org/protocol/workgroup", new OfferRevokeProvider());
		ProviderManager.addIQProvider("agent-status-request", "http://jabber.org/protocol/workgroup", new AgentStatusRequest.Provider());
		ProviderManager.addExtensionProvider("agent-status", "http://jabber.org/protocol/workgroup", new AgentStatus.Provider());
		ProviderManager.addIQProvider("chat-sessions", "http://jivesoftware.com/protocol/workgroup", new AgentChatHistory.InternalProvider());
		ProviderManager.addIQProvider("macros", "http://jivesoftware.com/protocol/workgroup", new Macros.InternalProvider());
		ProviderManager.addIQProvider("agent-info", "http://jivesoftware.com/protocol/workgroup", new AgentInfo.Provider());
		ProviderManager.addExtensionProvider("workgroup", "http://jabber.org/protocol/workgroup", new WorkgroupInformation.Provider());
		ProviderManager.addIQProvider("transcript", "http://jivesoftware.com/protocol/workgroup", new TranscriptProvider());
		ProviderManager.addExtensionProvider("transfer", "http://jabber.org/protocol/workgroup", new RoomTransfer.Provider());
		ProviderManager.addIQProvider("x-chat-sessions", "http://jivesoftware.com/protocol/workgroup", new XAgentChatHistory.InternalProvider());
		
		ProviderManager.addIQProvider("recall", "http://jabber.org/protocol/workgroup", new RecallIQ.Provider());
		//服务端返回企业组列表
		ProviderManager.addIQProvider("workgroups", "http://jabber.org/protocol/workgroup", new WorkgroupsIQ.Provider());
		//offer扩展
		ProviderManager.addExtensionProvider("offer", "http://jabber.org/protocol/workgroup", new OfferExtension.OfferExtensionProvider());
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private JXMcsServiceManager () {
		
	}
	/**
	 * 激活客服单例对象
	 * @return JXMcsServiceManager singleton instance.
	 */
	public static JXMcsServiceManager getInstance() {
		// Double-checked creation. The outer test skips the lock once the instance exists; the
		// inner test stops two threads that both saw null from each building a manager.
		if (null == instance) {
			synchronized (JXMcsServiceManager.class) {
				if (null == instance) {
					instance = new JXMcsServiceManager();
				}
			}
		}
		return instance;
	}
	/**
	 * 通过http请求从服务器拉取客户消息，按分页机制拉取 <br/>
	 * 
	 * @param visitor: 客户ID
	 * @param date: 会话的创建时间，通过这个参数确定拉取的消息记录位置
	 * @param count: 需要获取的消息数量
	 * @return List<JXMessage>  消息列表
	 * @throws JXException 
	 */
	private List<JXMessage> getMessageHistoryByRest(String visitor, long date, int count) throws JXException {
		// Builds "/rest/<enterprise>/<app>/users/<visitor>/messages/mcs" and appends
		// "?limit=0,<count>", plus "&before=<date>" unless date is -1. For example, count 20 with
		// date 4999 requests "...?limit=0,20&before=4999". The request goes through HttpUtil with
		// no token header, unlike the JXHttpClient calls elsewhere.
		JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "getmsghistory", "get message history by rest, visitor=" + visitor + ",date=" + date);
		List<JXMessage> messages = null;
		try {
			JXEntityFactory.getInstance().getUri();
			// currentWorkgroup is only set by enterWorkGroupInternal. Before that, this throws a
			// NullPointerException, which the catch below turns into the generic history
			// exception.
			String appName = currentWorkgroup.getAppName();
			StringBuilder sb = new StringBuilder();
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/")
			  .append(appName).append("/users/").append(visitor).append("/messages/mcs");
			String path = sb.toString();
			
			StringBuilder url = new StringBuilder();
			url.append(JXConfigManager.getInstance().getRequestUrl(path)).append("?limit=0,").append(count);
			if (date != -1) {
				url.append("&before=").append(date);
			}
			
			String jsonString = HttpUtil.execute(url.toString(), null, null, "GET").getContent();
			
			JSONObject obj = new JSONObject(jsonString);
			
			// The outcome comes from the "code" field in the JSON body, not the HTTP status.
			// Anything other than 200 becomes a JXException carrying the server's "message" when
			// one is present.
			int code = obj.getInt("code");
			if (code == 200) {
				messages = convertRestMessages(visitor, obj);
				JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "getmsghistory", "fetch messages completed.");
			} else {
				String messageError = "";
				try {
					messageError = obj.getString("message");
				} catch (Exception e) {
				}
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getmsghistory", "get message history by rest failed, visitor=" + visitor + ",date=" + date + ",code=" + code + ",reason=" + messageError);
				throw new JXException("get message history occur exception, reason:" + messageError);
			}

		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getmsghistory", "get message history by rest error, visitor=" + visitor + ",date=" + date);
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getmsghistory", e.getMessage(), e);
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "get message history time out.");
			}
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException("get message history occur exception.");
		}
		return messages;
	}
	/**
	 * 从网络消息转换成本地JXMessage对象 <br/>
	 * 
	 * @param visitor: 客户ID
	 * @param jsonObject: JSON对象
	 * @return List<JXMessage>  消息列表
	 */
	private List<JXMessage> convertRestMessages(String visitor, JSONObject jsonObject) {
		List<JXMessage> messages = new ArrayList<JXMessage>();
		
		// Comes back sorted oldest first. A missing or unparsable payload gives an empty list, so
		// the method returns an empty list rather than null.
		List<ChatLog> chatlogs = parseChatLogs(jsonObject);
		if (chatlogs == null || chatlogs.isEmpty()) {
			return messages;
		}
		for (ChatLog log : chatlogs) {
			JXMessage message = null; 

			// An entry whose body MessageJsonUtil cannot turn into a message is dropped without
			// logging.
			message = MessageJsonUtil.getMessageFromRest(log.id, log.body);

			if (message == null) {
				continue;
			}
			// The server timestamp replaces whatever date the parsed message carried, so ordering
			// and the "before" cursor in getMessageHistory both use the server's value.
			message.setDate(log.timestamp);			

			// Direction rule: a sender starting with "<enterprise>#mcs_", or a message carrying
			// the TYPE attribute, counts as sent; robot messages also count as sent; everything
			// else is received. With enterprise "e1", a sender of "e1#mcs_a" gives SEND.
			String enterPrisePrefix = JXConfigManager.getInstance().getEnterpriseId() + "#mcs_";
			
			if (log.from.startsWith(enterPrisePrefix) || message.getAttributes().get(JXMessageAttribute.TYPE.value()) != null) {
				message.setDirect(JXMessage.Direction.SEND);
			} else if (message.fromRobot()) {
				message.setDirect(JXMessage.Direction.SEND);
			} else {
				message.setDirect(JXMessage.Direction.RECEIVE);
			}
			
			// Media types first get their local paths filled in. A download is queued only when no
			// stored message with this id exists for the visitor, so loading the same page again
			// does not fetch the file twice.
			switch (message.getType()) {
			case IMAGE:
			case VOICE: 
			case VIDEO: 
			case VCARD:
			case RICHTEXT:
			case FILE:
				
				//补全localUrl
				JXChatManager.getInstance().fillLocalUrls(message);
				if (!MessageDao.MessageHolder.getInstance().isExists(log.id, visitor)) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "downloadHistory", 
							"download history messageId=" + message.getMessageId());
					
					// Runs on the cached pool, so conversion returns before downloads finish. The
					// message is returned with its filled local URL either way.
					FileReceiveTask task = new FileReceiveTask(JXChatManager.getInstance(), message, null, false, false, true);
					executor.execute(task);
				}
				break;
			default:
				break;
			} 

			if (null != message){
				messages.add(message);
			}
		}
		return messages;
        
	}
	/**
	 * 解析JSON对象里获取消息记录和内容 <br/>
	 * 
	 * @param jsonObject: JSON对象
	 * @return List<ChatLog>  消息记录列表
	 */
	private List<ChatLog> parseChatLogs(JSONObject jsonObject) {
		// A missing "chatLogs" array is logged and yields an empty list. An entry lacking any of
		// id, type, from, to, timestamp or body is logged and skipped while the other entries are
		// kept.
		List<ChatLog> chatlogs = new ArrayList<JXMcsServiceManager.ChatLog>();
		try {
			JSONArray chatlogsArr = jsonObject.getJSONArray("chatLogs");
			if (chatlogsArr != null && chatlogsArr.length() > 0) {
				for (int i = 0; i < chatlogsArr.length(); i++) {
					try {
						JSONObject chatlogJson = chatlogsArr.getJSONObject(i);
						ChatLog log = new ChatLog();
						log.id = chatlogJson.getString("id");
						log.type = chatlogJson.getString("type");
						log.from = chatlogJson.getString("from");
						log.to = chatlogJson.getString("to");
						log.timestamp = chatlogJson.getLong("timestamp");
						log.body = chatlogJson.getString("body");
						
						chatlogs.add(log);
					} catch (Exception e) {	
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "torestmsg", e.getMessage(), e);
				    }
			     }		
		    }
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "torestmsg", e.getMessage(), e);
		}
		 // Uses ChatLog.compareTo, so entries come out oldest first: timestamps 30, 10, 20 become
		 // 10, 20, 30.
		 Collections.sort(chatlogs);
		return chatlogs;
	}
	/**
	 * 向消息缓冲队列添加消息 <br/>
	 * 
	 * @param messages: 消息列表
	 */
	private static void cacheMessages(List<JXMessage> messages) {
		// Only messages whose id JXChatManager does not already hold are cached, so overlapping
		// history pages add each message once.
		for (JXMessage msg : messages) {
			String messageId = msg.getMessageId();
			if (!JXChatManager.getInstance().hasMessage(messageId)) {
				JXChatManager.getInstance().cacheMessage(msg);
			}
		}
	}
	/**
	 * 从 前缀_技能组ID@域名 形式的JID中截取技能组ID
	 */
	static String getSkillsIdFromJid(String from) {
		String skillsId = null;
		skillsId = from.substring(0, from.indexOf("@"));
		int index = skillsId.indexOf("_");
		if (index >= 0) {
			skillsId = skillsId.substring(index + 1, skillsId.length());
		}
		return skillsId;
	}
	/**
	 * 重新进入企业组并加入所有会话 <br/>
	 * 
	 * @param authenticated : 是否为重连后重新进入
	 */
	private void rejoinCustomerServiceSessions(boolean authenticated) {
		// Walks the stored conversations and rejoins the room of each customer-service one under
		// the lock. A conversation without a session id is removed, and a failed join deactivates
		// the conversation, removes it and notifies listeners.
		List<JXConversation> conversations = JXEntityFactory.getInstance().getConversationManager().getConversationList();
		JXLog.d("conversations:" + conversations);
		// This is a snapshot taken before the loop, and the loop walks it: the failure paths remove
		// conversations from the live list, which would shift its indexes.
		List<JXConversation> cloneConversations = new ArrayList<JXConversation>();
		cloneConversations.addAll(conversations);
		if (cloneConversations.isEmpty()) {
			return;
		}

		for (int i = 0; i < cloneConversations.size(); i++) {
			if (cloneConversations.get(i).getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
				// On a first enter (not a reconnect) the preview is reset to an empty text body.
				// On a reconnect the existing preview is kept.
				if (!authenticated) {
					cloneConversations.get(i).setMessageType(JXMessage.Type.TEXT);
					cloneConversations.get(i).setBody("");
				}
				String sessionId = cloneConversations.get(i).getSessionId();
				String key = buildGroupChatJid(sessionId);
				
				synchronized (lock) {
					if (!TextUtils.isEmpty(sessionId)) {
						MultiUserChat newMultiUserChat = null;
						try {
							newMultiUserChat = multiUserChatManager.getMultiUserChat(key);
							// Listeners are attached before joining, so presences that arrive
							// during the join already reach participantListener and
							// userStatusListener.
							newMultiUserChat.addParticipantStatusListener(participantListener);
							newMultiUserChat.addUserStatusListener(userStatusListener);
							// Marked Disconneted until participantListener.joined sees a visitor
							// in the room and switches the conversation to Actived.
							cloneConversations.get(i).setSessionStatus(JXConversation.SessionStatus.Disconneted);
							
							if (!newMultiUserChat.isJoined()) {
								// Joins with the node of the agent's own JID as its room nickname,
								// the same nickname used by every join in this class.
								newMultiUserChat.join(getJidNode(connection.getUser()));
								// Recorded only after a successful join and only once, so
								// authenticated and exitWorkGroup each see the room a single time.
								if (joinedSessionIds != null && !joinedSessionIds.contains(key)) {
									joinedSessionIds.add(key);
								}
							}
						} catch (Exception e) {
							JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "join workgroup, rejoin session exception, sessionId:" + sessionId, e);
							
							if (newMultiUserChat != null) {
								newMultiUserChat.removeParticipantStatusListener(participantListener);
								newMultiUserChat.removeUserStatusListener(userStatusListener);
							}
							if (joinedSessionIds != null && joinedSessionIds.contains(key)) {
								joinedSessionIds.remove(key);
							}
							
							JXConversation conversation = cloneConversations.get(i);
							String sessionID = conversation.getSessionId();
							final String chatKey = conversation.getKey();
							
							JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "join session not_allowed or not_authorized, now remove conversation cache and db.conversation:" + conversation);

							
							int count = JXEntityFactory.getInstance().getConversationDao().updateSessionStatus(conversation.getId(), JXConversation.SessionStatus.Deactived);
							JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "update session status deactived, count:" + count);
							
							JXEntityFactory.getInstance().getConversationManager().removeConversationInternal(conversation.getId(), false, false, false);
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									
									@Override
									public void run() {
										for (JXMcsSessionListener listener : sessionListeners) {
											listener.onSessionStatus(4, sessionID, chatKey);
											listener.onSessionEndED(sessionID, 1820);
										}
									}
								});
								
							}
						}
					} else {
						// A customer-service conversation without a session id has no room to
						// rejoin, so it is removed through the conversation manager.
						JXEntityFactory.getInstance().getConversationManager().removeConversation(cloneConversations.get(i).getId(), false);
						JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "sessionId id is empty, now remove conversation cache and db.");
					}
				}
			}
		}
	}
	
	/**
	 * For "e1#app_user@host" the node is "e1#app_user", the part before the first "_" is "e1#app",
	 * and the piece after "#" is "app". A node without "_", or a prefix without "#", throws.
	 */
	static String getAppNameFromJid(String userBareJid) {
		String temp = null;
		temp = userBareJid.substring(0, userBareJid.indexOf("@"));
		String appName = temp.substring(0, temp.indexOf("_"));
		return appName.split("#")[1];
	}
	
	static String getSessionIdFromJid(String from){
		String sessionId = from.substring(0, from.indexOf("@"));
		return sessionId;
	}
	/**
	 * Applied to the agent's full JID to get the room nickname: "agent1@host/res" gives "agent1".
	 */
	static String getJidNode(String jid) {
		return jid.substring(0, jid.indexOf("@"));
	}
	/**
	 * Produces "/rest/<enterprise>/<app>/crm?userName=<username>" with the username appended as
	 * given. Callers add "&agentJidNode=..." after it.
	 */
	private static String buildCrmUserUri(String username, String appName)  {
		StringBuffer sb = new StringBuffer();
		sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/").append(appName).append("/crm?userName=").append(username);
		return sb.toString();
	}
	/**
	 * 查找客服 <br/>
	 * 
	 * @param username: 客服用户名
	 * @return JXMcsAgent  客服实体
	 */
	private JXMcsAgent findAgentByUsername(String username) {
		// A null username returns null at once. Otherwise the first cached agent with an equal
		// user name wins, scanned under the agents monitor so getCsMembers cannot clear the list
		// mid-scan.
		if (username == null) {
			return null;
		}
		if(null != agents) {
			synchronized (agents) {
				for (int i = 0; i < agents.size(); i++) {
					if(username.equals(agents.get(i).getUserName())) {
						return agents.get(i);
					}
				}				
			}
		}
		return null;
	}
	
	private String buildGroupChatJid(String sessionId) {
		String key = sessionId + "@wkgroup." + connection.getServiceName();
		return key;
	}
	/**
	 * Creates a visitor's CRM record by POSTing the enterprise id. getCustomerInfo calls this when
	 * the server reports the record missing.
	 */
	private boolean createCustomerInfo(String username) throws JXException{

		try {
			checkConnected();
			String uriPath = buildCrmUserUri(username, currentWorkgroup.getAppName());

			StringBuffer sb = new StringBuffer();
			// agentJidNode is "<app from own JID>_<own username>", the same value getCustomerInfo
			// sends, but appended here without URL-encoding.
			sb.append(uriPath)
			.append("&agentJidNode=")
			.append(JIDUtil.getAppNameFromKey(connection.getUser()))
			.append("_")
			.append(JIDUtil.getUsernameFromJid(connection.getUser()));
			
			String url = JXConfigManager.getInstance().getRequestUrl(sb.toString());
			
			JSONObject object =new JSONObject();
			object.put("serviceId",JXConfigManager.getInstance().getEnterpriseId());
			// The body carries only the enterprise id, under "serviceId".
			String body=object.toString();
			
			// The loop ends only by return or throw. A JSON 401 on the first attempt refreshes the
			// token and tries once more, so 401 then 200 succeeds, while 401 twice throws.
			int attempt = 1;
			while (true) {
				// The token is read inside the loop so the retry sends the refreshed token.
				String token = JXEntityFactory.getInstance().getSession().getToken();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", token);
				
				JXResponseEntity entity =JXHttpClient.getInstance().execute(url, headers, body, "POST");

				if (entity.getCode() == 200) {
					String content = entity.getContent();
					JSONObject json = new JSONObject(content);
					int code = json.getInt("code");
					if (200 == code) {
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "createCustomerInfo", "create customer info success");
						return true;
					} else if (code == 401 && attempt <= 1) {
						attempt++;
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "createCustomerInfo", "request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "createCustomerInfo", "code:" + code);
						throw new JXException("create customer info  occur exception.");
					}
				} else {
					// A non-200 HTTP status fails at once with no retry; only the JSON code can
					// trigger the token refresh.
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "createCustomerInfo", "statuscode:" + entity.getCode());
					throw new JXException("create customer info  occur exception.");
				}
			}
		} catch (Exception e) {
			// JXExceptions thrown in the loop pass through unchanged, and socket timeouts map to
			// 1002.
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "create customer Info time out.");
			}
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "createCustomerInfo", "occur exception.", e);
			throw new JXException("create customer occur exception.");
		} 
	}
	/**
	 * 内部实现的方式重新连接关闭或异常，不对外提供  <br/>
	 */
	private synchronized void exitOnClosedOrError() {
		// Teardown used when entering fails and by resetState. Listeners are removed before the
		// session closes, rooms only lose their listeners rather than being left, and
		// currentWorkgroup is kept, so authenticated can still re-enter it.
		JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "exitOnClosedOrError", "exit on closed or error");

		if (agentSession != null) {
			agentSession.removeOfferListener(offerListener);
			agentSession.removeQueueUsersListener(queueUsersListener);
			agentSession.removeInvitationListener(invitationListener);
			try {
				// Both calls share one try, so if setOnline(false) throws, close is skipped. The
				// fields are nulled below either way.
				agentSession.setOnline(false);
				agentSession.close();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, 
						"JXMcsServiceManager", "exitOnClosedOrError", "exception, close agent session exception.");
			}
		}
		if (agentRoster != null) {
			agentRoster.removeListener(agentRosterListener);
		}
		// Nulled so the next enter fetches the roster again and re-adds agentRosterListener.
		agentRoster = null;
		if (joinedSessionIds != null) {
			if (joinedSessionIds != null && multiUserChatManager != null) {
				// Each joined room has its listeners removed, then the list is cleared. Entering
				// again refills the list as rooms are rejoined.
				for (int i = 0; i < joinedSessionIds.size(); i++) {
					MultiUserChat chat = multiUserChatManager.getMultiUserChat(joinedSessionIds.get(i));
					chat.removeListeners();
				}
			}
			joinedSessionIds.clear();			
		}
		if (agents != null) {
			agents.clear();
		}
		agentSession = null;

	}
	 /**
	 * 获取未关闭的会话   <br/>
	 * 
	 * @return List<JXMcsUncloseSession> : 会话列表
	 * @throws JXException
	 */
	private List<JXMcsUncloseSession> loadUncloseSessions() throws JXException { 
		// Runs outside the try, so a 1009 from here reaches the caller before any history request.
		checkConnected();
		if (agentSession == null) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "uncloseSession", "get unclosed conversations, agentSession is null!");
			return null;
		}
		try {
			// Skills id parsed from the agent session's workgroup JID, stored on every
			// conversation loaded here.
			String skillsId = getSkillsIdFromJid(agentSession.getWorkgroupJID());
			String currentAgentJid = XmppStringUtils.parseBareJid(connection.getUser());
			// Asks for up to 100 history entries for the agent's bare JID. A null history or an
			// empty session collection ends with null rather than an empty list.
			XAgentChatHistory history = agentSession.getXagentHistory(currentAgentJid,  100, null);
			if (history == null) {
				return null;
			}
			//现有会话集合
			Collection<AgentChatSession> agentChatSessions = history.getAgentChatSessions();
			if (agentChatSessions == null || agentChatSessions.isEmpty()) {
				return null;
			}
			List<JXMcsUncloseSession> uncloseSessions = new ArrayList<JXMcsUncloseSession>();
			// Counts room joins that got no server response. Once two have timed out, the next
			// entry aborts the whole load with 1002: with entries A, B and C where A and B time
			// out, C is never tried.
			int noResponseCount = 0;
			for (AgentChatSession agentChatSession : agentChatSessions) {
				if (noResponseCount >= 2) {
					throw new JXException(1002, "get unclose session no response from server, noResponseCount:" + noResponseCount);
				}
			    MultiUserChat newMultiUserChat = null;
			    // Holds the room JID built from the session id; this is also the value stored in
			    // joinedSessionIds.
			    String sessionId = buildGroupChatJid(agentChatSession.sessionID);
			    	try {
			    		String userBareJid = XmppStringUtils.parseBareJid(agentChatSession.visitorsName);
			    		String userNameFromJid = JIDUtil.getKeyFromJid(userBareJid);
						newMultiUserChat = multiUserChatManager.getMultiUserChat(sessionId);
						// Conversation fields are written under the lock, so offer and presence
						// callbacks cannot interleave with these writes.
						synchronized (lock) {
							JXConversation currentConversation = JXChatManager.getConversation(userNameFromJid, JXMessage.ChatType.CUSTOMER_SERVICE);
							// A room not yet joined gets the full setup: listeners, join, all
							// fields, Disconneted status and a save. An already joined room only
							// refreshes session id, sequence and location fields, without saving.
							if (!newMultiUserChat.isJoined()) {
								newMultiUserChat.addParticipantStatusListener(participantListener);
								newMultiUserChat.addUserStatusListener(userStatusListener);
								currentConversation.setSequence(agentChatSession.getSequence());
								newMultiUserChat.join(getJidNode(connection.getUser()));
								if (joinedSessionIds != null && !joinedSessionIds.contains(sessionId)) {
									joinedSessionIds.add(sessionId);
								}
								
								currentConversation.setSessionId(agentChatSession.getSessionID());
								
								currentConversation.setIp(agentChatSession.getIp());
								currentConversation.setIpLocator(agentChatSession.getIpLocator());
								//无名字显示用地区名代替
								if (TextUtils.isEmpty(currentConversation.getNickname())) {
									currentConversation.setNickname(agentChatSession.getIpLocator());
								}
								currentConversation.setChannel(agentChatSession.getResource());
								// A negative stored date is normalized to 0; positive dates are
								// kept.
								if(currentConversation.getDate() <= 0) {
									currentConversation.setDate(0);
								}
								currentConversation.setSkillsId(skillsId);
								currentConversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
								JXEntityFactory.getInstance().getConversationManager().saveConversation(currentConversation);
							} else {
								currentConversation.setSessionId(agentChatSession.getSessionID());
								currentConversation.setSequence(agentChatSession.getSequence());
								
								currentConversation.setIp(agentChatSession.getIp());
								currentConversation.setIpLocator(agentChatSession.getIpLocator());
								//无名字显示用地区名代替
								if (TextUtils.isEmpty(currentConversation.getNickname())) {
									currentConversation.setNickname(agentChatSession.getIpLocator());
								}
							}
							JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "uncloseSession", "sessionId:" + agentChatSession.getSessionID() + ", sequence:" + agentChatSession.getSequence() + ", isEvaluate:" + agentChatSession.isEvaluate());
							// The evaluated flag is updated in both branches.
							currentConversation.setEvaluated(agentChatSession.isEvaluate());
						}
						String serviceName = connection.getServiceName();
						
						JXMcsUncloseSession uncloseSession = new JXMcsUncloseSession();
						uncloseSession.setUserID(agentChatSession.visitorsName);
						uncloseSession.setCustomerName(userNameFromJid);
						uncloseSession.setServiceName(serviceName);
						uncloseSession.setDuration(agentChatSession.duration);
						// startDate must be present. A missing one throws here, and the entry is
						// skipped by the catch below just like a failed join.
						uncloseSession.setStartDate(agentChatSession.startDate.getTime());
						uncloseSession.setQuestion(agentChatSession.question);
						uncloseSession.setSessionID(agentChatSession.sessionID);
						uncloseSession.setIp(agentChatSession.getIp());
						uncloseSession.setIpLocator(agentChatSession.getIpLocator());
						uncloseSession.setSequence(agentChatSession.getSequence());
						uncloseSession.setResource(agentChatSession.getResource());
						uncloseSession.setEvaluated(agentChatSession.isEvaluate());
						
						uncloseSessions.add(uncloseSession);
						// Marked as started only after the entry was built, so failed entries are
						// never registered with JXChatManager.
						JXChatManager.getInstance().markSessionStart(agentChatSession.sessionID, JIDUtil.getPrefixUsernameFromJid(userBareJid));
				   } catch (Exception e) {
						// A per-entry failure undoes the listeners and the room entry, then
						// continues with the next session. Only NoResponseException raises the
						// abort counter.
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "uncloseSession", "get unclose converstaion, join session exception,sessionID:" + agentChatSession.sessionID, e);
						if (e instanceof SmackException.NoResponseException) {
							noResponseCount++;
						}
						if (newMultiUserChat != null) {
							newMultiUserChat.removeParticipantStatusListener(participantListener);
							newMultiUserChat.removeUserStatusListener(userStatusListener);
						}
						if (joinedSessionIds !=null && joinedSessionIds.contains(sessionId)) {
							joinedSessionIds.remove(sessionId);
						}
				    }
			  }
			return uncloseSessions;
		} catch (Exception e) {
			// Outer mapping: a JXException passes through, a top-level NoResponseException becomes
			// 1002, and not_authorized becomes 1829. Other XMPP errors fall through to the null
			// return, and anything else becomes the generic exception.
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "uncloseSession", "get unclosed conversations exception =>", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SmackException.NoResponseException) {
				throw new JXException(1002, "get AgentChatHistory no response from server.");
			} else if (e instanceof XMPPException.XMPPErrorException) {
				XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
				if (error != null && error.getCondition() == XMPPError.Condition.not_authorized) {
					throw new JXException(1829, "enter workgroup not auth .");
				}
			} else {
				throw new JXException("an error occurs while retrieving the AgentChatHistory.");
			}
		} 
		return null;
	}
	private void checkConnected() throws JXException {
		// A null, disconnected or unauthenticated connection all give the same code, 1009, and the
		// same message.
		if (connection == null) {
			throw new JXException(1009, " connection is null .");
		}
		if (!connection.isConnected() || !connection.isAuthenticated()) {
			throw new JXException(1009, " connection is null .");
		}
	}
	/**
	 * 获取客服的会话记录，按分页机制拉取 <br/>
	 * 
	 * @param n: 开始数
	 * @param m: 需要获取数量
	 * @return List<JXMcsSession> 客服会话列表
	 * @throws JXException
	 */
	public final List<JXMcsSession> getVisitorSessions(int n, int m) throws JXException {
		// Pages the agent's visitors with GET
		// "/rest/<enterprise>/<app>/workgroups/<skills>/agents/<encoded
		// username>/visitors?limit=<n>,<m>&workgroupName=<skills from session JID>". For example,
		// n=0 and m=20 sends "limit=0,20". Both agentSession and currentWorkgroup are read, so a
		// workgroup must have been entered.
		try {
			checkConnected();
			String workgroupJID = agentSession.getWorkgroupJID();
			String skillsId = getSkillsIdFromJid(workgroupJID);
			String appName = currentWorkgroup.getAppName();
			StringBuffer sb = new StringBuffer();
			String csUserName = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/").append(appName).append("/workgroups/").append(currentWorkgroup.getSkillsId())
			.append("/agents/").append(URLEncoder.encode(csUserName, "utf-8")).append("/visitors");
			String uri = sb.toString();
			String url = JXConfigManager.getInstance().getRequestUrl(uri);
			
			StringBuilder urlSb = new StringBuilder();
			urlSb.append(url).append("?limit=").append(n).append(",").append(m).append("&workgroupName=").append(skillsId);
			
			// At most two attempts. An HTTP 401 on the first refreshes the token and loops; any
			// other non-200 status throws, and a JSON code other than 200 throws 1003.
			int count = 1;
			boolean successFlag = false;
			List<JXMcsSession> ccVisitorConversations = new ArrayList<JXMcsSession>();
			while (count <= 2 && !successFlag) {
				String token = JXEntityFactory.getInstance().getSession().getToken();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", token);
				JXResponseEntity httpResponse = JXHttpClient.getInstance().execute(urlSb.toString(), headers, null, "GET");
				
				int statusCode = httpResponse.getCode();
				if (statusCode == 200) {
					String jsonString = httpResponse.getContent();
					JSONObject jsonObject = new JSONObject(jsonString);
					int jsonCode = jsonObject.getInt("code");
					if (jsonCode == 200) {

						// A response without "users" is not an error: the call returns an empty
						// list.
						JSONArray sessionsArray = null;
						try {
							sessionsArray = jsonObject.getJSONArray("users");
						} catch (Exception e) {
							JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "visitorHistory", "sessions is null");
						}
						
						if (sessionsArray != null) {
							for (int i = 0; i < sessionsArray.length(); i++) {
								JXVisitorConversation visitorConversation = new JXVisitorConversation();
								JSONObject sessionJson = sessionsArray.getJSONObject(i);
								String visitorJid = sessionJson.getString("visitor");
								String userBareJid = XmppStringUtils.parseBareJid(visitorJid);
								
								visitorConversation.setVisitor(JIDUtil.getUsernameFromJid(visitorJid));
								// The visitor JID must contain "#" and "_" for getAppNameFromJid,
								// otherwise the whole call fails.
								visitorConversation.setAppName(getAppNameFromJid(userBareJid));
								visitorConversation.setAgent(sessionJson.getString("agent"));
								visitorConversation.setAgentName(sessionJson.getString("agentName"));
								visitorConversation.setWorkgroupName(sessionJson.getString("workgroupName"));
								visitorConversation.setWorkgroupDisplayName(sessionJson.getString("workgroupDisplayName"));
								visitorConversation.setServiceCount(sessionJson.getInt("serviceCount"));
								// Optional fields default to "" or 0 when absent. Missing required
								// fields such as visitor, agent or serviceCount throw and fail the
								// whole call.
								String ip = "";
								try {
									ip = sessionJson.getString("ip");
								} catch (Exception e) {

								}
								
								String ipLocator = "";
								try {
									ipLocator = sessionJson.getString("ipLocator");
								} catch (Exception e) {

								}
								
								String sequence = "";
								try {
									sequence = sessionJson.getString("sequence");
								} catch (Exception e) {

								}
								
								String resource = "";
								try {
									resource = sessionJson.getString("resource");
								} catch (Exception e) {

								}
								
								String channelNo = "";
								try {
									channelNo = sessionJson.getString("channelNo");
								} catch (Exception e) {

								}
								
								String channelName = "";
								try {
									channelName = sessionJson.getString("channelName");
								} catch (Exception e) {

								}
								
								int channelType = 0;
								try {
									channelType = sessionJson.getInt("channelType");
								} catch (Exception e) {

								}
								visitorConversation.setIp(ip);
								visitorConversation.setIpLocator(ipLocator);
								visitorConversation.setSequence(sequence);
								visitorConversation.setResource(resource);
								visitorConversation.setChannelNo(channelNo);
								visitorConversation.setChannelName(channelName);
								visitorConversation.setChannelType(channelType);
								
								JXMcsSession session = new JXMcsSession();
								session.setVisitorConversation(visitorConversation);
								
								ccVisitorConversations.add(session);
							}
						}
						successFlag = true;
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "visitorHistory", "rest json code:" + jsonCode);
						throw new JXException(1003, "sdk internal error.");
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "visitorHistory", "http response status code:" + statusCode);
					if (statusCode == 401 && count <= 1) {
						count++;
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "visitorHistory", "request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
					} else {
						throw new JXException();
					}
				}
			}
			return ccVisitorConversations;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "visitorHistory", "get visitor conversation exceptions, n:" + n + ", m:" + m, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException("get visitor conversation exceptions");
		} 
	}
	/**
	* 获取知识库信息  <br/>
	*
	* @param question 问题
	* @param pageNo 页数
	* @param pageSize 长度
	* @return List<JXKnowledge> 知识库列表
	* @throws JXException
	*/
	public final List<JXKnowledge> searchKnowledge(String question, int pageNo, int pageSize ) throws JXException {
		// Posts a JSON query to "/rest/<app key>/robot/questions/list" and maps each entry's
		// "Question" and "Answer" into a JXKnowledge, keeping server order.
		try {
			checkConnected();
			JXEntityFactory.getInstance().getUri();
			StringBuilder sb = new StringBuilder();
			sb.append("/rest/").append(JXConfigManager.getInstance().getUrlOfAppKey())
			.append("/robot/questions/list");
			String path = sb.toString();
			
			String url = JXConfigManager.getInstance().getRequestUrl(path);
			int attempt = 1;
			boolean success = false;
			List<JXKnowledge> knowledges = new ArrayList<JXKnowledge>();
			while (attempt <= 2 && !success) {
				String token = JXEntityFactory.getInstance().getSession().getToken();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", token);
				//设置请求格式
				headers.put("Content-Type", "application/json");
				
				// The body is rebuilt on each attempt with the organization id, the page values
				// passed in, and fixed orderType and queryType values.
				JSONObject object =new JSONObject();
				object.put("orgName", JXConfigManager.getInstance().getEnterpriseId());
				object.put("orderType", 6);
				object.put("question", question);
				object.put("queryType", 1);
				object.put("pageSize", pageSize);  //显示多少条
				object.put("pageNo", pageNo);      //显示第几页
				String groupId = null;
				
				if (!TextUtils.isEmpty(groupId)) {
					object.put("isLeaf", 1);
					object.put("groupId", groupId);
				}
				String body=object.toString();
				JXResponseEntity entity =JXHttpClient.getInstance().execute(url, headers, body, "POST");

				// A 500, either as HTTP status or as JSON code, gives 1005. A JSON 401 on the
				// first attempt refreshes the token and retries; an HTTP 401 throws without a
				// retry.
				if (entity.getCode() == 200) {
					String content = entity.getContent();
					JSONObject json = new JSONObject(content);
					int code = json.getInt("code");
					if (200 == code) {
						JSONArray questionList = json.getJSONArray("questionList");
						
						for (int i = 0; i < questionList.length(); i++) {
							JSONObject object2 = questionList.getJSONObject(i);
							String question2 = object2.getString("Question");
							String answer = object2.getString("Answer");
							knowledges.add(new JXKnowledge(question2, answer));
						}
						success = true;
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "searchKnowledgeLib", "code:" + code);
						if (code == 500) {
							throw new JXException(1005, "searchKnowledgeLib server occur internal error.");
						}
						if (code == 401 && attempt <= 1) {
							attempt++;
							JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "searchKnowledgeLib", "request rest interface 401, now refresh token...");
							TokenManager.getInstance().refreshToken();
						} else {
							throw new JXException("searchKnowledgeLib occur exception.");
						}
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "searchKnowledgeLib", "statuscode:" + entity.getCode());
					if (entity.getCode() == 500) {
						throw new JXException(1005, "searchKnowledgeLib server occur internal error.");
					}
					throw new JXException("searchKnowledgeLib occur exception.");
				}
			}
			return knowledges;
		} catch (Exception e) {
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "search time out.");
			}
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "searchKnowledgeLib", "occur exception.", e);
			throw new JXException("searchKnowledgeLib occur exception.");
		}
	}
	
	/**
	 * 获取知识库第一页的前5条信息  <br/>
	 *
	 * @param question 问题
	 * @return List<JXKnowledge> 知识库列表
	 * @throws JXException
	 */
	final List<JXKnowledge> quickSearchKnowledge(String question) throws JXException {
		// First page, five entries.
		return searchKnowledge(question, 1, 5);
	}
	
	/**
	  * 获取消息历史记录，按分页机制拉取 <br/>
	  * 
	  * @param visitorId : 获取消息记录的用户ID
	  * @param sessionId: 对话的session ID, 如果传了null表示重新加入会话，则清除本地的消息缓冲列表
	  * @param count: 需要获取的消息数量
	  * @return List<JXMessage> : 消息列表
	  * @throws JXException 
	  */
	 public final List<JXMessage> getMessageHistory(final String visitorId, final String sessionId, int count) throws JXException  {
				// Pages older history for one visitor. The cursor is one less than the first local
				// message's date, the fetched page is merged in front of the local list, and only
				// the newly fetched messages are returned.
				checkConnected();
				String uname = visitorId;
				List<JXMessage> allMessageList = new ArrayList<JXMessage>();
				try {
					// allMessageList is still empty at this point, so needCount equals count.
					int	needCount = count - allMessageList.size();
					
					long date = -1;
					// Conversation key "<app>_<visitorId>", the same form receiveSession and
					// saveCustomerInfo use; it requires an entered workgroup.
					String conversationKey = JXMcsServiceManager.this.currentWorkgroup.getAppName() + "_" + uname;
					
					JXConversation conversation = JXChatManager.getConversation(conversationKey, JXMessage.ChatType.CUSTOMER_SERVICE);
					
					// A null session id means a fresh join: the local list is cleared, so date
					// stays -1 and the request starts from the newest messages.
					if (sessionId == null) {
						conversation.getMessageList().clear();
					}
					
					//从本地最早一条消息之前开始拉取
					if (!conversation.getMessageList().isEmpty()) {
						// A first local message dated 5000 gives before=4999, so the page holds
						// only earlier messages.
						date = ((JXMessage) conversation.getMessageList().get(0)).getDate() - 1;
					}
					
					List<JXMessage> httpMessages = getMessageHistoryByRest(visitorId, date, needCount);
					if (httpMessages != null) {
						if (!httpMessages.isEmpty()) {
							// Drops fetched messages already present locally (by equals), places
							// the fetched page before the local ones, and stores the merged list.
							// Only the new messages are returned and cached.
							httpMessages.removeAll(conversation.getMessageList());
							allMessageList.addAll(httpMessages);
							httpMessages.addAll(conversation.getMessageList());
							conversation.setMessageList(httpMessages);
							conversation.setMessageCount(httpMessages.size());
							
							// The last entry of the merged list sets the preview type and, for
							// text, the body. The conversation date changes only on a fresh join.
							JXMessage lastMessage = httpMessages.get(httpMessages.size() - 1);
							if (lastMessage instanceof TextMessage) {
								conversation.setBody(((TextMessage) lastMessage).getContent());
							}
							conversation.setMessageType(lastMessage.getType());
							if (sessionId == null) {
								conversation.setDate(lastMessage.getDate());
							}
							
						} else {
							// An empty page resets the preview to an empty text body.
							conversation.setMessageType(JXMessage.Type.TEXT);
							conversation.setBody("");
						}
						cacheMessages(allMessageList);
					}
				} catch (Exception e) {
					if (e instanceof JXException) {
						throw (JXException) e;
					}
					JXLog.e(JXLog.Module.message, "JXMcsServiceManager", "getmsghistory", "get message history occur exception.", e);
					throw new JXException("get message history occur exception.");
				}
				return allMessageList;
	}
	public final void setMaxRecv(int count) throws JXException {
		try {
			// Accepts 0 through 50 inclusive: -1 gives 1802 and 51 gives 1801. The current
			// presence mode is kept (available when none is set) and only the chat limit changes.
			// With no agent session the call does nothing.
			if (count < 0) {
				throw new JXException(1802, "invalid access count!");
			} else if (count > 50) {
				throw new JXException(1801, "the max access count over 50!");
			}
			checkConnected();
			if (agentSession != null) {
				try {
					if (agentSession.getPresenceMode() == null) {
						agentSession.setStatus(Presence.Mode.available, count);
					} else {
						agentSession.setStatus(agentSession.getPresenceMode(), count);
					}
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setMaxRecv", "max:" + count + ", exception.", e);
					throw new JXException("agent setMaxAccess exception," + e.getMessage());
				}
			}
		} catch (Exception e) {
			if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SmackException.NoResponseException) {
				throw new JXException(1002, "set max recv :" + count + ", server no response.");
			}
			throw new JXException("agent setMaxAccess exception," + e.getMessage());
		}
	}
	/**
	 * 客服接受会话 <br/>
	 *
	 * @param session :待接受的客服会话
	 * @throws JXException
	 */	
	public final void receiveSession(JXMcsSession session) throws JXException {
		String sessionId = null;
		String sessionUserName = null;
		// Accepts a queued visitor's session. The conversation keyed "<app>_<username>" gets
		// session, channel and location fields and Disconneted status, then an accept packet goes
		// to the workgroup JID and the reply is awaited.
		try {
			checkConnected();
			JXMcsUser mcsUser = session.getMcsUser();
			sessionUserName = mcsUser.getAppName() + "_" + mcsUser.getUsername();
			sessionId = mcsUser.getSessionID();
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "receiveSession", "receive session :" + mcsUser);
			Offer.AcceptPacket acceptPacket = new Offer.AcceptPacket(agentSession.getWorkgroupJID(), sessionId);
			String skillsId = getSkillsIdFromJid(agentSession.getWorkgroupJID());
			JXConversation conversation = JXChatManager.getConversation(sessionUserName, JXMessage.ChatType.CUSTOMER_SERVICE);
			String ip = mcsUser.getIp();
			String ipLocator = mcsUser.getIpLocator();
			String sequence = mcsUser.getSequence();
			
			conversation.setIp(ip);
			conversation.setIpLocator(ipLocator);
			conversation.setSequence(sequence);
			conversation.setChannel(mcsUser.getResource());
			conversation.setSkillsId(skillsId);
			conversation.setSessionId(sessionId);
			conversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
			// nextResultOrThrow waits for the server's reply. A missing reply becomes 1002 and an
			// error reply becomes the generic exception; the conversation fields set above stay
			// set in either case.
			connection.createPacketCollectorAndSend(acceptPacket).nextResultOrThrow();
		}catch (SmackException.NotConnectedException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "receiveSession", e.getMessage(), e);
			throw new JXException(1009, "current device not connect server.");
		} catch (SmackException.NoResponseException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "receiveSession", "server no reponse.");
			throw new JXException(1002, "current device not connect server.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "receiveSession", 
					"receive session exception, sessionId:" + sessionId + ", username:" + sessionUserName, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException("receive session exception.");
			}
		} 
	}
	
	public final void enterWorkGroup(JXWorkgroup workgroup) throws JXException {
		// Public path for a first enter, so stored conversations are loaded before rooms are
		// rejoined.
		enterWorkGroupInternal(workgroup, false);
	}
	
	private synchronized void enterWorkGroupInternal(JXWorkgroup workgroup, final boolean authenticated) throws JXException {
		// Synchronized on the instance, like exitWorkGroup, exitOnClosedOrError and
		// recallVisitorInternal, so enter, exit and recall never overlap. authenticated is true
		// only when called from the reconnect listener.
		JXLog.d("enterWorkGroup workgroup=" + workgroup);
		try {
			checkConnected();
			
			if (workgroup == null) {
				JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "enter workgroup error! skillsId is empty!");
				throw new JXException(1803, "the skillsId is empty !");
			}
			//如果已经打开未关闭，则无需再次构造AgentSession
			if (agentSession != null && agentSession.isOnline()) {
				JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "agentSession not null and online");
				try {
					// When the session is already online, only the online flag is reasserted and
					// invisible is cleared; the workgroup argument is not applied. If setOnline
					// fails here, the call ends after logging, without an error.
					agentSession.setOnline(true);
					invisible = false;
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "set online failed.", e);
					return;
				}
			} else {
				try {
					// currentWorkgroup changes only once the AgentSession constructor succeeds.
					// Failures below call exitOnClosedOrError, which clears the session but leaves
					// currentWorkgroup as it was just set.
					agentSession = new AgentSession(buildWorkgroupJid(workgroup), connection);
					currentWorkgroup = workgroup;
					agentSession.addOfferListener(offerListener);
					agentSession.addQueueUsersListener(queueUsersListener);
					agentSession.addInvitationListener(invitationListener);
					agentSession.setOnline(true);
					invisible = false;
				} catch (IllegalStateException e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", " occur state error", e);
					exitOnClosedOrError();
					throw new JXException("enterWorkGroup exception.");
				} catch (XMPPException.XMPPErrorException e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "occur error exception.", e);
					exitOnClosedOrError();
					XMPPError error = e.getXMPPError();
					// forbidden maps to 1813, a missing reply to 1002, and other failures to
					// generic exceptions.
					if (error != null && error.getCondition() == XMPPError.Condition.forbidden) {
						throw new JXException(1813, "enterWorkGroup exception.");
					}
					throw new JXException("enterWorkGroup exception.");
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "occur other error.", e);
					exitOnClosedOrError();
					if (e instanceof SmackException.NoResponseException) {
						throw new JXException(1002, "enter workgroup timeout, server no response.");
					} else {
						throw new JXException("setCustomerServiceStatus exception.", e);
					}
				}
			}
			
			try {
				// Roster failures are only logged. Member lists and display names stay
				// unavailable, but entering continues.
				if (agentRoster == null) {
					agentRoster = agentSession.getAgentRoster();
					agentRoster.addListener(agentRosterListener);
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "get cs roster and add listener failed.", e);
			}
			
			try {
				// A nickname lookup failing with item_not_found aborts with 1830. Other XMPP
				// errors are ignored, and non-XMPP failures abort with a generic exception.
				agentNickname = agentSession.getAgent().getName();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "get cs nickname failed.", e);
				if (e instanceof XMPPException.XMPPErrorException) {
					XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
					if (error != null && error.getCondition() == XMPPError.Condition.item_not_found) {
						throw new JXException(1830, "enter workgroup not auth .");
					}
				} else {
					throw new JXException("get cs nickname failed");
				}
			}
			
			//重连后不需要再load退出前的会话
			if (!authenticated) {
				// Stored conversations are loaded only on a first enter; a reconnect keeps the
				// in-memory list.
				JXEntityFactory.getInstance().getConversationManager().loadConversations();
			}
			
			// Stored rooms are rejoined before unclosed sessions load, so rooms rejoined here take
			// the already-joined branch in loadUncloseSessions and only have their fields
			// refreshed.
			rejoinCustomerServiceSessions(authenticated);
			
			try {
				// The returned list is discarded; only its exceptions (1002, 1829 and the generic
				// ones) abort the enter.
				loadUncloseSessions();
			} catch (JXException e) {
				throw e;
			}
			
		} catch (Exception e) {			
			// JXExceptions from every step pass through with their codes, which authenticated
			// inspects to decide on a retry.
			if(e instanceof JXException) {
				throw (JXException)e;
			}
			
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "enterWorkGroup", "occur exception, skillsId:" + workgroup, e); 
			throw new JXException("enterWorkGroup occur exception, skillsId:" + workgroup);
		}	
	}
	/**
	 * 获取客服的队列长度  <br/>
	 * 
	 * @return List<JXMcsSession>: 等待会话列表
	 */
	public final List<JXMcsSession> getQueueSessions() {
		// Copies the queue under its monitor so a concurrent queue callback cannot change it
		// mid-copy, then wraps each user in a session. The result is empty until a queue update
		// has arrived.
		List<JXMcsUser> alist = new ArrayList<JXMcsUser>();
		synchronized (queueUsers) {
			alist.addAll(queueUsers);
		}
		
		List<JXMcsSession> allSessions = new ArrayList<JXMcsSession>();
		for (JXMcsUser jxMcsUser : alist) {
			JXMcsSession session = new JXMcsSession();
			session.setMcsUser(jxMcsUser);
			allSessions.add(session);
		}
		
		return allSessions;
	}
	
	private String buildWorkgroupJid(JXWorkgroup workgroup) {
		StringBuilder sb = new StringBuilder();
		sb.append(JXConfigManager.getInstance().getEnterpriseId()).append("#").append(workgroup.getAppName())
		   .append("_").append(workgroup.getSkillsId())
		   .append("@").append("workgroup.").append(connection.getServiceName());
		return sb.toString();
	}
	/**
	 * 设置观察者状态监听  <br/>
	 * 
	 * @param listener :观察者
	 */
	public final void setMemberListener(JXMcsMemberListener listener) {
		// Replaces any earlier observer; passing null turns member notifications off.
		memberListener = listener;
		
	}
	/**
	 * 添加会话状态监听  <br/>
	 * 
	 * @param listener :观察者
	 */
	public final void addSessionListener(JXMcsSessionListener listener) {
		// No duplicate check, unlike addUserQueueListener: a listener added twice receives every
		// notification twice.
		if(listener != null) {
			sessionListeners.add(listener);
		}
		
	}
	/**
	 * 设置重连监听  <br/>
	 * 
	 * @param listener :观察者
	 */
	public final void setReconnEnterGroupListener(JXReconnEnterGroupListener listener) {
		// A single observer. authenticated logs the session out on failure only when one is set.
		reconnEnterGroupListener = listener;
	
	}
	/**
	 * 设置客服的队列状态监听  <br/>
	 * 
	 * @param listener :观察者
	 */
	public final void addUserQueueListener(JXUserQueueListener listener) {
		if (listener != null && !userQueueListeners.contains(listener)) {
			userQueueListeners.add(listener);
		}
	}
	/**
	 * 客服转移会话给成员 <br/>
	 * 
	 * @param sessionId:会话id
	 * @param member:客服
	 * @param reason:转移原因
	 */
	public final void transferToMember(String sessionId, JXMcsAgent member, String reason) throws JXException {
		// Preconditions, in order: connected, non-empty session id, non-null member whose status
		// is 1, and an agent session. A failure before the send throws without contacting the
		// server.
		checkConnected();
		if (TextUtils.isEmpty(sessionId)) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "session is empty.");
			throw new JXException("session is empty.");
		}
		if (member == null) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "member is null.");
			throw new JXException("member is null.");
		}
		if (member.getStatus() != 1) {
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "member maybe offline.");
			throw new JXException(1808, "transferSession failed, session :" + sessionId);
		}
		
		
		if(null != agents) {
			for (int i= 0; i < agents.size(); i++) {
				if(agents.get(i).equals(member)) {
					if (member.getStatus() != 1) {
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "member maybe offline.");
						throw new JXException(1808, "transferSession failed, session :" + sessionId);
					}
					break;
				}
			}			
		}
		if (agentSession == null) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "transfer to member but customer service session is null.");
			throw new JXException("transferSession failed, session :" + sessionId);
		}
		// The member JID is derived from the user name by JIDUtil. Error messages that carry a
		// transfer extension are handled separately by transferErrorListener.
		String memberJid = JIDUtil.getAgentJidFromUsername(member.getUserName());
		try {
			
			// Errors raised by the send itself map to 1002 (no response), 1009 (not connected) or
			// generic exceptions.
			agentSession.sendRoomTransfer(RoomTransfer.Type.user, memberJid, sessionId, reason);
		} catch (SmackException.NoResponseException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "transfer to member server no response.");
			throw new JXException(1002, "timeout, session :" + sessionId);
		} catch (SmackException.NotConnectedException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", "transfer to member not connected server.");
			throw new JXException(1009, "not connected server, session :" + sessionId);
		} catch (XMPPException.XMPPErrorException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", " transfer to member occur errorException.", e);
			throw new JXException("failed, maybe agent or group not exist, session :" + sessionId);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferMember", " transfer to member occur exception.", e);
			throw new JXException("transferSession failed, session :" + sessionId);
		}
		
	}
	/**
	 * 客服转移会话给组 <br/>
	 * 
	 * @param sessionId:会话id
	 * @param workgroup:企业组
	 * @param reason:转移原因
	 */
	public final void transferToGroup(String sessionId, JXWorkgroup workgroup, String reason) throws JXException {
		checkConnected();
		if (TextUtils.isEmpty(sessionId)) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "session is empty.");
			throw new JXException("session is empty.");
		}
		if (workgroup == null) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "workgroup is null.");
			throw new JXException("workgroup is null.");
		}
		// Only groups of the current app other than the current group are accepted, compared with
		// JXWorkgroup.equals.
		if (workgroup.equals(currentWorkgroup)) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "workgroup is current workgrouop, reject this request.");
			throw new JXException("workgroup is current workgrouop, reject this request.");
		}
		
		// When no workgroup has been entered, the app check is skipped, but the agentSession check
		// below still rejects the call.
		if (currentWorkgroup != null && !workgroup.getAppName().equals(currentWorkgroup.getAppName())) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "transfer workgroup not belong this app,can't transfer, transfer group appName:" + workgroup.getAppName() + ", currentAppName:" + currentWorkgroup.getAppName());
			throw new JXException("workgroup:" + workgroup.getDisplayName() + " is not belong this app.");
		}
		
		if (agentSession == null) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "transfer to workgroup but customer service session is null.");
			throw new JXException("transferSession failed, session :" + sessionId);
		}
		String workgroupJID = buildWorkgroupJid(workgroup);
		try {
			agentSession.sendRoomTransfer(RoomTransfer.Type.workgroup, workgroupJID, sessionId, reason);
		} catch (SmackException.NoResponseException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "server no response.");
			throw new JXException(1002, "timeout, session :" + sessionId);
		} catch (SmackException.NotConnectedException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "not connected server.");
			throw new JXException(1009, "not connected server, session :" + sessionId);
		} catch (XMPPException.XMPPErrorException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", "session :" + sessionId + ",workGroupJID:" + workgroupJID, e);
			throw new JXException("failed, maybe agent or group not exist, session :" + sessionId);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroup", " occur exception.", e);
			throw new JXException("transferSession failed, session :" + sessionId);
		}
	}
	/**
	 * 设置会话的标签  <br/>
	 * 
	 * @param sessionId:会话id
	 * @param tag:标签
	 */
	public final boolean setSessionTag(String sessionId, JXMcsTag tag) {
		// Never throws: invalid input or any failure returns false. Input is rejected without a
		// request when the tag is null, the session id is null or blank, or the remark exceeds 100
		// characters (100 is accepted, 101 refused).
		boolean isSuccess = false;
		if(tag == null) {
			
		} else if(sessionId == null) {
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "sessionID null.");
		} else if(TextUtils.isEmpty(sessionId.trim())) {
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "sessionID trim empty.");
		} else if(!TextUtils.isEmpty(tag.getRemark()) && tag.getRemark().length() > 100) {
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "remark length over limit.");
		} else {
			try {
				checkConnected();
				int tagId = tag.getTagId();
				JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "set conversation tag , sessionId:" + sessionId + ", tagId:" + tagId);
				StringBuffer sb = new StringBuffer();
				// PUT to "/rest/<enterprise>/sessions/<sessionId>" with tagId and remarks (an
				// empty string when there is no remark), with no retry on 401.
				sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/sessions/").append(sessionId);
				String path = sb.toString();
				String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
				String token = JXEntityFactory.getInstance().getSession().getToken();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", token);
				//设置请求格式
				headers.put("Content-Type", "application/json");
				
				JSONObject object =new JSONObject();
				object.put("tagId",tagId);
				object.put("remarks", TextUtils.isEmpty(tag.getRemark()) ? "" : tag.getRemark());
				String body=object.toString();
				JXResponseEntity entity = JXHttpClient.getInstance().execute(requestUrl, headers, body, "PUT");
				if (entity.getCode() == 200) {
					String content = entity.getContent();					
					JSONObject json = new JSONObject(content);
					int code = json.getInt("code");
					if (200 == code) {
						JSONObject receiptObj = json.getJSONObject("receipt");
						if (receiptObj != null) {
							// Success is the boolean stored under the session id inside "receipt".
							// A missing key throws, is logged, and leaves the result false.
							isSuccess = receiptObj.getBoolean(sessionId);
						}
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "failed. code:" + code);
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "failed. status code :" + entity.getCode());
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setSessionTag", "exception.", e);
			}
		}
		
		return isSuccess;
	}
	/**
	 * 移除快捷回复  <br/>
	 * 
	 * @param text: 快捷回复内容
	 */
	public final void removeQuickReply(String text) throws JXException {
		// Reads the current macro group, removes the first macro whose response equals the text,
		// and saves the whole group back. When nothing matches, the unchanged group is saved.
		checkConnected();
		if (agentSession == null) {
			throw new JXException("removeQuickReply exception,Customer Service Session is null");
		}
		try {
			MacroGroup macroGroup = agentSession.getMacros(false);
			
			List<Macro> list = macroGroup.getMacros();
			
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getResponse().equals(text)) {
					macroGroup.removeMacro(list.get(i));
					break;
				}
			}
			
			agentSession.saveMacros(macroGroup);
		} catch (SmackException.NotConnectedException e) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "removeQuickReply", "removeQuickReply not conneted.");
			throw new JXException(1009, "removeQuickReply not conneted server.quickReply:" + text);
		} catch (SmackException.NoResponseException e) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "removeQuickReply", "no response.");
			throw new JXException(1002, "removeQuickReply no response from server.quickReply:" + text);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "removeQuickReply", "exception, quickRely:" + text, e);
			throw new JXException("removeQuickReply exception, quickRely:" + text, e);
		}
	}
	/**
	 * 退出会话 <br/>
	 * 
	 * @param key: 会话key
	 * @param sessionId: 会话ID
	 * @throws JXException
	 */
	public final void exitSession(final String key, final String sessionId) throws JXException {
		// Reported before the connection check, so the report happens even when the call then
		// fails with 1009.
		JXChatManager.getInstance().reportSession(sessionId);
		try {
			checkConnected();
			String currentSessionId = buildGroupChatJid(sessionId);
			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(currentSessionId);
			// The room is joined first when needed, then left with leaveOut and dropped from
			// joinedSessionIds.
			if (!multiUserChat.isJoined()) {
				multiUserChat.join(getJidNode(connection.getUser()));
			}
			multiUserChat.leaveOut();
			joinedSessionIds.remove(currentSessionId);
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "exitSession", "exit conversation, sessionId:" + sessionId);
			
			JXConversation conversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
			
			// Cleanup runs only when the conversation still points at this session, so exiting an
			// older session leaves a newer one for the same visitor alone. Listeners then get
			// status 4 and end code 1821.
			if (sessionId.equals(conversation.getSessionId())) {
				int count = JXEntityFactory.getInstance().getConversationDao().updateSessionStatus(conversation.getId(), JXConversation.SessionStatus.Deactived);
				JXEntityFactory.getInstance().getConversationManager().removeConversationInternal(conversation.getId(), false, false, true);
				JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "exitSession", "update session status to deactived, rowId:" + count);
				
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (JXMcsSessionListener listener : sessionListeners) {
							
							listener.onSessionStatus(4, sessionId, key);
							listener.onSessionEndED(sessionId, 1821);
						}
					}
				});
				
			}
		} catch (SmackException.NotConnectedException e) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "exitSession", "not connected server.");
			throw new JXException(1009, "not connected server.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "exitSession", "leave out session exception， sessionId：" + sessionId, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException("exitCsConversation exception=>" + e.getMessage());
		}
	}
	/**
	 * 获取快捷回复 <br/>
	 * 
	 * @return List<String> 
	 */
	public final List<String> getQuickReplies() {
		// Returns null with no agent session or on any failure; otherwise the macro responses in
		// stored order, possibly an empty list.
		List<String> quickReplies = null;
		if(agentSession != null) {
			try {
				MacroGroup macroGroup = agentSession.getMacros(false);
				List<Macro> list = macroGroup.getMacros();
				List<String> replies = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					replies.add(list.get(i).getResponse());
				}
				quickReplies = replies;
			} catch (SmackException.NotConnectedException e) {
				JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getQuickReply", "not conneted.");
			} catch (SmackException.NoResponseException e) {
				JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getQuickReply", "no response.");
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getQuickReply", "exception. ", e);
			}
		} else {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getQuickReply", "error, agentSession is null.");
		}
		return quickReplies;
		
	}
	/**
	 * 向visitor客户发送评价 <br/>
	 * 
	 * @param sessionId: 会话ID
	 * @param validateBySdr: 是否验证sdr
	 */
	public final boolean sendInviteEvaluateMsg(String sessionId, boolean validateBySdr) throws JXException {
		checkConnected();
		// PUT to "/rest/<enterprise>/sessions/<encoded username>/<sessionId>/satisfy", adding
		// "?validateBySdr=Y" when asked, sent through HttpUtil with no headers. JSON 200 returns
		// true, 403 throws 1825, and other codes throw.
		StringBuffer sb = new StringBuffer();
		try {
			String usernameString = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/sessions/")
			.append(URLEncoder.encode(usernameString, "utf-8")).append("/").append(sessionId)
			.append("/satisfy");
			if (validateBySdr) {
				sb.append("?validateBySdr=Y");
			}
			String uriPath = sb.toString();
			String url = JXConfigManager.getInstance().getRequestUrl(uriPath);

			
			JSONObject object =new JSONObject();
			object.put("sessionId",sessionId);
			String body=object.toString();
			
			String content = HttpUtil.execute(url, null, body, "PUT").getContent();
			
			JSONObject json = new JSONObject(content);
			int code = json.getInt("code");
			
			if (200 == code) {
				JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "sendInviteEvaluateMsg", "sendEvaulateInvitationMsg success ");
				return true;
				
			} else if (403 == code) {
				throw new JXException(1825,"session evaluated.");
			} else {
				// A missing "message" field also throws here, and the call ends with the generic
				// exception.
				String message = json.getString("message");
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "sendInviteEvaluateMsg", "get content failed " + code + ":" + message);
				throw new Exception(code + ":" + message);
			}
		}catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "sendInviteEvaluateMsg", 
					e.getMessage() + ", sessionID:" + sessionId + " , uri = " + sb, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "send evaluate invitation time out.");
			}
			throw new JXException("send evaluate invitation occur exception.");
		} 
	}
	/**
	 * 获取客服的显示名 <br/>
	 * 
	 * @param userId: 客服用户名
	 */
	final String getAgentDisplayName(String userId) {
		// Relies on the agents cache filled by getCsMembers, so agents that are unknown or not yet
		// listed give null.
		JXMcsAgent agent = findAgentByUsername(userId);
		if (agent == null) {
			return null;
		}
		return agent.getDisplayName();
	}
	/**
	 * 获取客服的所有成员 <br/>
	 */
	public final List<JXMcsAgent> getCsMembers() {
		// Rebuilds the agents cache from the roster and returns a sorted list. Returns null when
		// no roster exists or on failure. Status follows presence: unavailable gives 16,
		// do-not-disturb gives 17, anything else gives 1.
		try {
			if(null != agentRoster) {
				List<AgentStatusRequest.Item> items = agentRoster.getAgentItems();
				
				List<JXMcsAgent> csAgents = new ArrayList<JXMcsAgent>();
				synchronized (agents) {
					agents.clear();
					for (AgentStatusRequest.Item item: items) {
						String username = JIDUtil.getUsernameFromJid(item.getJID());
						Presence presence = agentRoster.getPresence(item.getJID());
						JXMcsAgent csAgent = new JXMcsAgent(username, item.getName());
						if (presence.getType() == Presence.Type.unavailable) {
							csAgent.setStatus(16);
						} else if(presence.getMode() == Presence.Mode.dnd) {
							csAgent.setStatus(17);
						} else {
							csAgent.setStatus(1);
						}
						agents.add(csAgent);
						csAgents.add(csAgent);
						
						// Keeps conversation nicknames in step with roster names. A conversation
						// found for the agent whose non-null nickname differs is renamed in memory
						// and through the DAO, and the member listener gets 3.
						String userNameFromJid2 = JIDUtil.getUsernameFromJid(item.getJID());
						JXConversation findConversation = JXEntityFactory.getInstance().getConversationManager().findConversation(userNameFromJid2, false);
						if (findConversation != null) {
							String nickname4 = findConversation.getNickname();
							if (nickname4 != null && !nickname4.equals(item.getName())) {
								JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "getCsMember", 
										"conversation before nickname:" + nickname4 +
										", after nickname:" + item.getName());
								findConversation.setNickname(item.getName());
								JXEntityFactory.getInstance().getConversationDao().updateById(findConversation.getId(), item.getName());
								if (memberListener != null) {
									memberListener.onMemberChanged(3);
								}
							}
						}
					}					
				}
				// Only the returned list is sorted; the agents cache keeps roster order.
				Collections.sort(csAgents);
				return csAgents;
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getCsMember", "occur failed.", e);
		}
		return null;
	}
	/**
	 * 撤回客户确认  <br/>
	 * 
	 * @param session : 撤回的会话
	 */
	public final void confirmRecallVisitor(JXMcsSession session) throws JXException {
		// Same recall, but sent with the "confirm" action.
		recallVisitorInternal(session, true);
	}
	/**
	 * 撤回客户的会话 <br/>
	 * 
	 * @param session : 撤回的会话
	 */
	public final void recallVisitor(JXMcsSession session) throws JXException {
		// Recall without the confirm action. Refusals come back as JXException codes decided in
		// recallVisitorInternal.
		recallVisitorInternal(session, false);
	}
	public final void removeSessionListener(JXMcsSessionListener listener) {
		if(listener != null) {
			sessionListeners.remove(listener);
		}
		
	}
	/**
	 * 移除客服状态的监听 <br/>
	 * 
	 * @param listener : 观察者
	 */
	public final void removeUserQueueListener(JXUserQueueListener listener) {
		if (listener != null) {
			userQueueListeners.remove(listener);
		}
	}
	/**
	 * 设置客服的状态 <br/>
	 * 
	 * @param invisible: true为忙，false为空闲
	 */
	public final void setInvisible(boolean invisible) throws JXException {
		// Checked before the connection, so a missing session gives the plain exception even when
		// disconnected.
		if (agentSession == null){
			throw new JXException("agent session is not init!");
		}
		try {		
			checkConnected();
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "isInvisiable:" + invisible + ", curr isInvisible:" + JXMcsServiceManager.this.invisible);
			// No-op when the requested state equals the current one. The flag flips only after the
			// workgroup presence succeeds; a plain presence with the same mode is then sent on the
			// connection, and a failure there is only logged.
			if (JXMcsServiceManager.this.invisible != invisible) {		
				if (invisible) {
					agentSession.setStatus(Presence.Mode.dnd, "Do not disturb.");
					JXMcsServiceManager.this.invisible = true;
					
					try {
						Presence defPresence = new Presence(Presence.Type.available);
						defPresence.setMode(Presence.Mode.dnd);
						connection.sendStanza(defPresence);
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "send dnd internal presence.", e);
					}
					
				} else {
					agentSession.setStatus(Presence.Mode.available, "I'm online.");
					JXMcsServiceManager.this.invisible = false;
					
					//表示空闲
					try {
						Presence defPresence = new Presence(Presence.Type.available);
						defPresence.setMode(Presence.Mode.available);
						connection.sendStanza(defPresence);
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "send internal presence.", e);
					}
					
				}
			}
		} catch (SmackException.NoResponseException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "isInvisiable:" + invisible, e);
			throw new JXException(1002, "setStatus isInvisiable:" + invisible + ", exception. server no response.");
		} catch (XMPPException.XMPPErrorException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "isInvisiable:" + invisible, e);
			throw new JXException("setStatus isInvisiable:" + invisible + ", occur other error.");
		} catch (SmackException.NotConnectedException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "isInvisiable:" + invisible, e);
			throw new JXException(1009, "setInvisible isInvisiable:" + invisible + ", exception. not connected server.");
		} catch (IllegalStateException e) {
			// An IllegalStateException from the session calls maps to 1810.
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "customer service is not online with the group.", e);
			throw new JXException(1810, "customer service is not online with the group.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "setStatus", "isInvisiable:" + invisible, e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException("setStatus isInvisiable:" + invisible + ", occur other error.");
		} 
	}
	/**
	 * 退出工作组 <br/>
	 * 
	 */
	public final synchronized void exitWorkGroup() throws JXException {
		// Reply records are flushed first, even when the connection check that follows fails.
		JXLog.d("exitWorkGroup begining...");
		JXChatManager.getInstance().flushReplyRecords();
		checkConnected();
		
		if (agentSession != null) {
			try {		
				JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "exitGroup", "setOnline false and remove listeners.");
				// If going offline throws, the call aborts here and the session, roster, rooms and
				// caches are left as they were.
				agentSession.setOnline(false);
				if (agentSession != null) {
					agentSession.removeOfferListener(offerListener);
					agentSession.removeQueueUsersListener(queueUsersListener);
					agentSession.removeInvitationListener(invitationListener);
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "exitGroup", "occur exception.", e);
				throw new JXException("exitWorkGroup exception.", e);
			} 
		}
		
		if (agentRoster != null) {
			agentRoster.removeListener(agentRosterListener);
		}
		agentRoster = null;
		// Each joined room is left with leave. A failure is logged and the loop continues, then
		// the list is cleared.
		if (joinedSessionIds != null && multiUserChatManager != null) {
			for (int i = 0; i < joinedSessionIds.size(); i++) {
				MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(joinedSessionIds.get(i));
				try {
					multiUserChat.leave();
				} catch (Exception e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "exitGroup", "leave offline session :" + getSessionIdFromJid(joinedSessionIds.get(i)) , e);
				}
			}
			joinedSessionIds.clear();
		}
		if (agentSession != null) {
			try {
				agentSession.close();
			} catch (Exception e) {

			}
			agentSession = null;
		}
		if (agents != null) {
			agents.clear();
		}
		if (queueUsers != null) {
			synchronized (queueUsers) {
				queueUsers.clear();
			}
		}
		// Clearing currentWorkgroup stops authenticated from re-entering after a later reconnect.
		currentWorkgroup = null;
		agentNickname = null;
		invisible = false;
		
		//重置状态
		JXEntityFactory.getInstance().getConversationManager().reset();
		
	}

	/**
	 * 获取所有工作组 <br/>
	 * 
	 * @return List<JXWorkgroup> : 工作组列表
	 */
	public final List<JXWorkgroup> getWorkgroups() throws JXException {
		// Sends an AgentWorkgroups IQ from the agent's full JID to "workgroup.<service>" and
		// copies the returned groups into a new list. The cast relies on the "workgroups" IQ
		// provider registered at class load.
		try {
			String workgroupJid = "workgroup." + connection.getServiceName();
			String userID = connection.getUser();
			AgentWorkgroups groups = new AgentWorkgroups(userID);
			groups.setTo(workgroupJid);
			WorkgroupsIQ workgroupResult = (WorkgroupsIQ) connection.createPacketCollectorAndSend(groups).nextResultOrThrow();
			List<JXWorkgroup> alist = new ArrayList<JXWorkgroup>();
			alist.addAll(workgroupResult.getWorkgroups());
			return alist;
		} catch (SmackException.NoResponseException e) {
			throw new JXException(1002, "the server is not response.");
		} catch (SmackException.NotConnectedException e) {
			throw new JXException(1009, "the server can't connected.");
		} catch (Exception e) {
			if (e instanceof XMPPException) {
				XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
				// not_authorized maps to 1831, no response to 1002, and not connected to 1009.
				if (error != null && error.getCondition() == XMPPError.Condition.not_authorized) {
					//客服没有对应的技能数据
					throw new JXException(1831, "no skill data .");
				}
			}
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getWorkGroups", "getWorkGroups exception.", e);
			throw new JXException("getWorkGroups occur other exception.", e);
		} 
	}
	/**
	 * 获取客服最大接单数 <br/>
	 * 
	 * @return int: 最大接单数
	 * @throws JXException
	 */
	public final int getMaxRecv() throws JXException {
		if(agentSession == null) {
			throw new JXException("getMaxRecv error, agent object is null");
		}
		try {
			// Also fills agentNickname when it is empty, at the cost of a second agent lookup.
			int maxChats = agentSession.getAgent().getMaxChats();
			if (TextUtils.isEmpty(agentNickname)) {
				agentNickname = agentSession.getAgent().getName();
			}
			return maxChats;
		} catch (SmackException.NoResponseException e) {
			throw new JXException(1002, "the server is not response.");
		} catch (SmackException.NotConnectedException e) {
			throw new JXException(1009, "not connected server.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getMaxRecv", "getMaxRecv error, ", e);
			throw new JXException("getMaxRecv error, "+ e.getMessage());
		} 
	}
	/**
	 * 获取客服是否为忙 <br/>
	 * 
	 * @return true:忙,false:空闲
	 */
	public final boolean isInvisible() {
		// False whenever no agent session exists, whatever the stored flag says.
		return agentSession == null ? false : invisible;
	}
	/**
	 * 获取会话标签 <br/>
	 * 
	 * @return List<JXMcsTag>: 标签列表
	 * @throws JXException
	 */
	public final List<JXMcsTag> getConversationTags() throws JXException {
		// Returns null when the server's JSON code is not 200 (logged, no retry); otherwise one
		// JXMcsTag per entry, each with optional child tags.
		List<JXMcsTag> mcsTags = null;
		try {
			checkConnected();
			StringBuffer sb = new StringBuffer();
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/settings/tags");
			String path = sb.toString();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
			int attempt = 1;
			boolean successflag = false;
			// Two attempts. An HTTP 401 on the first refreshes the token; any other HTTP failure
			// throws.
			while (attempt <= 2 && !successflag) {
				String token = JXEntityFactory.getInstance().getSession().getToken();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", token);

				JXResponseEntity entity = JXHttpClient.getInstance().execute(requestUrl, headers, null, "GET");

				if (entity.getCode() == 200) {
					String content = entity.getContent();
					JSONObject json = new JSONObject(content);
					int code = json.getInt("code");

					if (code == 200) {
						JSONArray array = json.getJSONArray("tags");
						if (array != null) {
							mcsTags = new ArrayList<JXMcsTag>();
							for (int i = 0; i < array.length(); i++) {
								JXMcsTag mcsTag = new JXMcsTag();
								JSONObject object = array.getJSONObject(i);
								mcsTag.setDescription(object.getString("description"));
								mcsTag.setTagId(object.getInt("tagId"));
								// A tag without "childTags", or with a malformed child, keeps no
								// child list, and the outer loop moves on.
								try {
									//子标签可能不存在
									JSONArray childTagJsonArray = object.getJSONArray("childTags");
									if (childTagJsonArray != null) {
										List<JXMcsTag.ChildTag> childTags = new ArrayList<JXMcsTag.ChildTag>();
										for (int j = 0; j < childTagJsonArray.length(); j++) {
											JXMcsTag.ChildTag childTag = new JXMcsTag.ChildTag();
											childTag.setDescription(childTagJsonArray.getJSONObject(j).getString("description"));
											childTag.setParentId(childTagJsonArray.getJSONObject(j).getInt("parentId"));
											childTag.setTagId(childTagJsonArray.getJSONObject(j).getInt("tagId"));
											childTags.add(childTag);
										}
										mcsTag.setChildTags(childTags);
									}
								} catch (Exception e) {
								
								}
								mcsTags.add(mcsTag);
							}
						}
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getConversationTags", "getConversationTags failed, json response code:" + code);
					}
					successflag = true;
				} else  {
					if (entity.getCode() == 401 && attempt <= 1) {
						attempt++;
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getConversationTags", "request rest interface 401, now refresh token.");
						TokenManager.getInstance().refreshToken();
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getConversationTags", "can't getConversationTags from server,statusCode:" + entity.getCode());
					} else {
						throw new JXException("getCustomerInfo occur exception.");
					}
				}
			
			}
		} catch (SocketTimeoutException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getConversationTags", "from server time out.", e);
			throw new JXException(1002, "getConversationTags from server time out.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getConversationTags", "occur exception.", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException(e.getMessage());
			}
		} 

		return mcsTags;
	}
	/**
	 * 组接收方式创建多人聊天室 <br/>
	 * 
	 * @param sessionId: 会话ID
	 * @return MultiUserChat: 多人聊天室
	 */
	final MultiUserChat getGroupChat(String sessionId) {
		// Returns the room object for a session id, built via buildGroupChatJid.
		String groupChatJId = buildGroupChatJid(sessionId);

		return multiUserChatManager.getMultiUserChat(groupChatJId);
	} 
	/**
	 * 保存快捷回复 <br/>
	 * 
	 * @param quickReplys: List集合,存放快捷回复
	 */
	public final void saveQuickReply(List<String> quickReplys) throws JXException {
		// Appends the replies to the agent's existing macro group (or a new one when none exists)
		// and saves once. Validation runs while appending, so a blank or over-140-character entry
		// aborts before anything is saved: ["ok", "  "] saves nothing.
		checkConnected();
		if(quickReplys == null) {
			throw new JXException(1009, "getQuickReply not conneted server.");
		}
		MacroGroup groups = null;
		try {
			// With no agent session this throws a NullPointerException, reported as the generic
			// save error.
			groups = agentSession.getMacros(false);
		} catch (SmackException.NotConnectedException e1) {
			throw new JXException("can't connectied server!");
		} catch (SmackException.NoResponseException e1) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "saveQuickReply", "no response.");
			throw new JXException(1002,"getQuickReply no response from server.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "saveQuickReply", "get macros error," + e.getMessage(), e);
			throw new JXException("saveQuickReply occur error," + e.getMessage(), e);
		} 
		
		if (groups == null) {
			groups = new MacroGroup();
		}
		
		
		try {
			for (int i = 0; i < quickReplys.size(); i++) {
				if (quickReplys.get(i).trim().length() == 0) {
					throw new JXException("reply is blank.");
				}
				if(quickReplys.get(i).length() > 140) {
					throw new JXException("length of reply over 140 characters.");
				}
				Macro macro = new Macro();
				macro.setTitle(quickReplys.get(i));
				macro.setResponse(quickReplys.get(i));
				groups.addMacro(macro);
			}
			agentSession.saveMacros(groups);
		} catch (SmackException.NotConnectedException e) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "saveQuickReply", "not conneted.");
			throw new JXException(1009, "getQuickReply not conneted server.");
		} catch (SmackException.NoResponseException e) {
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "saveQuickReply", "no response.");
			throw new JXException(1002, "getQuickReply no response from server.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "saveQuickReply", "occur error," + e.getMessage(), e);
			if(e instanceof JXException) {
				throw (JXException)e;
			} else {
				throw new JXException("saveQuickReply occur error," + e.getMessage(), e);
			}
			
		} 
	}
	/**
	 * 设置连接  <br/>
	 * 
	 * @param connection : 已获取的连接
	 */		
	final void attachConnection(XMPPConnection connection) {
		// Must run before any network call: it sets the connection, binds the room manager, and
		// registers the reconnect listener and the transfer-error listener with its filter.
		this.connection = connection;
		multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
		connection.addConnectionListener(connectionListener);
		connection.addAsyncStanzaListener(transferErrorListener,transferErrorFilter);
		initialized = true;
	}
	/**
	 * 初始化状态  <br/>
	 * 
	 * @param disconnect : 是否同时清除当前企业组、昵称和忙碌状态
	 */	
	final void resetState(boolean disconnect) {
		// Always tears down through exitOnClosedOrError. With disconnect true it also forgets the
		// workgroup, nickname and busy flag, so authenticated no longer re-enters after a
		// reconnect.
		exitOnClosedOrError();
		if (disconnect) {
			currentWorkgroup = null;
			agentNickname = null;
			invisible = false;
		}
	}
	/**
	 * 保存用户信息 <br/>
	 * 
	 * @param customerInfoEntity : 用户实体
	 * @param username : 用户名
	 */
	public final boolean saveCustomerInfo(JXCustomerInfo customerInfoEntity, String username) throws JXException {
		// PUTs the customer record to "/rest/<enterprise>/<app>/crm?agentJidNode=<encoded
		// app>_<own username>". Requires an entered workgroup and a non-empty username.
		checkConnected();
		StringBuffer sb = new StringBuffer();
		try {
			String userName = JIDUtil.getAppNameFromKey(connection.getUser());
			String userNameString =  URLEncoder.encode(userName, "utf-8");
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/")
			.append(currentWorkgroup.getAppName())
			.append("/crm?agentJidNode=")
			.append(userNameString).append("_")
			.append(JIDUtil.getUsernameFromJid(connection.getUser()));
			String path = sb.toString();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
			if(TextUtils.isEmpty(username)) {
				throw new JXException("user name can not be empty or null");
			}
			String token = JXEntityFactory.getInstance().getSession().getToken();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("jxtimeout", String.valueOf(30000));
			headers.put("X-Token", token);
			//设置请求格式
			headers.put("Content-Type", "application/json");
			
			// Base fields come from the entity, then CRM fields override them by mapping name: a
			// "QQ" field with value "123" replaces "qq". Fields with isExtend 1 are also copied
			// into "extendFields" under their mapping name.
			JSONObject object =new JSONObject();
			JSONObject tempExtendJson = new JSONObject();
			object.put("id",customerInfoEntity.getId());
			object.put("customerId",customerInfoEntity.getCustomerId());
			object.put("serviceId",customerInfoEntity.getServiceId());
			object.put("userStatus",customerInfoEntity.getUserStatus());
			object.put("nickName",customerInfoEntity.getNickName());
			object.put("wechatNickName",customerInfoEntity.getWechatNickName());
			object.put("userLevel",customerInfoEntity.getUserLevel());
			object.put("sex",customerInfoEntity.getSex());
			object.put("city",customerInfoEntity.getCity());
			object.put("province",customerInfoEntity.getProvince());
			object.put("country",customerInfoEntity.getCountry());
			object.put("headImg",customerInfoEntity.getHeadImg());
			object.put("phone",customerInfoEntity.getPhone());
			object.put("mobile",customerInfoEntity.getMobile());
			object.put("address",customerInfoEntity.getAddress());
			object.put("qq",customerInfoEntity.getQq());
			object.put("company",customerInfoEntity.getCompany());
			object.put("remark",customerInfoEntity.getRemark());
			object.put("email",customerInfoEntity.getEmail());
			object.put("createTime",customerInfoEntity.getCreateTime());
			object.put("lastServiceTime",customerInfoEntity.getLastServiceTime());
			for(int i = 0; i < customerInfoEntity.getCrmFieldEntitiyList().size(); i++) {
				JXCRMFieldEntity jxCRMFieldEntity = (JXCRMFieldEntity) customerInfoEntity.getCrmFieldEntitiyList().get(i);
				String key = jxCRMFieldEntity.getMappingFieldName();
			    if("NICK_NAME".equals(key)) {
			    	object.put("nickName", jxCRMFieldEntity.getFieldValue());
			    	// The nickname field also updates the entity, so on success the conversation
			    	// and the DAO receive the edited nickname.
			    	customerInfoEntity.setNickName(jxCRMFieldEntity.getFieldValue());
			    }
			    else if("QQ".equals(key)) {
			    	object.put("qq", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("EMAIL".equals(key)) {
			    	object.put("email", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("COMPANY".equals(key)) {
			    	object.put("company", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("REMARK".equals(key)) {
			    	object.put("remark", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("ADDRESS".equals(key)) {
			    	object.put("address", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("WECHAT_NAME".equals(key)) {
			    	object.put("wechatNickName", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("SEX".equals(key)) {
			    	object.put("sex", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("COUNTRY".equals(key)) {
			    	object.put("country", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("CITY".equals(key)) {
			    	object.put("city", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("MOBILE".equals(key)) {
			    	object.put("mobile", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("PHONE".equals(key)) {
			    	object.put("phone", jxCRMFieldEntity.getFieldValue());
			    }
			    else if("USER_LEVEL".equals(key)) {
			    	object.put("userLevel", jxCRMFieldEntity.getFieldValue());
			    }
			    
			    if(jxCRMFieldEntity.getIsExtend() == 1) {
			    	tempExtendJson.put(jxCRMFieldEntity.getMappingFieldName(), jxCRMFieldEntity.getFieldValue());
			    }
			}
			object.put("extendFields", tempExtendJson);
			// Sent through HttpUtil with the token header and no 401 retry.
			String content = HttpUtil.execute(requestUrl, headers, object.toString(), "PUT").getContent();
			JSONObject json = new JSONObject(content);
			int code = json.getInt("code");
			// On JSON 200, the conversation "<app>_<username>" takes the new nickname in memory
			// and through the DAO. A 403 throws with code 403; other codes throw the generic
			// exception.
			if (200 == code) {
				JXLog.d(JXLog.Module.config, "JXMcsServiceManager", "saveCustomInfo", "sendEvaulateInvitationMsg success ");
				JXConversation conversation = JXChatManager.getConversation(currentWorkgroup.getAppName() + "_" + username, JXMessage.ChatType.CUSTOMER_SERVICE);
				conversation.setNickname(customerInfoEntity.getNickName());
				JXEntityFactory.getInstance().getConversationDao().updateById(conversation.getId(), conversation.getCustomerId(), customerInfoEntity.getNickName());
				return true;
				
			} else if (code == 403) {
				throw new JXException(code ,  "number has exist");
			}else{
				String message = json.getString("message");
				JXLog.e(JXLog.Module.config, "JXMcsServiceManager", "saveCustomInfo", 
						"save c ustomerInfo failed " + code + ":" + message);
				throw new Exception(code + ":" + message);
			}
		} catch(Exception e) {
			JXLog.e(JXLog.Module.config, "JXMcsServiceManager", "saveCustomInfo", "uri=" + sb);
			JXLog.e(JXLog.Module.config, "JXMcsServiceManager", "saveCustomInfo", e.getMessage(), e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}else{
				throw new JXException("saveCustomerInfo exception.");
			}
		}
	
	}
	/**
	 * Cached pool for the history file downloads queued by convertRestMessages; threads are
	 * created on demand and reused while idle.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * 获取指定用户的信息  <br/>
	 * 
	 * @param  userName :用户名
	 * @return JXCustomerInfo : 用户信息
	 */
	public final JXCustomerInfo getCustomerInfo(String userName) throws JXException {
		// Fetches a customer's CRM record, creating it when the server reports it missing, and
		// copies the customer id and nickname into the conversation "<app>_<userName>".
		try {
			checkConnected();
			String uriPath = buildCrmUserUri(userName, currentWorkgroup.getAppName());
			String userName2 = JIDUtil.getAppNameFromKey(connection.getUser());
			String userNameString =  URLEncoder.encode(userName2, "utf-8");
			StringBuffer sb = new StringBuffer();
			sb.append(uriPath)
			.append("&agentJidNode=")
			.append(userNameString).append("_")
			.append(JIDUtil.getUsernameFromJid(connection.getUser()));
			
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(sb.toString());
			int count = 1;
			boolean successFlag = false;
			JXCustomerInfo customerInfoEntity = new JXCustomerInfo();
			// Up to three passes: a JSON 401 on the first refreshes the token, and a JSON 404
			// creates the record and tries again. For 401, 404, 200 the counter runs 1, 2, 3 and
			// the third pass succeeds. If the passes run out, the empty JXCustomerInfo is
			// returned.
			while (count <= 3 && !successFlag) {

				String token = JXEntityFactory.getInstance().getSession().getToken();
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", token);
				JXResponseEntity entity = JXHttpClient.getInstance().execute(requestUrl, headers, null, "GET");
				
				if (entity.getCode() == 200) {
					String content = entity.getContent();
					JSONObject json = new JSONObject(content);
					int code = json.getInt("code");
					if (200 == code) {
						
						// Each basic field is copied only when the response contains it.
						JSONObject basicEntities = json.getJSONObject("customerInfoEntity");
						if(basicEntities.has("id"))
						customerInfoEntity.setId(basicEntities.getString("id"));
						if(basicEntities.has("customerId"))
						customerInfoEntity.setCustomerId(basicEntities.getString("customerId"));
						if(basicEntities.has("serviceId"))
						customerInfoEntity.setServiceId(basicEntities.getString("serviceId"));
						if(basicEntities.has("userStatus"))
						customerInfoEntity.setUserStatus(basicEntities.getInt("userStatus"));
						if(basicEntities.has("nickName"))
						customerInfoEntity.setNickName(basicEntities.getString("nickName"));
						if(basicEntities.has("wechatNickName"))
						customerInfoEntity.setWechatNickName(basicEntities.getString("wechatNickName"));
						if(basicEntities.has("userLevel"))
						customerInfoEntity.setUserLevel(basicEntities.getInt("userLevel"));
						if(basicEntities.has("sex"))
						customerInfoEntity.setSex(basicEntities.getInt("sex"));
						if(basicEntities.has("city"))
						customerInfoEntity.setCity(basicEntities.getString("city"));
						if(basicEntities.has("province"))
						customerInfoEntity.setProvince(basicEntities.getString("province"));
						if(basicEntities.has("country"))
						customerInfoEntity.setCountry(basicEntities.getString("country"));
						if(basicEntities.has("headImg"))
						customerInfoEntity.setHeadImg(basicEntities.getString("headImg"));
						if(basicEntities.has("address"))
						customerInfoEntity.setAddress(basicEntities.getString("address"));
						if(basicEntities.has("qq"))
						customerInfoEntity.setQq(basicEntities.getString("qq"));
						if(basicEntities.has("company"))
						customerInfoEntity.setCompany(basicEntities.getString("company"));
						if(basicEntities.has("remark"))
						customerInfoEntity.setRemark(basicEntities.getString("remark"));
						if(basicEntities.has("email"))
						customerInfoEntity.setEmail(basicEntities.getString("email"));
						if(basicEntities.has("createTime"))
						customerInfoEntity.setCreateTime(basicEntities.getString("createTime"));
						if(basicEntities.has("lastServiceTime"))
						customerInfoEntity.setLastServiceTime(basicEntities.getString("lastServiceTime"));
						
						JSONArray extendEntities = json.getJSONArray("extendEntities");
						JSONArray tempArray = new JSONArray();
						List<JXCRMFieldEntity> fieldEntityList = new ArrayList<JXCRMFieldEntity>();
						JXCRMFieldEntity crmFieldEntity;
						JSONObject tempJson = new JSONObject();
						JSONObject jsonObject = new JSONObject();
						
						// A synthetic CUSTOMER_ID entry, shown and enabled, always leads the field
						// list and holds the customer id read above.
						crmFieldEntity = new JXCRMFieldEntity();
						crmFieldEntity.setMappingFieldName("CUSTOMER_ID");
						crmFieldEntity.setTitle("客户ID");
						crmFieldEntity.setIsShow(1);
						crmFieldEntity.setEnable(1);
						crmFieldEntity.setFieldValue(customerInfoEntity.getCustomerId());
						fieldEntityList.add(crmFieldEntity);
						
						for(int i = 0; i < extendEntities.length(); i++) {
							tempJson = (JSONObject)extendEntities.get(i);
							crmFieldEntity = new JXCRMFieldEntity();
							crmFieldEntity.setMappingFieldName(tempJson.getString("mappingFieldName"));
							crmFieldEntity.setType(tempJson.getInt("type"));
							crmFieldEntity.setTitle(tempJson.getString("title"));
							crmFieldEntity.setContent(tempJson.getString("content"));
							crmFieldEntity.setIsShow(tempJson.getInt("isShow"));
							crmFieldEntity.setIsQuery(tempJson.getInt("isQuery"));
							crmFieldEntity.setEnable(tempJson.getInt("enable"));
							crmFieldEntity.setRequired(tempJson.getInt("required"));
							crmFieldEntity.setModify(tempJson.getInt("modify"));
							crmFieldEntity.setOrgName(tempJson.getString("orgName"));
							crmFieldEntity.setIsExtend(tempJson.getInt("isExtend"));
							crmFieldEntity.setFieldValue(tempJson.getString("fieldValue"));
							// Option lists are read for extension fields and for USER_LEVEL and
							// SEX. For those fields a missing "fieldOptions" fails the call.
							if (crmFieldEntity.getIsExtend() == 1
									|| crmFieldEntity.getMappingFieldName().equals("USER_LEVEL")
									|| crmFieldEntity.getMappingFieldName().equals("SEX")) {
								JSONArray array = tempJson.getJSONArray("fieldOptions");
								List<JXCRMFieldOtpionEntity> otpionEntities = new ArrayList<JXCRMFieldOtpionEntity>();
								JXCRMFieldOtpionEntity crmFieldOtpionEntity;
								for (int j = 0; j < array.length(); j++) {
									jsonObject = (JSONObject) array.get(j);
									crmFieldOtpionEntity = new JXCRMFieldOtpionEntity();
									crmFieldOtpionEntity.setExtendID(jsonObject.getString("extendID"));
									crmFieldOtpionEntity.setOptionText(jsonObject.getString("optionText"));
									crmFieldOtpionEntity.setOptionValue(jsonObject.getInt("optionValue"));
									otpionEntities.add(crmFieldOtpionEntity);
								}
								crmFieldEntity.setFieldOptions(otpionEntities);
							}
							fieldEntityList.add(crmFieldEntity);
						}
						customerInfoEntity.setCrmFieldEntitiyList(fieldEntityList);
						successFlag = true;
						//设置用户昵称
						JXConversation conversation = JXChatManager.getConversation(currentWorkgroup.getAppName() + "_" + userName, JXMessage.ChatType.CUSTOMER_SERVICE);
						
						conversation.setCustomerId(customerInfoEntity.getCustomerId());
						// An empty nickname falls back to the visitor's location, the same
						// fallback loadUncloseSessions uses.
						if(TextUtils.isEmpty(customerInfoEntity.getNickName())) {
							conversation.setNickname(conversation.getIpLocator());
						} else {
							conversation.setNickname(customerInfoEntity.getNickName());
						}
						JXEntityFactory.getInstance().getConversationDao().updateById(conversation.getId(), conversation.getCustomerId(), conversation.getNickname());
						
					} else if (code == 401 && count <= 1) {
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "getCustomerInfo", "request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
						count++;
					} else if (404 == code) {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getCustomerInfo", "customer info is null , code:" + code);
						
						createCustomerInfo(userName);
						count++;
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getCustomerInfo", "code:" + code);
						throw new JXException("getCustomerInfo occur exception , username =" + userName);
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "getCustomerInfo", "statuscode:" + entity.getCode());
					throw new JXException("getCustomerInfo occur exception, username =" + userName);
				}
			}
			return customerInfoEntity;	
		}catch(Exception e) {
			if(e instanceof JXException) {
				throw (JXException)e;
			}else if(e instanceof SocketTimeoutException){
				throw new JXException(1002 ,"get Customer Info time out, username =" + userName);
			} else {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getCustomerInfo", "occur exception, username =" + userName, e);
				throw new JXException("getCustomerInfo occur exception.");
			}
				
		} 
	} 
	
	/**
	 * 获取用户标签信息  <br/>
	 * 
	 * @param sessionId :会话id
	 * @return JXMcsSession : 会话实体
	 */
	public final JXMcsSession getTagInfo(String sessionId) throws JXException {
		// Reads a session's tag with GET "/rest/<enterprise>/sessions/<sessionId>", copies
		// sessionId, tagId and remarks when present, and wraps the tag in a JXMcsSession. There is
		// no token retry.
		try {
			checkConnected();
			if(TextUtils.isEmpty(sessionId)) {
				JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "tagInfo", "sessionId empty.");
				throw new JXException("session empty.");
			}
			JXEntityFactory.getInstance().getUri();
			StringBuilder sb = new StringBuilder();
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/sessions/")
			.append(sessionId);
			String path = sb.toString();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("jxtimeout", String.valueOf(30000));
			headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());

			// Sent through HttpUtil with the token header; socket timeouts map to 1002.
			String content = HttpUtil.execute(requestUrl, headers, null, "GET").getContent();
			JSONObject json = new JSONObject(content);
			int code = json.getInt("code");
			if (200 == code) {
				JXMcsTag mcsTag = new JXMcsTag();
				JSONObject mcsTagObj = json.getJSONObject("session");
				if (mcsTagObj != null) {
					if (mcsTagObj.has("sessionId")) {
						mcsTag.setSessionId(mcsTagObj.getString("sessionId"));
					}
					if (mcsTagObj.has("tagId")) {
						mcsTag.setTagId(mcsTagObj.getInt("tagId"));
					}
					if (mcsTagObj.has("remarks")) {
						mcsTag.setRemark(mcsTagObj.getString("remarks"));
					}
				}
				
				JXMcsSession ccSession = new JXMcsSession();
				ccSession.setMcsTag(mcsTag);
				return ccSession;
			} else {
				JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "tagInfo", "occur error, code:" + code);
				throw new JXException("occur error, code:" + code);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "tagInfo", "occur exception=", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "get tagInfo timeout.");
			}
			throw new JXException("get tagInfo failed, sessionId:" + sessionId);
			
		}
	}
	/**
	 * 服务端返回的聊天记录条目，按时间戳排序 <br/>
	 */
	final class ChatLog implements Comparable {
		String id;
		String type;
		String from;
		String to;
		long timestamp;
		String body;
		@Override
		public int compareTo(Object another) {
			ChatLog l = (ChatLog)another;
			
			// The long difference is reduced to its sign rather than narrowed to int, where a
			// large gap could flip sign.
			long r = this.timestamp - l.timestamp;
			
			return r < 0 ? -1 : (r > 0 ? 1 : 0);
		}
	}
	/**
	 * 获取昵称的字符串 <br/>
	 * 
	 * @return String: 昵称
	 */
	final String getAgentNickName() {
		// The first call returns the current username at once and starts a background thread that
		// overwrites the field with the agent's name. With no agent session the thread only logs.
		if (agentNickname == null) {
			agentNickname = JXEntityFactory.getInstance().getSession().getCurrentUsername();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						agentNickname = agentSession.getAgent().getName();
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "getAgentNickName", "get agent nickname failed.", e);
					}
				}
			}).start();
			
		} 
		return agentNickname;
	} 
	
	/**
	 * 获取当前企业组  <br/>
	 * 
	 * @return JXWorkgroup: 当前企业组
	 */	
	public final JXWorkgroup getCurrentWorkgroup() {
		return currentWorkgroup;
	} 
	
	/**
	 * 获取当前企业组的技能组ID <br/>
	 * 
	 * @return String: 技能组ID
	 */	
	public final String getCurrentSkillsId() {
		// Returns an empty string, not null, before any workgroup is entered.
		return currentWorkgroup == null ? "" : currentWorkgroup.getSkillsId();
	} 
	 
	/**
	* 获取可转移的企业组  <br/>
	 * 
	 * @return List<JXWorkgroup> : 企业组列表
	 */	
	public final List<JXWorkgroup> getTransferWorkgroups() throws JXException {
		// Lists the current app's workgroups with GET "/rest/<enterprise>/<app>/workgroups",
		// tagging each with the current app name so transferToGroup's app check passes. An HTTP
		// 401 on the first attempt refreshes the token once.
		try {
			checkConnected();
			String appName = currentWorkgroup.getAppName();
			List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();
			
			JXEntityFactory.getInstance().getUri();
			StringBuilder sb = new StringBuilder();
			sb.append("/rest/").append(JXConfigManager.getInstance().getEnterpriseId()).append("/").append(appName)
			.append("/workgroups");
			String path = sb.toString();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(path);

			int attempt = 1;
			boolean successFlag = false;
			while (attempt <= 2  && !successFlag) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", String.valueOf(30000));
				headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());

				JXResponseEntity responseEntity = JXHttpClient.getInstance().execute(requestUrl, headers, null, "GET");

				int statusCode = responseEntity.getCode();
				if (statusCode == 200) {
					String jsonString = responseEntity.getContent();

					JSONObject json = new JSONObject(jsonString);
					int code = json.getInt("code");
					if (200 == code) {
						JSONArray workgroupsJsonArray = json.getJSONArray("workgroups");
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroups", "workgroups array length :" + workgroupsJsonArray.length());
						for(int i = 0; i < workgroupsJsonArray.length(); i++) {
							JSONObject workgroupJson = workgroupsJsonArray.getJSONObject(i);
							String skillsId = workgroupJson.getString("workgroupName");
							String displayName = workgroupJson.getString("displayName");
							JXWorkgroup workgroup = new JXWorkgroup();
							workgroup.setSkillsId(skillsId);
							workgroup.setDisplayName(displayName);
							workgroup.setAppName(appName);
							workgroups.add(workgroup);
						}
						successFlag = true;
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroups", "get groups error , rest response code:" + code);
						throw new JXException();
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroups", "http response status code:" + statusCode);
					if (statusCode == 401 && attempt <= 1) {
						attempt++;
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroups", "request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
					} else {
						throw new JXException("get tansfer workgroup code:" + statusCode);
					}
				}
			}
			return workgroups;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "transferGroups", "get groups list occur error.", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "get groups timeout.");
			}
			throw new JXException("get groups failed.");
		} 
	} 
	
	/**
	 * 工作组会话邀请的监听  <br/>
	 * 
	 */
	private WorkgroupInvitationListener invitationListener = new WorkgroupInvitationListener() {
		@Override
		public void invitationReceived(WorkgroupInvitation invitation) {
			String from = invitation.getGroupChatName();
			String sessionId = getSessionIdFromJid(from);
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "workgroup invitation incoming ... , sessionId:" + sessionId);
			
			OfferExtension offerExtension = invitation.getOffer();
			
			// Room listeners are attached before joining, so presences that arrive during the join
			// are seen.
			MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(from);
			
			String username = null;
			
			try {
				synchronized (lock) {
					multiUserChat.addParticipantStatusListener(participantListener);
					multiUserChat.addUserStatusListener(userStatusListener);
					String type = invitation.getType();
					String key = null;
					
					JXConversation csConversation = null;
					JXConversation userConversation = null;
					// For transfers, the conversation is keyed by the user JID the invitation
					// carries and gets location, channel, session and evaluation fields plus an
					// empty preview.
					if ("transfer".equals(type)) { 
						String from2 = invitation.getUserJID();
						String userBareJid = XmppStringUtils.parseBareJid(from2);//获取用户信息
						key = JIDUtil.getKeyFromJid(userBareJid);
						username = JIDUtil.getPrefixUsernameFromJid(userBareJid);
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", 
								"the type is transfer ,get ip information, "
								+ "ipLocator:" + invitation.getIpLocator()
								+ ", sequence:" + invitation.getSequence()
								+ ", username:" + key);
						csConversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
						String skillsId = getSkillsIdFromJid(invitation.getWorkgroupName());
						csConversation.setIp(invitation.getIp());
						csConversation.setIpLocator(invitation.getIpLocator());
						csConversation.setSequence(invitation.getSequence());
						csConversation.setChannel(invitation.getResource());
						csConversation.setSkillsId(skillsId);
						csConversation.setSessionId(sessionId);
						csConversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
						csConversation.setDate(System.currentTimeMillis());
						csConversation.setEvaluated(invitation.isSendSatisfySurvey());
						csConversation.setMessageType(JXMessage.Type.TEXT);
						csConversation.setBody("");
					}
					// When an offer extension is present, it supplies the key instead, overriding
					// the transfer key. Recall invitations also copy location and channel data
					// here.
					if(null != offerExtension) {				
						String userBareJid = offerExtension.getUserJID();
						String userNameFromJid = JIDUtil.getKeyFromJid(userBareJid);
						username = JIDUtil.getPrefixUsernameFromJid(userBareJid);
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "userBareJid=" + userBareJid + ",username=" + userNameFromJid);
						userConversation = JXChatManager.getConversation(userNameFromJid, JXMessage.ChatType.CUSTOMER_SERVICE);
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "conversation:" + userConversation);
						userConversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
						userConversation.setSessionId(sessionId);
						String skillsId2 = getSkillsIdFromJid(invitation.getWorkgroupName());
						userConversation.setSkillsId(skillsId2);
						userConversation.setMessageType(JXMessage.Type.TEXT);
						userConversation.setBody("");
						userConversation.setDate(System.currentTimeMillis());
						//加入recall会话时需要此信息
						if ("recall".equals(type)) {
							JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "the type is recall ,get ip information.");
							userConversation.setIp(invitation.getIp());
							userConversation.setIpLocator(invitation.getIpLocator());
							userConversation.setSequence(invitation.getSequence());
							userConversation.setChannel(invitation.getResource());
							userConversation.setDate(System.currentTimeMillis());
						}
						key = userNameFromJid;
					}
					
					
					// Customer info is fetched before joining, while the lock is held. If the
					// fetch fails, the join never happens and the failure path runs.
					getCustomerInfo(JIDUtil.getUsernameFromPrefixName(key));
					
					try {
						// One retry after a missing reply. A second NoResponseException reaches
						// the catch, which only logs it: listeners stay registered and nothing is
						// saved or notified.
						multiUserChat.join(getJidNode(connection.getUser()));
					} catch (SmackException.NoResponseException e) {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "join session:" + sessionId + " no response, now rejoin.");
						multiUserChat.join(getJidNode(connection.getUser()));
					}
					
					if (csConversation != null) {
						JXEntityFactory.getInstance().getConversationManager().saveConversation(csConversation);
					}
					if (userConversation != null) {
						JXEntityFactory.getInstance().getConversationManager().saveConversation(userConversation);
					}
					
					if (!joinedSessionIds.contains(from)) {
						joinedSessionIds.add(from);
					}
					
					// Listener status is 2 for recall, 5 for transfer and 1 otherwise.
					final String type2 = type;
					final String chatKey = key;
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							int status = 1;
							if("recall".equals(type2)) {
								status = 2;
							} else if("transfer".equals(type2)) {
								status = 5;
							}
							Iterator<JXMcsSessionListener> iterator = sessionListeners.iterator();
							while (iterator.hasNext()) {
								JXMcsSessionListener listener = iterator.next();
								listener.onSessionStatus(status, sessionId, chatKey);
							}
						}
					});
					// The session is marked as started only after a successful join and save.
					JXChatManager.getInstance().markSessionStart(sessionId, username);
				}
			} catch (final Exception e) {
				final String chatUsername = username;
				// Failure path for anything but a timeout: room listeners are removed, the row
				// matched by skills id and session id is marked Deactived and, when found (id -1
				// means none), removed through the conversation manager; the room leaves
				// joinedSessionIds, and listeners get status 4 with end code 1820.
				if (!(e instanceof SmackException.NoResponseException)) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "occur exception, sessionId:" + sessionId, e);
					multiUserChat.removeParticipantStatusListener(participantListener);
					multiUserChat.removeUserStatusListener(userStatusListener);
					
					try {
						String skillsId = getSkillsIdFromJid(agentSession.getWorkgroupJID());
						int id = JXEntityFactory.getInstance().getConversationDao().updateSessionStatus(skillsId, sessionId, JXConversation.SessionStatus.Deactived);
						if (id != -1) {
							JXEntityFactory.getInstance().getConversationManager().removeConversationInternal(id, false, false, true);
						}
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "but join exception ,update session status to deactived, rowId:" + id, e);
					} catch (Exception e1) {
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", e1.getMessage(), e1);
					}
					
					if (joinedSessionIds.contains(from)) {
						joinedSessionIds.remove(from);
					}
					if (sessionListeners != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								String sessionId = getSessionIdFromJid(from);
								for (JXMcsSessionListener listener : sessionListeners) {
									listener.onSessionStatus(4, sessionId, chatUsername);
									listener.onSessionEndED(sessionId, 1820);
								}
							}
						});
					}
				} else {
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "invitation", "join session timeout, sessionId:" + sessionId);
				}

			}
		}
	};
	
	/**
	 * Roster events: additions notify 1, removals drop the agent's conversation and notify 2,
	 * updates rename conversations and notify 3, presence changes notify 3, and self-updates only
	 * refresh agentNickname.
	 */
	private AgentRosterListener agentRosterListener = new AgentRosterListener() {
		public void agentAdded(final String agentJid) {
			Presence presence = agentRoster.getPresence(agentJid);
			String agentUserName = JIDUtil.getUsernameFromJid(presence.getFrom());
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "memberAdded", "userId = " + agentUserName);
			if (memberListener != null) {
				memberListener.onMemberChanged(1);
			}
		}

		public void agentRemoved(final String agentJid) {
			String agentUserName = JIDUtil.getUsernameFromJid(agentJid);
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "memberRemoved", "userId = " + agentUserName);
			
			JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().findConversation(agentUserName, false);
			if (conversation != null){
				JXEntityFactory.getInstance().getConversationManager().removeConversation(conversation.getId(), true);
			}
			
			if (memberListener != null) {
				memberListener.onMemberChanged(2);
			}
		}

		public void agentSelfUpdated(final AgentStatusRequest.Item item){
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "agentSelfUpdated", "name = " + item.getName());
			agentNickname = item.getName();
		}

		public void agentUpdated(final AgentStatusRequest.Item item){
			 final String userId = JIDUtil.getUsernameFromJid(item.getJID());
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "memberUpdated", "userId = " + userId + ", name = " + item.getName());
			
			JXConversation findConversation = JXEntityFactory.getInstance().getConversationManager().findConversation(userId, false);
			if (findConversation != null) {
				findConversation.setNickname(item.getName());
				JXEntityFactory.getInstance().getConversationDao().updateById(findConversation.getId(), item.getName());
			}
			
			if (memberListener != null) {
				memberListener.onMemberChanged(3);
			}
		}

		@Override
		public void presenceChanged(final Presence presence) {
			StringBuilder sb = new StringBuilder();
			sb.append("member status = ").append((presence.getType() == Presence.Type.available) ? "online" : "offline");
			sb.append(", is invisible = ").append(presence.getMode() == Presence.Mode.dnd ? "true" : "false");
			String userId = JIDUtil.getUsernameFromJid(presence.getFrom());
			sb.append(", userId:").append(userId);
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "memberStatusChanged", sb.toString());
			
			if (memberListener != null) {
				memberListener.onMemberChanged(3);
			}
		}
		
	};
	
	/**
	 * Current waiting visitors. The queue callbacks replace it wholesale, and getQueueSessions and
	 * recallVisitorInternal read it, all under this list's monitor.
	 */
	private List<JXMcsUser> queueUsers = new ArrayList<JXMcsUser>();
	
	/**
	 * 设置客服组等待会话的监听  <br/>
	 * 
	 */
	private QueueUsersListener queueUsersListener = new QueueUsersListener() {
		@Override
		public void statusUpdated(final WorkgroupQueue queue, WorkgroupQueue.Status status){
			// Ignored when no agent session exists. Otherwise the queue is rebuilt from the
			// queue's iterator, and a null iterator empties it.
			if (agentSession == null) {
				return;
			}
			Iterator<QueueUser> iterator = queue.getUsers();
			List<JXMcsUser> alist = new ArrayList<JXMcsUser>();
			List<JXMcsSession> allSessions = new ArrayList<JXMcsSession>();
			
			synchronized (queueUsers) {
				if(iterator != null) {
					while(iterator.hasNext()) {
						QueueUser queueUser = iterator.next();
						JXMcsUser jxMcsUser = new JXMcsUser();
						String userName = JIDUtil.getUsernameFromJid(queueUser.getUserID());
						jxMcsUser.setUsername(userName);
						jxMcsUser.setJoinDate(queueUser.getQueueJoinTimestamp());
						jxMcsUser.setQueuePosition(queueUser.getQueuePosition());
						jxMcsUser.setQueueState(queue.getStatus().toString());
						jxMcsUser.setSessionID(queueUser.getSessionID());
						jxMcsUser.setIp(queueUser.getIp());
						jxMcsUser.setIpLocator(queueUser.getIpLocator());
						jxMcsUser.setSequence(queueUser.getSequence());
						jxMcsUser.setResource(queueUser.getResource());
						String appName = getAppNameFromJid(queueUser.getUserID());
						jxMcsUser.setAppName(appName);
						alist.add(jxMcsUser);
						
						JXMcsSession session = new JXMcsSession();
						session.setMcsUser(jxMcsUser);
						allSessions.add(session);
						
					}
				}
				queueUsers.clear();
				queueUsers.addAll(alist);
				
				// Listeners run on this callback thread while the monitor is held, so another
				// thread calling getQueueSessions waits until every listener returns.
				for (JXUserQueueListener userQueueListener : userQueueListeners) {
					userQueueListener.onQueueStatusUpdated(allSessions);
				}
			}
		}
		@Override
		public void usersUpdated(final WorkgroupQueue queue, Set<QueueUser> users){
			// A null set returns without touching the queue, unlike statusUpdated, which empties
			// it on a null iterator.
			if (users == null) {
				return;
			}
			if (agentSession == null) {
				return;
			}
			synchronized (queueUsers) {
				List<JXMcsUser> alist = new ArrayList<JXMcsUser>();
				List<JXMcsSession> allSessions = new ArrayList<JXMcsSession>();
				for (QueueUser queueUser : users) {
					JXMcsUser jxMcsUser = new JXMcsUser();
					String userName = JIDUtil.getUsernameFromJid(queueUser.getUserID());
					jxMcsUser.setUsername(userName);
					jxMcsUser.setJoinDate(queueUser.getQueueJoinTimestamp());
					jxMcsUser.setQueuePosition(queueUser.getQueuePosition());
					jxMcsUser.setQueueState(queue.getStatus().toString());
					jxMcsUser.setSessionID(queueUser.getSessionID());
					jxMcsUser.setIp(queueUser.getIp());
					jxMcsUser.setIpLocator(queueUser.getIpLocator());
					jxMcsUser.setSequence(queueUser.getSequence());
					jxMcsUser.setResource(queueUser.getResource());
					// User JIDs must contain "#" and "_" for getAppNameFromJid; a malformed one
					// throws out of the callback.
					String appName = getAppNameFromJid(queueUser.getUserID());
					jxMcsUser.setAppName(appName);
					
					alist.add(jxMcsUser);
					
					JXMcsSession session = new JXMcsSession();
					session.setMcsUser(jxMcsUser);
					allSessions.add(session);
				}
				queueUsers.clear();
				queueUsers.addAll(alist);
				
				// Listeners get onUserQueue here, whereas statusUpdated calls
				// onQueueStatusUpdated; both pass the full rebuilt list.
				for (JXUserQueueListener queueListener : userQueueListeners) {
					queueListener.onUserQueue(allSessions);
				}
			}
		}
		@Override
		public void averageWaitTimeUpdated(WorkgroupQueue queue, int averageTime) {
			
		}
		@Override
		public void oldestEntryUpdated(WorkgroupQueue queue, Date date) {
			
		}
	};

	/**
	 * Cached agent name. It is filled on enter, by agentSelfUpdated, by getMaxRecv when empty, and
	 * by getAgentNickName; it is cleared on exit and on resetState(true).
	 */
	private String agentNickname = null;
	/**
	 * 设置连接状态的监听  <br/>
	 * 
	 */
	private ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
		
		}
		@Override
		public void connectionClosed() {

		}
		@Override
		public void connected(XMPPConnection connection) {
		
		}
		
		@Override
		public void authenticated(XMPPConnection connection, boolean resumed) {
			// Runs after each authentication and acts only while a workgroup is remembered. It
			// re-enters with authenticated true, so stored conversations are not reloaded.
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "authenticated", "currentSkillsId:" + currentWorkgroup + ", resumed:" + resumed);
			if (currentWorkgroup != null) {
				//重连后重新进入当前企业组
				boolean entered = false;
				try {
					enterWorkGroupInternal(currentWorkgroup, true);
					entered = true;
				} catch (JXException e) {
					JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "authenticated", "enter workgroup exception :" + e + " error code = " + e.getErrorCode());
					boolean retry = false;
					// Codes 1002, 1829 and 1830 get one more attempt; other codes fail at once. On
					// a final failure the listener, when set, gets onEnterError and the session is
					// logged out.
					if (e.getErrorCode() == 1002) {
						retry = true;
					} else if (e.getErrorCode() == 1829) {
						retry = true;
					} else if (e.getErrorCode() == 1830) {
						retry = true;
					} 
					
					if (retry) {
						try {
							enterWorkGroupInternal(currentWorkgroup, true);
							entered = true;
						} catch (JXException e2) {
							JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "authenticated", "reenter workgroup failed, code:" + e.getErrorCode());
							if (reconnEnterGroupListener != null) {
								reconnEnterGroupListener.onEnterError(currentWorkgroup.getSkillsId(), e.getErrorCode());
								JXEntityFactory.getInstance().getSession().logout();
							}
						}
					} else {
						if (reconnEnterGroupListener != null) {
							reconnEnterGroupListener.onEnterError(currentWorkgroup.getSkillsId(), e.getErrorCode());
							JXEntityFactory.getInstance().getSession().logout();
						}
					}
					
				}
				
				if (entered) {
					if (reconnEnterGroupListener != null) {
						reconnEnterGroupListener.onEnterSuccess(currentWorkgroup.getSkillsId());
					}
					
					try {
						JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "authenticated", "invisible : " + invisible);
						if (invisible) {
							agentSession.setStatus(Presence.Mode.dnd, "Do not disturb.");
						}
					} catch (Exception e) {
						JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "authenticated", " set invisible exception,", e);
					}
					
					//重新加入会话
					if (joinedSessionIds !=null && multiUserChatManager != null) {
						for (int i = 0; i < joinedSessionIds.size(); i++) {
							String roomJid = joinedSessionIds.get(i);
							MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(roomJid);
							try {
								multiUserChat.addParticipantStatusListener(participantListener);
								multiUserChat.addUserStatusListener(userStatusListener);
								if (!multiUserChat.isJoined()) {
									multiUserChat.join(getJidNode(connection.getUser()));
								}
							} catch (Exception e) {
								JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "authenticated", 
										"reconnectionSuccessful, rejoin session exception, session:" + getSessionIdFromJid(roomJid));
								
								if (e instanceof XMPPException.XMPPErrorException) {
									multiUserChat.removeParticipantStatusListener(participantListener);
									multiUserChat.removeUserStatusListener(userStatusListener);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void reconnectionSuccessful() {
			
		}
		@Override
		public void reconnectionFailed(Exception e) {
			
		}

		@Override
		public void reconnectingIn(int seconds) {
			
		}
	};

	/**
	 * 会话成员状态的监听  <br/>
	 * 
	 */
	private ParticipantStatusAdapter participantListener = new ParticipantStatusAdapter() {
		@Override
		public void banned(String participant, String actor, String reason) {
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "banned", "had participant banned, participant:" + participant + ", actor:" + actor);
		}

		@Override
		public void joined(String participant, Presence presence) {
			// Ignores the agent itself and other agents (nicknames with the agent prefix). A
			// visitor joining marks its conversation Actived with this session id, saves it, and
			// notifies status 3.
			String nickname = XmppStringUtils.parseResource(participant);
			JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "joined", "member joined, username:" + nickname);
			String currentXmppUsername = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
			String roomJid = XmppStringUtils.parseBareJid(participant);
			final String sessionId = getSessionIdFromJid(roomJid);
			if (!nickname.equals(currentXmppUsername)) {
				if (nickname.startsWith(JXConfigManager.getInstance().getAgentPrefix())) {
					JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "joined", "the user is agent ,ignore.");
				} else {
					final String key = JIDUtil.getKeyFromJid(nickname);
					JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "joined", "conversation key=" + key);
					synchronized (lock) {
						JXConversation conversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
						conversation.setSessionStatus(JXConversation.SessionStatus.Actived);
						conversation.setSessionId(sessionId);
						JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								for (JXMcsSessionListener listener : sessionListeners) {
									listener.onSessionStatus(3, sessionId, key);
								}
							}
						});
					}
				}
			}
		}

		@Override
		public void kicked(String participant, String actor, String reason) {
			String usernameFromPrefixName = JIDUtil.getUsernameFromPrefixName(XmppStringUtils.parseResource(participant));
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "kicked", "had participant kicked, participant:" + usernameFromPrefixName);
		}

		@Override
		public void left(String participant) {
			// Waits for the participant's next presence instead of acting now, and the one-shot
			// listener removes itself first. Only an unavailable presence changes anything.
			String roomJid = XmppStringUtils.parseBareJid(participant);
			final MultiUserChat chat = multiUserChatManager.getMultiUserChat(roomJid);
			final String nickname = XmppStringUtils.parseResource(participant);
			final String sessionId = getSessionIdFromJid(roomJid);
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", "has member left:" + nickname + ", sessionId:" + sessionId);
			if (!nickname.equals(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername())) {
				if (nickname.startsWith(JXConfigManager.getInstance().getAgentPrefix())) {
					JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", "the user is agent ,ignore.");
				} else {
					//等待该成员的下一个presence，判断是离线还是主动离开
					chat.addParticipantListener(new PresenceListener() {
						@Override
						public void processPresence(Presence presence) {
							chat.removeParticipantListener(this);
							String skillsId = getSkillsIdFromJid(agentSession.getWorkgroupJID());
							if (presence.getType() == Presence.Type.unavailable) {
								final String key = JIDUtil.getKeyFromJid(nickname);
								JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", "ignore prefix, userName:" + key);
								// A status other than "xOut" is handled under the lock, an "xOut"
								// status without it. Both mark the conversation Disconneted with
								// this session, save it, and send onSessionUserOffline.
								if (!"xOut".equals(presence.getStatus())) {
									synchronized (lock) {
										JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", "member offline , username:" + nickname);
										try {
											JXConversation conversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
											if (conversation != null) {
												conversation.setSkillsId(skillsId);
												conversation.setSessionId(sessionId);
												conversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
												JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
											}
										} catch (Exception e) {
											JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", e.getMessage(), e);
										}
										mainHandler.post(new Runnable() {
											@Override
											public void run() {
												for (JXMcsSessionListener listener : sessionListeners) {
													listener.onSessionUserOffline(sessionId, key);
												}
											}
										});
									}
								} else {
									JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", "member leave Out , username:" + nickname);
									try {
										JXConversation conversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
										if (conversation != null) {
											conversation.setSkillsId(skillsId);
											conversation.setSessionId(sessionId);
											conversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
											JXEntityFactory.getInstance().getConversationManager().saveConversation(conversation);
										}
									} catch (Exception e) {
										JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "sessionleft", e.getMessage(), e);
									}
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											for (JXMcsSessionListener listener : sessionListeners) {
												listener.onSessionUserOffline(sessionId, key);
											}
										}
									});
								}
							}
						}
					});
				}
			}
		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "nicknameChanged", "had participant nicknameChanged, participant:" + participant + ", newNickname:" + newNickname);
		}
	};

	/**
	 * 客服自身在会话中的状态监听  <br/>
	 * 
	 */
	private UserStatusAdapter userStatusListener = new UserStatusAdapter() {
		@Override
		public void banned(String roomJid, String actor, String reason) {}
		
		@Override
		public void kicked(String roomJid, String nickname, String reason) {
			// The agent itself was removed from the room. The conversation found by session id is
			// marked Deactived, removed through the conversation manager and updated through the
			// DAO, and listeners get status 4 with end code 1824. The session is reported even
			// when no row matches.
			final String sessionId = getSessionIdFromJid(roomJid);
			JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "transfKick", "customer transfer success, sessionId = " + sessionId + ", actor = " + nickname + ", reason:" + reason);
			long rowId = JXEntityFactory.getInstance().getConversationDao().getIdBySessionId(sessionId);
			// -1 means no stored conversation exists for this session.
			if (rowId != -1L) {
				synchronized (lock) {
					final JXConversation conversation = JXEntityFactory.getInstance().getConversationManager().getConversationById(rowId);
					if (conversation != null) {
						conversation.setSessionStatus(JXConversation.SessionStatus.Deactived);
					}
					
					//内部实现移除会话
					JXEntityFactory.getInstance().getConversationManager().removeConversationInternal(rowId, false, false, true);
					
					int update = JXEntityFactory.getInstance().getConversationDao().updateSessionStatus(rowId, JXConversation.SessionStatus.Deactived);
					JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "transfKick", "updateMcsSessionStatus Deactived,count:" + update + ",conversationId:" + rowId);	
					
					// chatKey is null when the manager holds no conversation for the row.
					final String chatKey = conversation != null ? conversation.getKey() : null;
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							for (JXMcsSessionListener listener : sessionListeners) {
								listener.onSessionStatus(4, sessionId, chatKey);
								listener.onSessionEndED(sessionId, 1824);
							}
						}
					});
				}
			}
			
			JXChatManager.getInstance().reportSession(sessionId);
			
		}
	};
	/**
	 * Matches error-type messages that carry a workgroup transfer extension; attachConnection
	 * registers it together with transferErrorListener.
	 */
	private final AndFilter transferErrorFilter = new AndFilter(MessageTypeFilter.ERROR, 
            new StanzaExtensionFilter("transfer", "http://jabber.org/protocol/workgroup")); 
	
	/**
	 * 设置转移错误的监听  <br/>
	 * 
	 */
	private  final StanzaListener transferErrorListener = new StanzaListener(){

		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			// Maps the error condition to a code: recipient_unavailable gives 1809, not_allowed
			// 1819, gone 1828, and anything else, or no error element, 9999.
			if (packet instanceof Message) {
				Message message = (Message) packet;
				int errorCode = 9999;
				XMPPError error = message.getError();
				if (error != null) {
					switch (error.getCondition()) {
					case recipient_unavailable:
						errorCode = 1809;
						break;
					case not_allowed:
						errorCode = 1819;
						break;
					case gone:
						errorCode = 1828;
						break;
					default:
						errorCode = 9999;
						break;
					}
				}
				
				// The sender JID yields the origin skills id, which is only logged.
				String fromSkillsId = getSkillsIdFromJid(message.getFrom());
				final String skillsId = fromSkillsId;
				RoomTransfer extension = (RoomTransfer) message.getExtension("transfer", "http://jabber.org/protocol/workgroup");
				final String sessionId = extension.getSessionID();
				RoomTransfer.Type typeEnum = extension.getType();
				// Agent transfers report kind 2 with the target agent's display name from the
				// agents cache (null when getCsMembers has not run). Group transfers report kind 1
				// with the target skills id.
				if (typeEnum == RoomTransfer.Type.user) {
					String userName = JIDUtil.getUsernameFromJid(extension.getInvitee());
					final String customerNickname = getAgentDisplayName(userName);
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferErrorProcess", "transfer failed, customer nickname:" + customerNickname + ", skillsId:" + skillsId + ", sessionID:" + sessionId + ", error:" + (error != null ? error.getCondition() : "not error text."));

					final int code = errorCode;
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "transferErrorProcess", "sessionListeners size = " + sessionListeners.size());
							for (JXMcsSessionListener listener : sessionListeners) {
								listener.onSessionTransferFailed(sessionId, 2, customerNickname, code);
							}
						}
					});
				} else if(typeEnum == RoomTransfer.Type.workgroup){
					final String skilledId = getSkillsIdFromJid(extension.getInvitee());
					JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "transferErrorProcess", "transfer failed, inviteSkillsId:" + skilledId + ", skillsId:" + skillsId + ", sessionID:" + sessionId + ", error:" + (error != null ? error.getCondition() : "not error text."));
					final int code = errorCode;
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "transferErrorProcess", "sessionListeners size = " + sessionListeners.size());
							for (JXMcsSessionListener listener : sessionListeners) {
								listener.onSessionTransferFailed(sessionId, 1, skilledId, code);
							}
						}
					});
				}
			}
		}
		
	};

	private OfferListener offerListener = new OfferListener() {

		@Override
		public void offerReceived(Offer offer) {
			// Listeners get status 0 before the offer is accepted. The offer is then accepted,
			// transfer offers through acceptTransferOffer, and the conversation is filled under
			// the lock. An offer already accepted only triggers the notification.
			String skillsId = getSkillsIdFromJid(offer.getWorkgroupName());
			final String sessionId = offer.getSessionID();
			String userBareJid = XmppStringUtils.parseBareJid(offer.getUserJID());
			String userNameFromJid = JIDUtil.getKeyFromJid(userBareJid);
			final String key = userNameFromJid;
			if (sessionListeners != null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							for (Iterator iterator = sessionListeners.iterator(); iterator.hasNext();) {
								JXMcsSessionListener listener = (JXMcsSessionListener) iterator.next();
								listener.onSessionStatus(0, sessionId, key);
							}
						}
					});
				}
			}
			
			try {
				if (!offer.isAccepted()) {
					String ip = offer.getIp();
					String ipLocator = offer.getIpLocator();
					String sequence = offer.getSequence();
					String resource = offer.getResource();
					
					JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "offerRecv", "offer recv ,offer ip info:, ip :" + ip + ", ipLocator:" + ipLocator + ", sequence:" + sequence + ", resource:" + resource + ", sessionID:" + sessionId);
					// The conversation is fetched before accepting but written only after the
					// accept succeeds.
					JXConversation conversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
					if (offer.getContent() instanceof TransferRequest) {
						TransferRequest transferRequest = (TransferRequest) offer.getContent();
						JXLog.i(JXLog.Module.mcs, "JXMcsServiceManager", "offerRecv", "the offer is transfer offer, inviter: " +  transferRequest.getInviter() + ", room:" + transferRequest.getRoom());
						offer.acceptTransferOffer();
					} else {
						offer.accept();
					}
					
					synchronized (lock) {
						conversation.setIp(ip);
						conversation.setIpLocator(ipLocator);
						conversation.setSequence(sequence);
						conversation.setChannel(offer.getResource());
						conversation.setSkillsId(skillsId);
						conversation.setSessionId(sessionId);
						conversation.setSessionStatus(JXConversation.SessionStatus.Disconneted);
						conversation.setDate(System.currentTimeMillis());
						conversation.setMessageType(JXMessage.Type.TEXT);
						conversation.setBody("");
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "offerRecv", "accept offer error=>request sessionID = " + offer.getSessionID() , e);
				
				// A failed accept marks the row for this skills id and session Deactived;
				// listeners are not told.
				int rowId = JXEntityFactory.getInstance().getConversationDao().updateSessionStatus(skillsId, sessionId, JXConversation.SessionStatus.Deactived);
				JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "offerRecv", "offerReceived, but accept exception ,update session status to deactived, rowId:" + rowId, e);
			}
		}

		@Override
		public void offerRevoked(RevokedOffer revokedOffer) {
			// Listeners get status 4 and end code 1820 with the visitor key, which is computed on
			// the main thread.
			JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "offerRevoked", "offerRevoked, workGroupName:" + revokedOffer.getWorkgroupName() + ", userJID:" + revokedOffer.getUserJID());
			if (sessionListeners != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						String userBareJid = XmppStringUtils.parseBareJid(revokedOffer.getUserJID());
						String userNameFromJid = JIDUtil.getKeyFromJid(userBareJid);
						for (JXMcsSessionListener listener : sessionListeners) {
							
							listener.onSessionStatus(4, revokedOffer.getSessionID(), userNameFromJid);
							listener.onSessionEndED(revokedOffer.getSessionID(), 1820);
						}
					}
				});
			}
		}
		
	};
	private synchronized void recallVisitorInternal(JXMcsSession session, boolean confirm) throws JXException {
		// Recalls a visitor whose session ended. It refuses with 1827 while the visitor waits in
		// the queue, and with 1826 while the local conversation still has a session id and is not
		// Deactived; otherwise it sends a RecallIQ to the workgroup.
		String usernameString = null;
		try {
			checkConnected();
			JXVisitorConversation visitorConversation = session.getVisitorConversation();
			
			usernameString = visitorConversation.getVisitor();
		    // Visitor JID "e1#app_user@host", built from the enterprise, the visitor
		    // conversation's app and user name, and the service. Its key locates the local
		    // conversation.
		    String userId = JXConfigManager.getInstance().getEnterpriseId()+"#"+visitorConversation.getAppName()+"_"+usernameString+"@"+connection.getServiceName();
			
		    String key = JIDUtil.getKeyFromJid(userId);
			JXConversation conversation = JXChatManager.getConversation(key, JXMessage.ChatType.CUSTOMER_SERVICE);
			
			//如果在排队中
			if (queueUsers != null) {
				synchronized (queueUsers) {
				for (int i = 0; i < queueUsers.size(); i++) {
					JXMcsUser queueUser = queueUsers.get(i);
					if (queueUser.getUsername().equals(usernameString)) {
						throw new JXException(1827, "visitor in queue.");
					}
				}
				}
			}
			
		    
			if (conversation.getSessionStatus() == JXConversation.SessionStatus.Deactived || TextUtils.isEmpty(conversation.getSessionId())) {
				
				RecallIQ offer = new RecallIQ(userId);
				if (confirm) {
					offer.setAction("confirm");
				}
				offer.setType(IQ.Type.set); 
				offer.setTo(agentSession.getWorkgroupJID());
				// Channel number and name come from the visitor conversation; an empty name is
				// sent as "".
				offer.setChannelNo(session.getVisitorConversation().getChannelNo());
				String ccName = (TextUtils.isEmpty(session.getVisitorConversation().getChannelName()) ?"":session.getVisitorConversation().getChannelName());
				offer.setChannelName(ccName);
				
				// Waits for the reply. The descriptive text of a not_allowed refusal selects the
				// error below.
				connection.createPacketCollectorAndSend(offer).nextResultOrThrow();
				
				
				JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "recallVisitor", "recall user send packet completed, userID:" + userId);
			} else {
				throw new JXException(1826,"recall visitor has session in local.");
			}
		} catch (SmackException.NoResponseException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "recallVisitor", "recall user , server no response exception.", e);
			throw new JXException(1002, "server no response exception.");
		} catch (SmackException.NotConnectedException e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "recallVisitor", "recall user , notConnected exception.", e);
			throw new JXException(1009, "not connected exception.");
		} catch (Exception e) {
			JXLog.e(JXLog.Module.mcs, "JXMcsServiceManager", "recallVisitor", "recall user exception, userID:" + usernameString, e);
			String messageString = e.getMessage();
			
			if (e instanceof XMPPException.XMPPErrorException) {
				XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
				if (error != null && error.getCondition() == XMPPError.Condition.not_allowed) {
					String desc = error.getDescriptiveText(null);
					JXLog.d(JXLog.Module.mcs, "JXMcsServiceManager", "recallVisitor", "extra text:" + desc);
					// "offline" gives 1804. "busy!@#s42" splits on "!@#" into "busy" and "s42" and
					// gives 1807 with message "s42"; "confirm!@#s42" gives 1816 the same way.
					// Other not_allowed texts and other XMPP errors give the generic recall
					// failure.
					if ("offline".equals(desc)) {
						throw new JXException(1804, "the user is offline, now can't recall.");
					} else if(desc != null && desc.startsWith("busy!@#")) {
						String[] temp = desc.split("!@#");
						String sessionId = temp[1];

                        throw new JXException(1807, sessionId);
					} else if(desc != null && desc.startsWith("confirm!@#")) {
						String[] temp = desc.split("!@#");
						String sessionId = temp[1];
						throw new JXException(1816, sessionId);
					} else {
						JXLog.w(JXLog.Module.mcs, "JXMcsServiceManager", "recallVisitor", "recall has other exception with not_allowed, descText:" + desc);
					}
				}			
				throw new JXException("recall failed, error message:" + messageString);
			} else if(e instanceof JXException) {
				throw (JXException) e;
			} else {
				throw new JXException("the user can't recall.");
			}

		} 
	}
}

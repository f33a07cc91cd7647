package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.ConversationInfo;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.factory.ClientMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.cache.ExpiringCache;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 会话基类
 * 
 */
public abstract class ConversationManager {
	
	protected final String name = "conversation";
	
	protected ExpiringCache<String, JXConversation> conversationCache;
	protected ExpiringCache<String, JXConversation> temporaryCache;
	protected List<JXConversation> conversationList = null;
	protected boolean loaded = false;
	protected final Object temporaryLock = new Object();

	protected ConversationManager() {
		conversationCache = CacheFactory.createCache("Conversation");
		conversationCache.setExpiration(-1);
		temporaryCache = CacheFactory.createCache("TemporaryConversation");
		temporaryCache.setExpiration(-1);
		conversationList = Collections.synchronizedList(new ArrayList<JXConversation>());
	}

	private void removeFromCaches(String key, boolean strongly) {
		if (conversationCache.containsKey(key)) {
			conversationCache.remove(key);
		}

		if (temporaryCache.containsKey(key)) {
			if (strongly) {
				temporaryCache.remove(key);
			} else {
				// just clear messages
				JXConversation cachedConversation = temporaryCache.get(key);
				if (cachedConversation != null && cachedConversation.getMessageList() != null) {
					cachedConversation.getMessageList().clear();
				}
			}
		}
	}

	/**
	 * 删除会话
	 */
	final int removeConversation(long id, boolean permanent) {
		return removeConversationInternal(id, permanent, true, true);
	}

	final int removeConversationInternal(long id, boolean permanent, boolean removeMessages, boolean strongly) {
		int result = 0;
		try {
			JXConversation conversation = null;
			
			synchronized (conversationCache) {
				Collection<JXConversation> values = conversationCache.values();
				for (JXConversation conv : values) {
					if (id == conv.getId()) {
						conversation = conv;
						break;
					}
				}
			}
			
			if (null == conversation) {
				synchronized (temporaryCache) {
					Collection<JXConversation> values = temporaryCache.values();
					for (JXConversation conv : values) {
						if (id == conv.getId()) {
							conversation = conv;
							break;
						}
					}
				}
			}
			
			JXLog.d(JXLog.Module.conversation, name, "remove" , "remove conversation=" + conversation);
			if (permanent) {
		        JXEntityFactory.getInstance().getMessageDao().deleteConversationMessages(conversation, true);
		        // Delete conversation and chat history
				JXEntityFactory.getInstance().getConversationDao().delete(id);
			}
			
			if (null != conversation) {
				if (removeMessages) {
					Collection<JXMessage> messageList = conversation.getMessageList();
					for (JXMessage message : messageList) {
						JXChatManager.getInstance().removeMessage(message.getMessageId());
					}
					conversation.getMessageList().clear();
				}
				
				if (ClientMode.isAgent()) {
					if (conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
						String key = conversation.getSkillsId() + "_" + conversation.getKey();
						removeFromCaches(key, strongly);
					} else {
						removeFromCaches(conversation.getUsername(), strongly);
					}
				} else {
					removeFromCaches(conversation.getUsername(), strongly);
				}

				Iterator<JXConversation> iterator = conversationList.iterator();
				while (iterator.hasNext()) {
					if (id == iterator.next().getId()) {
						iterator.remove();
						break;
					}
				}
				Collections.sort(conversationList);
			}

			result = 1;
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, name, "remove" , "id=" + id + ",db=" + permanent);
			JXLog.e(JXLog.Module.conversation, name, "remove" , e.getMessage(), e);
		}
		return result;
	}
	
	public final JXConversation getConversationById(long conversationid) {
		JXConversation conversation = null;
		for (JXConversation c : conversationCache.values()) {
			if (conversationid == c.getId()) {
				conversation = c;
				break;
			}
		}
		return conversation;
	}

	/**
	 * 根据用户名加载会话
	 * 
	 * @param username
	 * @return
	 */
	abstract JXConversation loadConversation(String username);

	/**
	 * 获取或创建会话
	 * 
	 * @param id
	 * @param chatType
	 * @return
	 */
	final JXConversation getOrCreateMucConversation(String id, JXMessage.ChatType chatType) {
		JXConversation conversation = null;
		try {
			conversation = conversationCache.get(id);
			if (null == conversation) {
				synchronized (temporaryLock) {
					conversation = temporaryCache.get(id);
					if (null != conversation) {
						return conversation;
					}

					String subject = null;
					switch (chatType) {
					case GROUP_CHAT:
						JXGroupChat groupChat = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(id);
						if (null != groupChat) {
							subject = groupChat.getSubject();
						} else {
							JXLog.e(JXLog.Module.conversation, name, "getmuc" , "not found group chat by id:" + id);
							return null;
						}
						break;
					case CHATROOM:
						ConversationInfo chatroom = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(id);
						if (null != chatroom) {
							subject = chatroom.getDescription();
						} else {
							JXLog.e(JXLog.Module.conversation, name, "getmuc" , "not found chatroom by id:" + id);
							return null;
						}
						break;
					default:
						break;
					}
					
					conversation = new JXConversation(id, chatType);
					conversation.setSubject(subject);
					temporaryCache.put(id, conversation);
				}
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, name, "getmuc" , "id=" + id + ",type=" + chatType);
			JXLog.e(JXLog.Module.conversation, name, "getmuc" , e.getMessage(), e);
		}
		return conversation;
	}

	/**
	 * 查找已加载会话
	 * 
	 * @param username
	 * @param create
	 * @return
	 */
	final JXConversation findConversation(String username, boolean create) {
		if (null != username) {
			username = username.toLowerCase();
		}
		JXConversation conversation = conversationCache.get(username);
		if (null == conversation) {
			synchronized (temporaryLock) {
				conversation = temporaryCache.get(username);
				if (conversation == null) {
					// Create a new conversation instance
					if (create) {
						JXMessage.ChatType type = JXMessage.ChatType.SINGLE_CHAT;
						conversation = new JXConversation(username, type);
						temporaryCache.put(username, conversation);
					}
				}
			}
		}
		return conversation;
	}

	public abstract void loadConversations();

	/**
	 * 添加或更新会话
	 * 
	 * @param conversation
	 */
	abstract void saveConversation(JXConversation conversation);
	
	/** 
	 * 会话添加到会话缓存
	 * 
	 * @param key
	 * @param conversation
	 */
	protected final void addToCache(final String key, JXConversation conversation) {
		synchronized (conversationCache) {
			if (!conversationCache.containsKey(key)) {
				JXLog.d(JXLog.Module.conversation, name, "addtocache", "add conversation to list, key=" + key + ",conversation=" + conversation);
				conversationCache.put(key, conversation);
				conversationList.add(conversation);
			}
		}
	}

	/**
	 * 转接后更新会话的技能组、会话ID和主题
	 */
	public final synchronized void updateAfterTransfer(String sessionId, String skillsId, String subject) {
		JXLog.d(JXLog.Module.conversation, name, "afterTransfered" , "sessionId=" + sessionId + ",skillsId=" + skillsId);
		JXConversation conversation = this.loadConversation(skillsId);
		conversation.setSkillsId(skillsId);
		conversation.setSessionId(sessionId);
		if (!TextUtils.isEmpty(subject)) {			
			conversation.setSubject(subject);
		}
		// 更新会话
		saveConversation(conversation);
	}
	
	abstract boolean handleIncomingMessage(JXMessage message, Message packet);

	/**
	 * 获取会话
	 * 
	 * @param username
	 */
	public abstract JXConversation getConversation(String username);

	/**
	 * 获取会话列表
	 * 
	 * @return
	 */
	public final List<JXConversation> getConversationList() {
		Collections.sort(conversationList);
		return conversationList;
	}

	public final void sortConversations() {
		Collections.sort(conversationList);
	}

	/**
	 * 获取总的未读消息数
	 * 
	 * 
	 * @return
	 */
	public final int getUnreadCount() {
		int unreadCount = 0;
		synchronized (conversationCache) {
			Collection<JXConversation> values = conversationCache.values();
			for (JXConversation conv : values) {
				unreadCount += conv.getUnreadCount();
			}
		}
		return unreadCount;
	}
	
	/**
	 * 删除所有会话
	 * 
	 * @return 删除前的会话数
	 */
	public final int clearAllConversations() {
		int count = 0;
		try {
			if (conversationList != null) {
				count = conversationList.size();
			}
			// Delete conversations and chat histories.
			JXEntityFactory.getInstance().getConversationDao().deleteAll();
			
			// Delete all messages
			JXChatManager.getInstance().clearMessages();
			
			// clear conversation cache
			conversationCache.clear();
			temporaryCache.clear();
			if (conversationList != null) {
				conversationList.clear();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, name, "removeall" , e.getMessage(), e);
		}
		return count;
	}

	final void reset() {
		if (conversationCache != null) {
			conversationCache.clear();
		}
		if (temporaryCache != null) {
			temporaryCache.clear();
		}
		if (conversationList != null) {
			conversationList.clear();
		}
		loaded = false;
	}
	
}

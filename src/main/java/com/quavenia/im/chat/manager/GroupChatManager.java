/*
 * Manages the client's XMPP multi-user chat groups: it joins rooms, keeps group metadata in
 * groupCache and the local group DAO, reconciles member lists with the server, and turns room
 * events into callbacks on the three listener lists. getInstance creates the single shared
 * instance, and init(connection) must run before join or fetchGroupMembers, because it sets
 * chatManager and registers the invitation listener and six stanza listeners. join registers
 * per-room listeners, resolves group data from the cache, then the local DB, then the server, and
 * joins under a nickname. A nickname conflict hands off to rejoinIfConflict, which retries with a
 * numbered suffix. Events read from custom "ts" extensions, from participant status changes or
 * from subject changes update the member, group and conversation tables before the listeners are
 * notified.
 */
package com.quavenia.im.chat.manager;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.callback.GroupEventListener;
import com.quavenia.im.callback.GroupMemberEventListener;
import com.quavenia.im.callback.GroupSubjectEventListener;
import com.quavenia.im.callback.ParticipantStatusAdapter;
import com.quavenia.im.callback.UserStatusAdapter;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.dao.MemberDao;
import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.LeaveExtension;
import com.quavenia.im.chat.common.message.MemberDestroyExtension;
import com.quavenia.im.chat.common.message.MemberInviteExtension;
import com.quavenia.im.chat.common.message.MemberKickExtension;
import com.quavenia.im.chat.common.message.NicknameChangeExtension;
import com.quavenia.im.chat.common.message.OutCastExtension;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.cache.ExpiringCache;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.ApplyListenter;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.MUCInvite;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

/**
 * Process-wide singleton; every callback below may run on a Smack thread and touches the shared
 * caches, the DAOs and the listener lists.
 */
public final class GroupChatManager {

	/**
	 * Created lazily by getInstance, which holds the class lock.
	 */
	private static GroupChatManager sInstance;

	private final String tag = "JXGroupChatManager";
	/**
	 * Set by init; checkConnection lets a null connection pass and throws only for a connection
	 * that exists but is down or unauthenticated.
	 */
	private XMPPConnection connection;
	/**
	 * Null until init runs; join, fetchGroupMembers, rejoinIfConflict and the invitation and
	 * application handlers all dereference it.
	 */
	MultiUserChatManager chatManager;
	/**
	 * Copy-on-write, so each dispatch loop iterates a snapshot and a listener that registers or
	 * unregisters during a callback causes no ConcurrentModificationException.
	 */
	List<GroupEventListener> groupEventListeners = new CopyOnWriteArrayList<>();
	List<GroupMemberEventListener> groupMemberListeners = new CopyOnWriteArrayList<>();
	List<GroupSubjectEventListener> groupSubjectListeners = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by group id, not by room JID; isGroupExists answers from this cache alone whenever it
	 * is non-null.
	 */
	public ExpiringCache<String, JXGroupChat> groupCache;
	/**
	 * Written only by fetchGroupChatFromServer, and only when the group had no row in the local DB
	 * yet.
	 */
	private ExpiringCache<String, JXGroupChat> groupInfoCache;

	private List<JXGroupChat> groupChats = null;
	/**
	 * Suffix that rejoinIfConflict appends to the nickname. It starts at 1, grows by one per
	 * conflict and is reset to 1 after a successful attempt, so "alice" is tried as "alice1", then
	 * "alice2".
	 */
	private int conflictRetryCount = 1;
	private boolean isInitialized = false;
	private boolean isRunning = false;
	
	/**
	 * Reads the local member table only; any exception is printed and null is returned, so callers
	 * cannot tell a missing row from a DB failure.
	 */
	public static JXMember getGroupMember(String groupId, String nickname){
		JXMember jxMemberFromLocalDB = null;
		try {
			jxMemberFromLocalDB = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, nickname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jxMemberFromLocalDB;
	}

	/**
	 * Handles MUC invitations for groups not yet in groupCache. Public invite types join the room,
	 * and an accepted application is reported as an approval instead of an invitation. Other typed
	 * invites join as a private room. The subject, a member refresh and the inviter's nickname are
	 * then resolved before onInvitationReceived fires.
	 */
	private InvitationListener invitationListener = new InvitationListener() {

		@Override
		public void invitationReceived(XMPPConnection conn, MultiUserChat room,
				String inviter, String reason, String password,
				Message message) {
			// Bare room JID; the group id is derived from it below.
			String mucJid = room.getRoom();
			// Invitations to session rooms (JID containing the wkgroup domain) are dropped before any
			// lookup.
			if (mucJid.contains(JXConfigManager.wkGroupDomain)) {
				return;
			}
			String groupId = JIDUtil.getMUCIdFromJid(mucJid);
			// An invitation for a group already cached is ignored entirely, with no join and no
			// callback.
			if (!isGroupExists(groupId)) {
				MultiUserChat muc = chatManager.getMultiUserChat(room.getRoom());
				// MUCInvite.from may yield null when the message lacks the invite extension; then
				// neither join branch runs, but the subject lookup and invitation callback still
				// do.
				MUCInvite mucInvite = MUCInvite.from(message);
				String username = ContactManager.getUsername(inviter);
				// invite to public room
				if (mucInvite != null) {
					if ("publicInvite".equals(mucInvite.getType())
							|| "publicInviteAccept".equals(mucInvite.getType())) {
						try {
							String groupsubject = null;
							// If the room is already joined, no approval is reported and control
							// falls through to the generic invitation callback.
							if (!muc.isJoined()) {
								join(groupId);

								// A successful join has just put the group into groupCache, so its
								// subject is normally available here.
								JXGroupChat jxGroupChat = groupCache.get(groupId);
								if (jxGroupChat != null)
									groupsubject = jxGroupChat.getSubject();
								
								if ("publicInviteAccept".equals(mucInvite
										.getType())) {
									for (GroupEventListener listener : groupEventListeners) {
										listener.onApplicationApproved(groupId,
												username, groupsubject);
									}
									// Returning here keeps an accepted application from also being
									// reported as a fresh invitation.
									return;
								}
							}
						} catch (Exception e) {
							// A failed join is only logged; the flow still continues to the
							// invitation callback below.
							JXLog.e(JXLog.Module.groupchat, tag,
									"invitationListener",
									"invitationReceived, can't join public room .",
									e);
							e.printStackTrace();
						}
					}
					// invite to private room
					else {
						try {
							join(groupId);
						} catch (Exception e) {
							JXLog.e(JXLog.Module.groupchat, tag,
									"invitationListener",
									"invitationReceived, can't join private room .",
									e);
							e.printStackTrace();
						}
					}
				}

				// Subject order: the room object, then groupCache, then a disco room-info query;
				// any exception in the fallback leaves an empty string.
				String groupsubject = muc.getSubject();
				if (TextUtils.isEmpty(groupsubject)) {
					RoomInfo roomInfo;
					try {
						JXGroupChat groupChat = groupCache.get(groupId);
						if (groupChat != null)
							groupsubject = groupChat.getSubject();
						if (TextUtils.isEmpty(groupsubject)) {
							roomInfo = chatManager.getRoomInfo(room.getRoom());
							groupsubject = roomInfo.getSubject();
						}
					} catch (Exception e) {
						e.printStackTrace();
						JXLog.e(JXLog.Module.groupchat, tag,
								"invitationListener",
								"invitationListener getSubject exception.", e);
						groupsubject = "";
					}
				}
				
				try {
					// Refreshes the local member table so the inviter can be looked up below;
					// fetchGroupMembers also joins the room itself when it is not joined yet.
					fetchGroupMembers(groupId);
				} catch (JXException e) {
					JXLog.e(JXLog.Module.groupchat, tag,
							"invitationListener", "get group member  exception.", e);
					e.printStackTrace();
				}

				JXMember jxMember = getGroupMember(groupId, username);
				// Falls back to the inviter's username when no member row or no nickname is found.
				String nickname = jxMember != null ? jxMember.getNickName() : null;
				if(nickname == null){
					nickname = username;
				}
				for (GroupEventListener listener : groupEventListeners) {
					listener.onInvitationReceived(groupId,
							groupsubject, nickname, reason);
				}
			}
		}
	};
	
	/**
	 * Attached as a participant listener in join and rejoinIfConflict and detached again when a
	 * join fails; an exception while reading the MUC user extension is logged.
	 */
	private PresenceListener presenceListener = new PresenceListener() {

        public void processPresence(Presence presence) {
			try {
				MUCUser mucUser = MUCUser.from(presence);
			} catch (Exception ex) {
				JXLog.e(JXLog.Module.groupchat, tag,
						"onDisbandListener", ex.getMessage(), ex);
			}
        }
	};

	/**
	 * The participant argument of these callbacks is an occupant JID: its bare part is the room
	 * and its resource is the occupant's nickname, which is mapped back to a username through the
	 * member table.
	 */
	private ParticipantStatusAdapter participantStatusListener = new ParticipantStatusAdapter() {

		@Override
		public void joined(String participant, Presence presence) {

		}

		@Override
		public void left(String participant) {
			try {
				String jid =	XmppStringUtils.parseBareJid(participant);
				final String finalMucJid = jid;
				String mucId = JIDUtil.getMUCIdFromJid(finalMucJid);
				String nickname = XmppStringUtils.parseResource(participant);
				final MultiUserChat multiUserChat = chatManager
						.getMultiUserChat(finalMucJid);
				
				String userName = null;
				
				List<JXMember> members = JXEntityFactory.getInstance()
						.getMemberDao().getMembers(mucId);
				// Only a null result triggers a server fetch; an empty local list is trusted and
				// yields no match.
				if(members == null){
					members = fetchGroupMembers(mucId);
				}
				if(members != null){
					for (int i=0;i<members.size();i++) {
						// Nicknames are compared exactly; the first member with an equal nickname
						// wins.
						if(members.get(i).getNickName().equals(nickname)){
							userName = members.get(i).getUserName();
							break;
						}
					}
				}
				
				final String finalUserName = userName;
				
				// An occupant whose nickname matches no member row is ignored.
				if(!TextUtils.isEmpty(finalUserName)){
					multiUserChat.addParticipantListener(new PresenceListener() {

						@Override
						public void processPresence(Presence presence) {
							try {
								// Removed before anything else, so this one-shot listener runs
								// once even if the later steps throw.
								multiUserChat.removeParticipantListener(this);
								if(presence.getType() == Presence.Type.unavailable){
									// Only an unavailable presence whose status text is exactly
									// "xOut" counts as a quit; any other presence leaves the
									// member row in place.
									if ("xOut".equals(presence.getStatus())) {
										JXLog.d(JXLog.Module.groupchat, tag,
												"left",
												"participant:" + participant + " left");
										// The delete is given only the group id and the username;
										// the other fields keep their defaults.
										JXMember jxMember = new JXMember();
										jxMember.setGroupId(mucId);
										jxMember.setUserName(finalUserName);
										
										JXEntityFactory.getInstance().getMemberDao()
												.deleteMember(jxMember);
										for (GroupMemberEventListener listener : groupMemberListeners) {
											listener.onQuitted(mucId, finalUserName);
										}
									}
								}
							}catch (Exception ex) {
								JXLog.e(JXLog.Module.groupchat, tag,
										"left", ex.getMessage(), ex);
							}
						
						}
					});
				}
				
			}catch (Exception ex) {
				JXLog.e(JXLog.Module.groupchat, tag,
						"left", ex.getMessage(), ex);
			}
		}

		@Override
		public void kicked(String participant, String actor, String reason) {
		}

		@Override
		public void banned(String participant, String actor, String reason) {
			try {
				String jid = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(participant));
				String name = XmppStringUtils.parseResource(participant);
				JXEntityFactory.getInstance().getMemberDao();
				try {
					SQLiteOpenHelper helper = MemberDao.getOpenHelper();
					// Without an open helper the delete is skipped and only the log line below is
					// written.
					if (helper != null) {
						// The row is deleted directly by group_id and nickname. Both values are
						// taken from the participant JID above.
						int count = helper.getWritableDatabase().delete("group_member",
								"group_id = ? AND nickname = ? ", new String[]{jid, name});
						JXLog.d(JXLog.Module.contact, "JXMemberDao", "deleteMember",
								"deleteMember count:" + count);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				JXLog.e(JXLog.Module.groupchat, tag,
						"banned", "banned , name =" + name);
			}catch (Exception ex) {
				JXLog.e(JXLog.Module.groupchat, tag,
						"banned", ex.getMessage(), ex);
			}
		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {
			try {
				
				String mucJid =	XmppStringUtils.parseBareJid(participant);
				String mucId = JIDUtil.getMUCIdFromJid(mucJid);
				
				String oldNickname = XmppStringUtils.parseResource(participant);
				
				String userName = null;
				
				List<JXMember> members = JXEntityFactory.getInstance()
						.getMemberDao().getMembers(mucId);
				if(members == null){
					members = fetchGroupMembers(mucId);
				}
				
				if(members != null){
					for (int i=0;i<members.size();i++) {
						if(members.get(i).getNickName().equals(oldNickname)){
							userName = members.get(i).getUserName();
							break;
						}
					}
				}
				
				// A change whose old nickname matches no member row is dropped without notifying
				// listeners.
				if(!TextUtils.isEmpty(userName)){
					JXEntityFactory.getInstance().getMemberDao().updateNickname(mucId, userName, newNickname);
					JXLog.d(JXLog.Module.groupchat, tag,
							"memberStatusListener", "nicknameChanged, groupid ="
									+ mucId +"  participant:" + userName
									+ ",newNickname:" + newNickname);
					for (GroupMemberEventListener  listener : groupMemberListeners) {
						listener.onNicknameChanged(mucId, userName, oldNickname, newNickname);
					}
				}
				
			}catch (Exception ex) {
				JXLog.e(JXLog.Module.groupchat, tag,
						"memberStatusListener", ex.getMessage(), ex);
			}
		}
	};
	/**
	 * The second argument is an occupant JID whose resource is the nickname of whoever changed the
	 * subject. The new subject goes to groupCache, the group table and the conversation before the
	 * subject listeners are notified.
	 */
	private SubjectUpdatedListener subjectListener = new SubjectUpdatedListener() {

		@Override
		public void subjectUpdated(String subject, String mucJid) {
			try {
				String jid = JIDUtil.getMUCIdFromJid(XmppStringUtils.parseBareJid(mucJid));
				String nickname = XmppStringUtils.parseResource(mucJid);
				
				String userName = null;
				
				List<JXMember> members = JXEntityFactory.getInstance()
						.getMemberDao().getMembers(jid);
				if(members == null){
					members = fetchGroupMembers(jid);
				}
				
				if(members != null){
					for (int i=0;i<members.size();i++) {
						if(members.get(i).getNickName().equals(nickname)){
							userName = members.get(i).getUserName();
							break;
						}
					}
				}
				
				// an unknown member is only accepted when the change comes from "admin"
				if(TextUtils.isEmpty(userName)){
					// Example: nickname "admin" with no member row gives userName null, so it
					// becomes "admin"; an empty-string username from the DB returns here even for
					// "admin".
					if(userName == null && nickname.equals("admin")){
						userName = "admin";
					}else{
						return;
					}
				}
				
				// The cached entry is updated only if the group is already cached, while the DB
				// row is updated in every case.
				JXGroupChat groupChat = groupCache.get(jid);
				if (groupChat != null) {
					groupChat.setSubject(subject);
					groupCache.put(jid, groupChat);
				}
				JXEntityFactory.getInstance().getGroupChatDao()
						.updateSubject(jid, subject);
				
				ConversationManager manager = JXEntityFactory.getInstance().getConversationManager();
				// A conversation failure is logged but does not stop the listener notification
				// below.
				try {
					JXConversation conversation = manager.getOrCreateMucConversation(jid, JXMessage.ChatType.GROUP_CHAT);
					if(conversation != null){
						conversation.setSubject(subject);
						JXEntityFactory.getInstance().getConversationDao().updateSubject(conversation.getId(), subject);
					}
				} catch (Exception e) {
					JXLog.e(JXLog.Module.conversation, "conversation", "uptsubject", "id="+jid+",subject="+subject+",chatType="+JXMessage.ChatType.GROUP_CHAT);
					JXLog.e(JXLog.Module.conversation, "conversation", "uptsubject", e.getMessage(), e);
				}
				
				for (GroupSubjectEventListener  listener : groupSubjectListeners) {
					listener.onChanged(jid, userName, subject);
				}
			}catch (Exception ex) {
				JXLog.e(JXLog.Module.groupchat, tag,
						"subjectUpdated", ex.getMessage(), ex);
			}
		}
	};
	
	/**
	 * Handles join applications: type "apply" becomes onApplicationReceived and "unapply" becomes
	 * onApplicationRefused, while any other type reaches no listener. The subject is resolved in
	 * the same order as for invitations.
	 */
	public ApplyListenter applyListener = new ApplyListenter() {

		@Override
		public void applyReceived(XMPPConnection conn, MultiUserChat room,
				String fromjid, String type, String reason,
				Message mucIntiveMessage) {
			JXLog.d(JXLog.Module.groupchat, tag, "applyReceived",
					"get application ,muc = " + room.toString());
			
			String groupId = JIDUtil.getMUCIdFromJid(room.getRoom());
			String username = ContactManager.getUsername(fromjid);
			String groupsubject = room.getSubject();
			if (TextUtils.isEmpty(groupsubject)) {
				RoomInfo roomInfo;
				try {
					JXGroupChat groupChat = groupCache.get(groupId);
					if (groupChat != null)
						groupsubject = groupChat.getSubject();
					if (TextUtils.isEmpty(groupsubject)) {
						roomInfo = chatManager.getRoomInfo(room.getRoom());
						groupsubject = roomInfo.getSubject();
					}
				} catch (Exception e) {
					e.printStackTrace();
					JXLog.e(JXLog.Module.groupchat, tag,
							"applyReceived",
							"application getSubject exception.", e);
					groupsubject = "";
				}
			}
			
			JXLog.d(JXLog.Module.groupchat, tag, "applyReceived",
					"get application ,application groupsubject = " + groupsubject);
			for (GroupEventListener listener : groupEventListeners) {
				if ("apply".equals(type)) {
					listener.onApplicationReceived(groupId, username, groupsubject);
				} else if ("unapply".equals(type)) {
					listener.onApplicationRefused(groupId, username, reason, groupsubject);
				}
			}

		}
	};

	/**
	 * Receives chat-type messages carrying the ts/urn:xmpp:xInvite extension. processPacket is
	 * synchronized on this listener, so the stanzas it receives are handled one at a time. It adds
	 * a member row for the invited user and fires onJoined.
	 */
	private final StanzaListener messageInviteListener = new StanzaListener() {

		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, tag, "messageInviteListener",
					"get Extend messsage xinvite");
			try {
				Message message = (Message) packet;
				// Null unless the bare sender JID is the room JID of the derived group id; other
				// senders are ignored.
				String groupId = getGroupIdFromRoomMessage(message);
				if (groupId == null) {
					return;
				}
				MemberInviteExtension extension = (MemberInviteExtension) message.getExtension("ts",
						"urn:xmpp:xInvite");
				if (extension != null) {
					String username = ContactManager.getUsername(extension.getMember());
					JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
					// A row with role 2, which fetchGroupMembers assigns to outcasts, does not
					// count as an existing member.
					if (jxMember != null && jxMember.getRole() != 2) {
						JXLog.d(JXLog.Module.groupchat, tag, "messageInviteListener",
								"member is exist do nothing");
					} else if (!username.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
						// Built with the username for both name arguments and stamped with the
						// current time.
						JXMember newMember = new JXMember(0, groupId, username, username, 0, System.currentTimeMillis());
						MemberDao memberDao = JXEntityFactory.getInstance().getMemberDao();
						List<JXMember> newMembers = new ArrayList<>();
						newMembers.add(newMember);
						memberDao.insertMembers(newMembers);
						for (GroupMemberEventListener listener : groupMemberListeners) {
							listener.onJoined(groupId, username);
						}
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag, "messageInviteListener", e.toString());
			}
		}
	};

	/**
	 * Handles the ts/urn:xmpp:xLeave extension: it deletes the member row if one exists and fires
	 * onQuitted even when none existed.
	 */
	private final StanzaListener messageLeaveListener = new StanzaListener() {

		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, tag, "messageLeaveListener",
					"get Extend messsage xleave");
			try {
				Message message = (Message) packet;
				String groupId = getGroupIdFromRoomMessage(message);
				if (groupId == null) {
					return;
				}
				LeaveExtension extension = (LeaveExtension) message.getExtension("ts",
						"urn:xmpp:xLeave");
				if (extension != null) {
					String username = ContactManager.getUsername(extension.getMember());
					JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
					if (jxMember != null) {
						JXEntityFactory.getInstance().getMemberDao().deleteMember(jxMember);
					}
					for (GroupMemberEventListener listener : groupMemberListeners) {
						listener.onQuitted(groupId, username);
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag, "messageLeaveListener", e.toString());
			}
		}
	};

	/**
	 * Handles the ts/urn:xmpp:xDestory extension. The subject is read before the cache entry, the
	 * group row and the conversation are deleted, so onDisband can still report it.
	 */
	private final StanzaListener messageDestroyListener = new StanzaListener() {

		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, tag, "messageDestoryListener",
					"get Extend messsage xDestory");
			try {
				Message message = (Message) packet;
				String groupId = getGroupIdFromRoomMessage(message);
				if (groupId == null) {
					return;
				}
				if ((MemberDestroyExtension) message.getExtension("ts", "urn:xmpp:xDestory") != null) {
					JXGroupChat jxGroupChat = groupCache.get(groupId);
					// Falls back to the group table when the group is not cached; the subject
					// stays null if neither has it.
					if (jxGroupChat == null) {
						jxGroupChat = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId);
					}
					String subject = jxGroupChat != null ? jxGroupChat.getSubject() : null;
					if (groupCache.containsKey(groupId)) {
						groupCache.remove(groupId);
						JXLog.d(JXLog.Module.groupchat, tag, "messageDestoryListener",
								"group cache remove ,group id =" + groupId);
					}
					JXEntityFactory.getInstance().getGroupChatDao().deleteGroupChat(groupId);
					JXConversation conversation = JXEntityFactory.getInstance().getConversationManager()
							.getOrCreateMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
					if (conversation != null) {
						conversation.removeAllMessages();
						JXEntityFactory.getInstance().getConversationManager()
								.removeConversation(conversation.getId(), true);
						JXLog.d(JXLog.Module.groupchat, tag, "messageDestoryListener",
								"remove conversation id = " + conversation.getId());
					}
					for (GroupEventListener listener : groupEventListeners) {
						listener.onDisband(groupId, subject);
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag, "messageDestoryListener", e.toString());
			}
		}
	};

	/**
	 * Handles the ts/urn:xmpp:xKick extension. If the current user was removed, the group is
	 * dropped from the cache, the group table and, depending on the auto-delete setting, the
	 * conversation. For another user, the member row is deleted only when it is not an outcast
	 * row.
	 */
	private final StanzaListener messageKickListener = new StanzaListener() {

		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, tag, "messageKickListener",
					"get Extend messsage xKick");
			try {
				Message message = (Message) packet;
				String groupId = getGroupIdFromRoomMessage(message);
				if (groupId == null) {
					return;
				}
				MemberKickExtension extension = (MemberKickExtension) message.getExtension("ts",
						"urn:xmpp:xKick");
				JXGroupChat jxGroupChat = groupCache.get(groupId);
				if (jxGroupChat == null) {
					jxGroupChat = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId);
				}
				// Subject and owner are read before any deletion so the callbacks can still carry
				// them.
				String subject = jxGroupChat.getSubject();
				String owner = jxGroupChat.getOwner();
				if (extension != null) {
					String username = ContactManager.getUsername(extension.getMember());
					// The owner reported to listeners defaults to the group's owner and is
					// replaced by the actor named in the extension when one is present.
					if (!TextUtils.isEmpty(extension.getActor())) {
						owner = ContactManager.getUsername(extension.getActor());
					}
					if (username.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
						if (groupCache.containsKey(groupId)) {
							groupCache.remove(groupId);
							JXLog.d(JXLog.Module.groupchat, tag, "messageKickListener",
									"group cache remove ,group id =" + groupId);
						}
						if (SettingsCache.getInstance().isAutoDeleteConversation()) {
							JXConversation conversation = JXEntityFactory.getInstance().getConversationManager()
									.getOrCreateMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
							if (conversation != null) {
								conversation.removeAllMessages();
								JXEntityFactory.getInstance().getConversationManager()
										.removeConversation(conversation.getId(), true);
								JXLog.d(JXLog.Module.groupchat, tag, "messageKickListener",
										"remove conversation id = " + conversation.getId());
							}
						}
						JXEntityFactory.getInstance().getGroupChatDao().deleteGroupChat(groupId);
						for (GroupMemberEventListener listener : groupMemberListeners) {
							listener.onKickOut(groupId, username, subject, owner);
						}
					} else {
						JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
						// Listeners are notified only when a non-outcast row was actually deleted.
						if (jxMember != null && jxMember.getRole() != 2) {
							JXEntityFactory.getInstance().getMemberDao().deleteMember(jxMember);
							for (GroupMemberEventListener listener : groupMemberListeners) {
								listener.onKickOut(groupId, username, subject, owner);
							}
						}
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag, "messageKickListener", e.toString());
			}
		}
	};

	/**
	 * Handles the ts/urn:xmpp:xOutCast extension. Unlike the kick handler, the current user's
	 * conversation is removed whatever the auto-delete setting, and for another user onBanned
	 * fires even when no member row existed.
	 */
	private final StanzaListener messageOutCastListener = new StanzaListener() {

		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, tag, "messageOutCastListener",
					"get Extend messsage xOutCast");
			try {
				Message message = (Message) packet;
				String groupId = getGroupIdFromRoomMessage(message);
				if (groupId == null) {
					return;
				}
				OutCastExtension extension = (OutCastExtension) message.getExtension("ts",
						"urn:xmpp:xOutCast");
				String username = ContactManager.getUsername(extension.getMember());
				JXGroupChat jxGroupChat = groupCache.get(groupId);
				if (jxGroupChat == null) {
					jxGroupChat = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId);
				}
				String subject = jxGroupChat.getSubject();
				String owner = jxGroupChat.getOwner();
				if (extension != null) {
					if (username.equals(JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
						if (groupCache.containsKey(groupId)) {
							groupCache.remove(groupId);
							JXLog.d(JXLog.Module.groupchat, tag, "messageOutCastListener",
									"group cache remove ,group id =" + groupId);
						}
						JXConversation conversation = JXEntityFactory.getInstance().getConversationManager()
								.getOrCreateMucConversation(groupId, JXMessage.ChatType.GROUP_CHAT);
						if (conversation != null) {
							conversation.removeAllMessages();
							JXEntityFactory.getInstance().getConversationManager()
									.removeConversation(conversation.getId(), true);
							JXLog.d(JXLog.Module.groupchat, tag, "messageOutCastListener",
									"remove conversation id = " + conversation.getId());
						}
						JXEntityFactory.getInstance().getGroupChatDao().deleteGroupChat(groupId);
						for (GroupMemberEventListener listener : groupMemberListeners) {
							listener.onBanned(groupId, username, subject, owner);
						}
					} else {
						JXMember jxMember = JXEntityFactory.getInstance().getMemberDao().getMember(groupId, username);
						if (jxMember != null) {
							JXEntityFactory.getInstance().getMemberDao().deleteMember(jxMember);
						}
						for (GroupMemberEventListener listener : groupMemberListeners) {
							listener.onBanned(groupId, username, subject, owner);
						}
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag, "messageOutCastListener", e.toString());
			}
		}
	};

	/**
	 * Handles the ts/urn:xmpp:xNickname extension; the member is found by username and the old
	 * nickname is taken from the extension rather than from the DB.
	 */
	private final StanzaListener messageNicknameListener = new StanzaListener() {

		@Override
		public synchronized void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			JXLog.d(JXLog.Module.groupchat, tag, "messageNicknameListener",
					"get Extend messsage xNickname");
			try {
				Message message = (Message) packet;
				String groupId = getGroupIdFromRoomMessage(message);
				if (groupId == null) {
					return;
				}
				NicknameChangeExtension extension = (NicknameChangeExtension) message.getExtension("ts",
						"urn:xmpp:xNickname");
				if (extension != null) {
					String username = ContactManager.getUsername(extension.getMember());
					String oldNickname = extension.getOldNickname();
					String newNickname = extension.getNewNickname();
					// An empty username skips both the DB update and the callbacks.
					if (!TextUtils.isEmpty(username)) {
						JXEntityFactory.getInstance().getMemberDao().updateNickname(groupId, username, newNickname);
						for (GroupMemberEventListener listener : groupMemberListeners) {
							listener.onNicknameChanged(groupId, username, oldNickname, newNickname);
						}
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag, "messageNicknameListener", e.toString());
			}
		}
	};

	/**
	 * These namespaces, including the "xDestory" spelling, must match the sender's exactly, or the
	 * filters below stop matching.
	 */
	private final StanzaExtensionFilter inviteExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xInvite");
	private final StanzaExtensionFilter leaveExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xLeave");
	private final StanzaExtensionFilter destroyExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xDestory");
	private final StanzaExtensionFilter kickExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xKick");
	private final StanzaExtensionFilter outCastExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xOutCast");
	private final StanzaExtensionFilter nicknameExtensionFilter = new StanzaExtensionFilter("ts", "urn:xmpp:xNickname");

	/**
	 * Each filter also requires message type chat, so a groupchat-type message carrying the same
	 * extension never reaches these listeners.
	 */
	private final StanzaFilter inviteFilter = new AndFilter(MessageTypeFilter.CHAT, inviteExtensionFilter);
	private final StanzaFilter leaveFilter = new AndFilter(MessageTypeFilter.CHAT, leaveExtensionFilter);
	private final StanzaFilter destroyFilter = new AndFilter(MessageTypeFilter.CHAT, destroyExtensionFilter);
	private final StanzaFilter kickFilter = new AndFilter(MessageTypeFilter.CHAT, kickExtensionFilter);
	private final StanzaFilter outCastFilter = new AndFilter(MessageTypeFilter.CHAT, outCastExtensionFilter);
	private final StanzaFilter nicknameFilter = new AndFilter(MessageTypeFilter.CHAT, nicknameExtensionFilter);

	public static synchronized GroupChatManager getInstance() {
		if (sInstance == null) {
			sInstance = new GroupChatManager();
		}
		return sInstance;
	}

	/**
	 * Both caches are created once per process with the same lifetime setting; the
	 * connection-bound state is set later by init.
	 */
	private GroupChatManager() {
		groupCache = CacheFactory.createCache("group_cache");
		groupCache.setMaxLifetime(-1L);

		groupInfoCache = CacheFactory.createCache("groupinfo_cache");
		groupInfoCache.setMaxLifetime(-1L);

	}

	/**
	 * Binds the manager to a new connection and installs its invitation and member-event
	 * listeners; JXChatManager calls it for every connection it attaches.
	 */
	synchronized void init(XMPPConnection connection) {
		this.connection = connection;
		// The MUC manager is per connection, so it is replaced whenever init binds a new one.
		chatManager = MultiUserChatManager.getInstanceFor(connection);
		chatManager.addInvitationListener(invitationListener);
		// Asynchronous listeners run off the connection's reader thread, so different handlers may
		// run at the same time; each is synchronized only on itself.
		connection.addAsyncStanzaListener(messageInviteListener, inviteFilter);
		connection.addAsyncStanzaListener(messageLeaveListener, leaveFilter);
		connection.addAsyncStanzaListener(messageDestroyListener, destroyFilter);
		connection.addAsyncStanzaListener(messageKickListener, kickFilter);
		connection.addAsyncStanzaListener(messageOutCastListener, outCastFilter);
		connection.addAsyncStanzaListener(messageNicknameListener, nicknameFilter);
	}

	/**
	 * A value without "@" is treated as a group id and converted to the room JID; a value already
	 * containing "@" is returned unchanged, so callers may pass either form.
	 */
	static String toMucJid(String jid) {
		if (!jid.contains("@")) {
			jid = JIDUtil.getJidFromGroupId(jid);
		}
		return jid;
	}

	// Returns the group id only when the message was sent by that group's room.
	private static String getGroupIdFromRoomMessage(Message message) {
		String from = message.getFrom();
		if (from == null) {
			return null;
		}
		String roomJid = XmppStringUtils.parseBareJid(from);
		String groupId = JIDUtil.getMUCIdFromJid(roomJid);
		// The bare sender JID must equal, ignoring case, the room JID rebuilt from the derived id;
		// a mismatch or an underivable id gives null and the calling handler returns.
		if (groupId == null || !roomJid.equalsIgnoreCase(toMucJid(groupId))) {
			return null;
		}
		return groupId;
	}

	/**
	 * Same steps as join, but it joins under the stored nickname plus conflictRetryCount and calls
	 * itself again while the server keeps reporting a conflict. It holds the same lock as join,
	 * which calls it, and Java locks are reentrant.
	 */
	private synchronized void rejoinIfConflict(String id) throws JXException {
		String mucJid = toMucJid(id);
		MultiUserChat multiUserChat = chatManager.getMultiUserChat(mucJid);
		GroupUserStatusListener statusListener = null;
		boolean registered = true;
		try {
			checkConnection();
			
			registered = false;
			// registered is false from here on, so any later failure detaches all four listeners
			// and the recursive retry attaches exactly one fresh set.
			multiUserChat.addParticipantListener(presenceListener);
			multiUserChat.addParticipantStatusListener(participantStatusListener);
			statusListener = new GroupUserStatusListener(id);
			registered = false;
			multiUserChat.addUserStatusListener(statusListener);
			multiUserChat.addSubjectUpdatedListener(subjectListener);
			
			String nickname;
			JXGroupChat jxGroupChat = groupCache.get(id);
			if (jxGroupChat == null) {
				jxGroupChat = getGroupChatFromLocal(id);
			}
			
			if(jxGroupChat == null){
				jxGroupChat =  fetchGroupChatFromServer(id);
			}
			if (jxGroupChat.getNickName() != null) {
				// The stored nickname may be in JID form, so only its username part is used as the
				// base name.
				nickname = JIDUtil.getUsernameFromJid(jxGroupChat.getNickName());
			} else {
				JXLog.d(JXLog.Module.groupchat, tag, "reJoinIfConflict",
						"nick name  = null");
				nickname = JXEntityFactory.getInstance().getSession()
						.getCurrentUsername();
			}
			
			String newNickname = nickname + Integer.toString(conflictRetryCount);

			// If the room is already joined, no join is sent, but the suffixed nickname is still
			// stored.
			if (!multiUserChat.isJoined()) {
				JXLog.d(JXLog.Module.groupchat, tag, "reJoinIfConflict",
						"join roomJid:" + mucJid);
				multiUserChat.join(newNickname);
			}
			// The suffixed nickname is stored, so the next join reads it as the base name.
			jxGroupChat.setNickName(newNickname);
			conflictRetryCount = 1;
			groupCache.put(id, jxGroupChat);
			// Insert or update, depending on whether the group table already has a row for this
			// id.
			if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(id) == null) {
				JXEntityFactory.getInstance().getGroupChatDao()
						.insertGroupChat(jxGroupChat);
			} else {
				JXEntityFactory.getInstance().getGroupChatDao()
						.updateGroupChat(jxGroupChat);
			}

		} catch (Exception jxe) {
			jxe.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, tag, "reJoinIfConflict",
					"join error,groupId:" + id, jxe);
			// Only a failure in checkConnection leaves registered true; in that case no listener
			// was added and nothing is removed.
			if (multiUserChat != null && !registered) {
				multiUserChat.removeParticipantListener(presenceListener);
				multiUserChat.removeParticipantStatusListener(participantStatusListener);
				multiUserChat.removeSubjectUpdatedListener(subjectListener);
				if (statusListener != null) {
					multiUserChat.removeUserStatusListener(statusListener);
				}
			}
			if (jxe instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException ex = (XMPPException.XMPPErrorException) jxe;
				if (ex.getXMPPError() == null) {
					throw new JXException(jxe.getMessage());
				}
				if (ex.getXMPPError().getCondition() == XMPPError.Condition.forbidden
						|| ex.getXMPPError().getCondition() == XMPPError.Condition.registration_required) {
					throw new JXException(1400,
							"You have been banned from this room.");
				}

				// nickname taken: retry with the next numbered suffix
				if (ex.getXMPPError().getCondition() == XMPPError.Condition.conflict) {
					// Example: a second conflict raises the count from 1 to 2, and the retry joins
					// as the base name plus "2".
					conflictRetryCount = conflictRetryCount + 1;
					rejoinIfConflict(id);
				} else if (XMPPError.Condition.recipient_unavailable == ex.getXMPPError()
						.getCondition()) {
					throw new JXException(
							1404,
							"The room you are trying to enter does not exist.");
				} else {
					throw new JXException(jxe.getMessage());
				}
			} else {
				if (jxe instanceof JXException) {
					throw (JXException) jxe;
				} else {
					throw new JXException(jxe.getMessage());
				}
			}
		}
	}
	
	// Throws only when a connection exists but is not connected or not authenticated.
	private void checkConnection() throws JXException {
		if (connection != null && (!connection.isConnected() || !connection.isAuthenticated())) {
			throw new JXException(1009, " connection is null .");
		}
	}


	@SuppressWarnings("deprecation")
	public synchronized void join(String id) throws JXException {
		String mucJid = toMucJid(id);
		MultiUserChat multiUserChat = chatManager.getMultiUserChat(mucJid);
		boolean registered = true;
		GroupUserStatusListener statusListener = null;
		try {
			checkConnection();
			
			registered = false;
			multiUserChat.addParticipantListener(presenceListener);
			multiUserChat.addParticipantStatusListener(participantStatusListener);
			statusListener = new GroupUserStatusListener(id);
			registered = false;
			multiUserChat.addUserStatusListener(statusListener);
			multiUserChat.addSubjectUpdatedListener(subjectListener);

			String nickname;
			JXGroupChat jxGroupChat = groupCache.get(id);
			if (jxGroupChat == null) {
				jxGroupChat = getGroupChatFromLocal(id);
			}
			
			if(jxGroupChat == null){
				// A server failure propagates as JXException and lands in the catch below.
				jxGroupChat =  fetchGroupChatFromServer(id);
			}
			if (jxGroupChat.getNickName() != null) {
				nickname = JIDUtil.getUsernameFromJid(jxGroupChat.getNickName());
			} else {
				JXLog.d(JXLog.Module.groupchat, tag, "join",
						"nick name  = null");
				nickname = JXEntityFactory.getInstance().getSession()
						.getCurrentUsername();
			}
			// Stored before joining, so the cache and DB keep the plain username form of the
			// nickname.
			jxGroupChat.setNickName(nickname);
			
			if (!multiUserChat.isJoined()) {
				JXLog.d(JXLog.Module.groupchat, tag, "join", "join roomJid:"
						+ mucJid + " , nickname = " + nickname);
				multiUserChat.join(nickname);
			}
			
			groupCache.put(id, jxGroupChat);
			if (JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(id) == null) {
				JXEntityFactory.getInstance().getGroupChatDao()
						.insertGroupChat(jxGroupChat);
			} else {
				JXEntityFactory.getInstance().getGroupChatDao()
						.updateGroupChat(jxGroupChat);
			}
		}catch (Exception jxe) {
			jxe.printStackTrace();
			JXLog.e(JXLog.Module.groupchat, tag, "join",
					"join error,groupId:" + id, jxe);
			if (multiUserChat != null && !registered) {
				multiUserChat.removeParticipantListener(presenceListener);
				multiUserChat.removeParticipantStatusListener(participantStatusListener);
				multiUserChat.removeSubjectUpdatedListener(subjectListener);
				if (statusListener != null) {
					multiUserChat.removeUserStatusListener(statusListener);
				}
			}
			// Only forbidden, registration_required, conflict and recipient_unavailable get their
			// own handling. Any other XMPP error condition is thrown as a JXException.
			if (jxe instanceof XMPPException.XMPPErrorException) {
				XMPPException.XMPPErrorException ex = (XMPPException.XMPPErrorException) jxe;
				if (ex.getXMPPError() == null) {
					throw new JXException(jxe.getMessage());
				}else if (ex.getXMPPError().getCondition() == XMPPError.Condition.forbidden
						|| ex.getXMPPError().getCondition() == XMPPError.Condition.registration_required) {
					throw new JXException(1400,
							"You have been banned from this room.");
				}else if (ex.getXMPPError().getCondition() == XMPPError.Condition.conflict) {
					// Starts from the current conflictRetryCount, normally 1; when the retry
					// succeeds, join returns without an exception.
					rejoinIfConflict(id);
				} else if (XMPPError.Condition.recipient_unavailable == ex.getXMPPError()
						.getCondition()) {
					throw new JXException(
							1404,
							"The room you are trying to enter does not exist.");
				} else {
					throw new JXException(jxe.getMessage());
				}
			} else {
				// A JXException from checkConnection or fetchGroupChatFromServer keeps its code;
				// any other exception is wrapped with only its message.
				if (jxe instanceof JXException) {
					throw (JXException) jxe;
				} else {
					throw new JXException(jxe.getMessage());
				}
			}
			
		}
	}

	/**
	 * Returns the cached entry or else the group table row; a DB exception is logged and null is
	 * returned.
	 */
	private JXGroupChat getGroupChatFromLocal(String groupId) {
		JXGroupChat jxGroupChat = groupCache.get(groupId);
		if(jxGroupChat == null){
			try {
				Collection<JXGroupChat> jxGroupChats = groupCache.values();
				JXLog.e(JXLog.Module.groupchat, tag,
						"getGroupChatInfoFromLocal", "groupcache = " + jxGroupChats);
				jxGroupChat = JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(groupId);
			} catch (Exception e) {
				JXLog.e(JXLog.Module.groupchat, tag,
						"getGroupChatInfoFromLocal", e.getMessage(), e);
			}
		}
		return jxGroupChat;
	}
	
	/**
	 * Builds a group entity from the disco room info and its data form, saves it to the group
	 * table and groupCache, and returns it. Each form field is applied only when present and
	 * non-empty, using its first value.
	 */
	private JXGroupChat fetchGroupChatFromServer(String groupId)
			throws JXException {
		try {
			checkConnection();
			String	mucJid = toMucJid(groupId);
			RoomInfo roomInfo;
			roomInfo = chatManager.getRoomInfo(mucJid);
			
			JXGroupChat jxGroupChat = new JXGroupChat();
			jxGroupChat.setGroupId(groupId);
			jxGroupChat.setSubject(roomInfo.getSubject());
			jxGroupChat.setDescription(roomInfo.getDescription());
			jxGroupChat.setGroupId(groupId);
			jxGroupChat.setJid(mucJid);
			jxGroupChat.setRemarkName(roomInfo.getName());
			jxGroupChat.setPublic(roomInfo.isPublic());
			// The apply flag is set only for public rooms, to true for members-only rooms; a
			// non-public room keeps the entity's default.
			if (roomInfo.isPublic()) {
				if (roomInfo.isMembersOnly())
					jxGroupChat.setIfNeedApply(true);
				else
					jxGroupChat.setIfNeedApply(false);
			}
			
			FormField allowinvites = roomInfo.getForm().getField("x_muc#roomconfig_allowinvites");
			if (allowinvites != null && !allowinvites.getValues().isEmpty()) {
				String allow_invite = (String) allowinvites.getValues()
						.get(0);
				// Only the value "1" enables inviting; any other value disables it.
				if ("1".equals(allow_invite))
					jxGroupChat.setCanInvite(true);
				else
					jxGroupChat.setCanInvite(false);
			}

			FormField allowchangesubject = roomInfo.getForm().getField(
					"x_muc#roomconfig_changesubject");
			if (allowchangesubject != null && !allowchangesubject.getValues().isEmpty()) {
				String allow_changesubject = (String) allowchangesubject
						.getValues().get(0);
				if ("1".equals(allow_changesubject))
					jxGroupChat.setCanChangeSubject(true);
				else
					jxGroupChat.setCanChangeSubject(false);
			}

			FormField createdate = roomInfo.getForm().getField(
					"x-muc#roominfo_creationdate");
			if (createdate != null && !createdate.getValues().isEmpty()) {
				String creationdate = (String) createdate.getValues()
						.get(0);
				jxGroupChat.setCreateDate(XmppDateTime.parseDate(creationdate)
						.getTime());
			}

			FormField maxUser = roomInfo.getForm().getField(
					"x_muc#room_maxuser");
			if (maxUser != null && !maxUser.getValues().isEmpty()) {
				String maxuser = (String) maxUser.getValues().get(0);
				// A non-numeric value throws NumberFormatException, which the catch below rethrows
				// as JXException, so the whole fetch fails.
				jxGroupChat.setMaxCount(Integer.parseInt(maxuser));
			}

			FormField currentCount = roomInfo.getForm().getField(
					"x_muc#room_mc");
			if (currentCount != null && !currentCount.getValues().isEmpty()) {
				String currentcount = (String) currentCount.getValues()
						.get(0);
				jxGroupChat.setCurrentCount(Integer.parseInt(currentcount));
			}

			FormField roomOwners = roomInfo.getForm().getField(
					"x_muc#room_owners");
			if (roomOwners != null && !roomOwners.getValues().isEmpty()) {
				// Only the first listed owner is kept.
				String owner = (String) roomOwners.getValues()
						.get(0);

				String username = ContactManager.getUsername(owner);
				jxGroupChat.setOwner(username);
			}

			FormField blocked = roomInfo.getForm().getField(
					"x_muc#blocked");
			if (blocked != null && !blocked.getValues().isEmpty()) {
				String b = (String) blocked.getValues()
						.get(0);
				// "Y" maps to policy 3, "N" to 1 and "C" to 2; any other value leaves the policy
				// unchanged.
				if ("Y".equals(b))
					jxGroupChat.setPolicy(3);
				else if ("N".equals(b))
					jxGroupChat.setPolicy(1);
				else if ("C".equals(b))
					jxGroupChat.setPolicy(2);
			}
			
			FormField nickName = roomInfo.getForm().getField(
					"x_muc#nickname");
			if (nickName != null && !nickName.getValues().isEmpty()) {
				String nick = (String) nickName.getValues()
						.get(0);
				// Stored as sent; join later reduces it to its username part before using it.
				jxGroupChat.setNickName(nick);
			}
			
			JXGroupChat jxGroupChatLocal = JXEntityFactory.getInstance()
					.getGroupChatDao().getGroupChat(groupId);
			// An existing row is overwritten through saveGroupChats with a one-element list; a new
			// group is inserted and also put into groupInfoCache.
			if (jxGroupChatLocal != null) {
				List<JXGroupChat> jxGroupChatLocals = new ArrayList<>();
				jxGroupChatLocals.add(jxGroupChat);
				
				JXEntityFactory.getInstance().getGroupChatDao()
						.saveGroupChats(jxGroupChatLocals);

				groupCache.put(groupId, jxGroupChat);
			} else {
				JXEntityFactory.getInstance().getGroupChatDao()
				.insertGroupChat(jxGroupChat);
				groupCache.put(groupId, jxGroupChat);
				groupInfoCache.put(groupId, jxGroupChat);
			}
			return jxGroupChat;
		} catch (Exception jxe) {
			jxe.printStackTrace();
			if (jxe instanceof JXException) {
				throw (JXException) jxe;
			} else {
				throw new JXException(jxe.getMessage());
			}
		}

	}

	/**
	 * Joins the room if needed, converts the server's affiliates into members, and reconciles the
	 * local table. Local non-outcast rows missing from the server list are deleted and the server
	 * list is saved. The server list is returned. Any failure throws a JXException without the
	 * original cause, which survives only in the log.
	 */
	public synchronized List<JXMember> fetchGroupMembers(String id) throws JXException {
		List<JXMember> jxMembers = new ArrayList<JXMember>();
		try {
			checkConnection();
			String mucJid = toMucJid(id);
			MultiUserChat multiUserChat = chatManager.getMultiUserChat(mucJid);
			if (!multiUserChat.isJoined()) {
				join(id);
			}
			Collection<Affiliate> affiliates = multiUserChat.getAllWithoutOutcast();
			for (Affiliate affiliate : affiliates) {
				JXMember jxMember = new JXMember();
				// Every member is stamped with the fetch time, not with a join time.
				jxMember.setDate(System.currentTimeMillis());
				jxMember.setGroupId(id);
				String nickname = ContactManager.getUsername(affiliate
						.getNick());
				jxMember.setNickName(nickname);
				
				String name = ContactManager.getUsername(affiliate
						.getJid());
				jxMember.setUserName(name);
				
				MUCAffiliation affiliation = affiliate.getAffiliation();
				// owner and admin map to role 1, member to 0, outcast to 2; any other affiliation
				// leaves the role unset.
				switch (affiliation) {
				case owner:
				case admin:
					jxMember.setRole(1);
					break;
				case member:
					jxMember.setRole(0);
					break;
				case outcast:
					jxMember.setRole(2);
					break;
				default:
					break;
				}
				jxMembers.add(jxMember);
			}
			JXLog.d(JXLog.Module.groupchat, tag, "getGroupChatMembers",
					"remote jxmembers = " + jxMembers);
			
			List<JXMember> jxmembers = JXEntityFactory.getInstance()
					.getMemberDao().getMembers(id);
			if (jxmembers != null) {
				// Outcast rows are excluded from the local list, so they are never deleted by the
				// reconciliation below.
				jxmembers.removeAll(JXEntityFactory.getInstance()
						.getMemberDao().getOutcastMembers(id));
			}
			
			JXLog.d(JXLog.Module.groupchat, tag, "getGroupChatMembers",
					"local  jxmembers without outcast = " + jxmembers);
			if (jxmembers != null && !jxmembers.isEmpty()) {
				// local members no longer on the server are removed
				List<JXMember> needDelete = new ArrayList<JXMember> ();
				for (int k = 0; k < jxmembers.size(); k++) {
					JXMember localMember = jxmembers.get(k);
					// Membership is decided by JXMember.equals, so its definition decides which
					// local rows count as gone from the server.
					if(!jxMembers.contains(localMember)){
						needDelete.add(localMember);
					}
				}
				if(!needDelete.isEmpty()){
					JXEntityFactory.getInstance().getMemberDao()
					.deleteMembers(needDelete);
				}
				JXEntityFactory.getInstance().getMemberDao()
				.saveMembers(jxMembers);
				
			} else {
				JXEntityFactory.getInstance().getMemberDao().saveMembers(jxMembers);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.groupchat, tag, "getGroupChatMembers",
					e.getMessage(), e);
			JXLog.e(JXLog.Module.groupchat, tag, "getGroupChatMembers",
					"getGroupChatMembers, you don't have enough privileges to get this information", e);
			throw new JXException();
		}

		return jxMembers;
	}

	/**
	 * When the cache exists only the cache is consulted, so a group stored in the DB but not
	 * cached reports false; the DB is checked only when the cache is null.
	 */
	public final boolean isGroupExists(String id) {
		boolean match = false;
		if(groupCache == null){
			if(JXEntityFactory.getInstance().getGroupChatDao().getGroupChat(id) != null)
				match = true;
		}else if (groupCache.containsKey(id)) {
			match = true;
		}
		return match;
	}
	
	/**
	 * Per-room user status listener that holds the group id; its kicked and banned callbacks do
	 * nothing, since kicks and bans of the current user are handled by the xKick and xOutCast
	 * stanza listeners.
	 */
	private final class GroupUserStatusListener extends UserStatusAdapter {

		private String id;

		public GroupUserStatusListener(String groupId) {
			this.id = groupId;
		}

		@Override
		public void kicked(String participant, String actor, String reason) {

		}
		
		@Override
		public void banned(String participant, String actor, String reason) {

		}

	}
}

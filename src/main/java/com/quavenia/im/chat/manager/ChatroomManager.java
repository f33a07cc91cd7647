/*
 * Tracks multi-user chatrooms for one connection and turns room events into ChatroomEventListener
 * callbacks. It is a lazily created singleton, and init binds it to a connection. A shared
 * expiring cache of ConversationInfo, keyed by group id, holds member counts. Join, kick and leave
 * events adjust that count, reading the DAO when the cache misses, then notify every listener.
 * Presence packets with a destroy element, or an unavailable item with no jid, are reported as
 * disbands. getChatroomDetail reads room info and occupants from the server, then caches the
 * result and inserts or updates it in the DAO. init must run before any event or lookup, because
 * these use connection, multiUserChatManager and chatroomCache.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.ChatroomEventListener;
import com.quavenia.im.chat.common.entity.ConversationInfo;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.cache.CacheFactory;
import com.quavenia.im.util.cache.ExpiringCache;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.Destroy;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.util.XmppDateTime;
import org.jxmpp.util.XmppStringUtils;

final class ChatroomManager {
    private final String logTag = "JXChatroomManager";
    /**
     * Created on the first getInstance call; the synchronized accessor keeps two threads from
     * making two instances.
     */
    private static ChatroomManager instance;

    XMPPConnection connection;
    MultiUserChatManager multiUserChatManager;
    ExpiringCache<String, ConversationInfo> chatroomCache;

    /**
     * Copy-on-write lets event threads iterate the listeners while other threads add or remove
     * them, with no ConcurrentModificationException.
     */
    List<ChatroomEventListener> chatroomListeners = new CopyOnWriteArrayList<>();
    private boolean initialized = false;

    public static synchronized ChatroomManager getInstance() {
        if (instance == null) {
            instance = new ChatroomManager();
        }
        return instance;
    }

    private ChatroomManager() {

    }

    /**
     * Binds the manager to a new connection; JXChatManager calls it for every connection it
     * attaches.
     */
    synchronized void init(XMPPConnection connection) {
        // The connection and MUC manager are replaced on every init, but the cache is created only
        // once, so cached rooms survive a switch to a new connection.
        this.connection = connection;
        multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        if (chatroomCache == null) {
            chatroomCache = CacheFactory.createCache("chatroom_cache");
        }
    }

    /**
     * Occupant callbacks for other members. banned and nicknameChanged do nothing; joined, kicked
     * and left keep the cached member count in step and fan out to chatroomListeners.
     */
    com.quavenia.im.callback.MemberStatusListener roomListener = new com.quavenia.im.callback.MemberStatusListener() {
        //成员被禁止
        @Override
        public void banned(String room, String actorJID, String reason) {

        }

        @Override
        public void joined(String room, Presence presence) {
            // room is an occupant address: the bare part names the room and the resource is the
            // member's nickname, e.g. "r@s/alice" gives bare "r@s" and userId "alice".
            String jid = XmppStringUtils.parseBareJid(room);
            String groupId = JIDUtil.getGroupIdFromJid(jid);
            String userId = XmppStringUtils.parseResource(room);
            JXLog.d(JXLog.Module.chatroom, logTag, "memberStatusListener", " member onjoin ,username ="+userId);

            // Cache first, then the DAO; the group is put back even when it came from the DAO, so
            // the next event hits the cache. A count of 5 becomes 6.
            ConversationInfo group = chatroomCache.get(groupId);
            if (group == null) {
                group = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(groupId);
            }
            // When neither cache nor DAO knows the group, no count is kept, but listeners are
            // still told.
            if(group != null) {
                //更新缓存
                group.setCount(group.getCount()+1);
                chatroomCache.put(groupId,group);
            }
            for (ChatroomEventListener l : chatroomListeners) {
                l.onJoined(groupId,userId);
            }
        }

        @Override
        public void kicked(String room, String actorJID, String reason) {
            //成员被移除逻辑
            try {
                // Unlike joined, this path catches and logs any exception, so a DAO or listener
                // failure stops the remaining listeners instead of reaching the caller.
                String jid = XmppStringUtils.parseBareJid(room);
                String groupId = JIDUtil.getGroupIdFromJid(jid);
                String userId = XmppStringUtils.parseResource(room);
                //更新群成员数
                ConversationInfo group = chatroomCache.get(groupId);
                if (group == null) {
                    group = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(groupId);
                }
                if(group != null) {
                    //更新缓存
                    group.setCount(group.getCount()-1);
                    chatroomCache.put(groupId,group);
                }
                for (ChatroomEventListener l : chatroomListeners) {
                    l.onKickOut(groupId,userId);
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "memberStatusListener", e.getMessage(), e);
            }
        }

        // synchronized here locks the anonymous listener object, not ChatroomManager, so it
        // serializes left calls only.
        @Override
        public synchronized void left(String room) {
            //成员离开逻辑
            JXLog.d(JXLog.Module.chatroom, logTag, "memberStatusListener", " member left");
            try {
                String jid = XmppStringUtils.parseBareJid(room);
                String groupId = JIDUtil.getGroupIdFromJid(jid);
                String userId = XmppStringUtils.parseResource(room);
                //更新群成员数
                ConversationInfo group = chatroomCache.get(groupId);
                if (group == null) {
                    group = JXEntityFactory.getInstance().getChatroomDao().getChatRoom(groupId);
                }
                if(group != null) {
                    //更新缓存
                    group.setCount(group.getCount()-1);
                    chatroomCache.put(groupId,group);
                }

                for (ChatroomEventListener l : chatroomListeners) {
                    l.onLeft(groupId,userId);
                }
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "memberStatusListener", e.getMessage(), e);
            }

        }

        @Override
        public void nicknameChanged(String room, String newNickname) {

        }
    };

    PresenceListener presenceListener = new PresenceListener() {
        @Override
        public void processPresence(Presence presence) {
            MUCUser mucUser = MUCUser.from(presence);
            if(mucUser != null) {
                Destroy destroy = mucUser.getDestroy();
                if (destroy != null) {
                    // The room address comes from the jid inside the destroy element and is
                    // reduced to a group id the same way as the occupant events.
                    String jid = destroy.getJid();
                    JXLog.d(JXLog.Module.chatroom, logTag, "onDestroyListener", "has chatroom destroy,roomJID:" + jid);
                    String groupId = JIDUtil.getGroupIdFromJid(XmppStringUtils.parseBareJid(jid));
                    for (ChatroomEventListener l : chatroomListeners) {
                        l.onDisband(groupId);
                    }
                }
            }
            //房间被后台删除，通知解散
            if (mucUser != null && mucUser.getItem() != null
                    && presence.getType() == Presence.Type.unavailable
                    && StringUtil.isNullOrEmpty(mucUser.getItem().getJid())) {
                // For this case the room address is the presence sender, so its bare JID gives the
                // group id.
                JXLog.d(JXLog.Module.chatroom, logTag, "onDestroyListener", "has room delete by dev,roomJID:" + presence.getFrom());
                String jid = presence.getFrom();
                String groupId = JIDUtil.getGroupIdFromJid(XmppStringUtils.parseBareJid(jid));
                for (ChatroomEventListener l : chatroomListeners) {
                    l.onDisband(groupId);
                }
            }
        }
    };

    /**
     * 如果不是JID，将chatroomId转换为JID
     *
     * @param chatroomId 聊天室id或JID
     * @return String
     */
    static String toRoomJid(String chatroomId) {
        // An id without "@" is converted, e.g. "abc" goes through getJidFromChatroomId, while
        // "abc@x" is returned unchanged; a null id throws NullPointerException.
        return !chatroomId.contains("@") ? JIDUtil.getJidFromChatroomId(chatroomId) : chatroomId;
    }


    synchronized ConversationInfo getChatroomDetail(String chatroomId) throws JXException {
        try {
            // checkConnection rejects only a connection that is present but not connected or
            // authenticated.
            checkConnection();
            String jid = toRoomJid(chatroomId);
            RoomInfo roomInfo = multiUserChatManager.getRoomInfo(jid);
            // Fields as ChatRoomDao stores them: title = chatroom_id, icon = description, owner =
            // jid, type = max_size, nickName = owner, timestamp = date, description = subject.
            ConversationInfo chatRoom = new ConversationInfo();
            chatRoom.setTitle(chatroomId);
            chatRoom.setIcon(roomInfo.getDescription());
            chatRoom.setOwner(jid);
            // Each form field is read only when it exists and has at least one value; a max-user
            // value that is not an integer throws NumberFormatException, which the catch below
            // wraps.
            FormField field = roomInfo.getForm().getField("x_muc#room_maxuser");
            if (null != field && !field.getValues().isEmpty()) {
                chatRoom.setType(Integer.parseInt(field.getValues().get(0)));
            }
            field = roomInfo.getForm().getField("x_muc#room_owners");
            if (null != field && !field.getValues().isEmpty()) {
                chatRoom.setNickName(ContactManager.getUsername(field.getValues().get(0)));
            }
            field = roomInfo.getForm().getField("x-muc#roominfo_creationdate");
            if (null != field && !field.getValues().isEmpty()) {
                // The creation date is parsed as an XMPP date string and stored as epoch
                // milliseconds.
                chatRoom.setTimestamp(XmppDateTime.parseDate(field.getValues().get(0)).getTime());
            }
            chatRoom.setDescription(roomInfo.getSubject());

            List<String> lst = multiUserChatManager.getMultiUserChat(jid).getOccupants();
            String[] occupants = new String[lst.size()];
            for (int i = 0; i < lst.size(); i++) {
                occupants[i] = lst.get(i);
            }
            // The member count is the size of the occupant list as the local MultiUserChat reports
            // it.
            chatRoom.setCount(lst.size());

            //缓存聊天室详情
            chatroomCache.put(chatroomId, chatRoom);

            //更新数据库
            if (JXEntityFactory.getInstance().getChatroomDao().getChatRoom(chatroomId) != null) {
                // The DAO takes lists, so the single room is wrapped. An existing row for
                // chatroomId is updated, otherwise it is inserted, and the cache key is chatroomId
                // exactly as passed.
                List<ConversationInfo> update = new ArrayList<>();
                update.add(chatRoom);
                JXEntityFactory.getInstance().getChatroomDao().updateChatRooms(update);
            } else {
                List<ConversationInfo> insert = new ArrayList<>();
                insert.add(chatRoom);
                JXEntityFactory.getInstance().getChatroomDao().insertChatRooms(insert);
            }
            return chatRoom;
        } catch (Exception e) {
            // Any failure is logged and rethrown as a JXException; a non-JXException keeps only
            // its message in the new exception.
            JXLog.e(JXLog.Module.chatroom, logTag, "getChatroomDetail", "getChatroomDetail error, chatroomId:" + chatroomId);
            e.printStackTrace();
            if (e instanceof JXException) {
                throw (JXException) e;
            } else {
                throw new JXException(e.getMessage());
            }
        }
    }


    /**
     * Tells the listeners that this client has joined the chatroom; the occupant listeners report
     * only the other members.
     */
    void onChatroomJoined(String chatroomId) {
        // The occupant callbacks report only other members, so this reports the client itself,
        // using the name ContactManager.getUsername derives from the connection's user; init must
        // have set connection.
        String userName = ContactManager.getUsername(connection.getUser());
        for (ChatroomEventListener l : chatroomListeners) {
            l.onJoined(chatroomId, userName);
        }
    }

    void checkConnection() throws JXException {

        if (connection != null && (!connection.isConnected() || !connection.isAuthenticated())) {
            // Code 1009. A null connection passes this check.
            throw new JXException(1009," connection is null");
        }
    }

    /**
     * Per-room self listener: it uses the roomId fixed at construction and ignores the room
     * argument of the callbacks.
     */
    final class SelfEventListener extends com.quavenia.im.callback.SelfStatusListener {
        private String roomId;

        public SelfEventListener(String roomId) {
            this.roomId = roomId;
        }

        @Override
        public void banned(String room, String actorJID, String reason) {
            try {
                // The cache entry is cleared before the DAO delete, so a failing delete still
                // leaves the cache empty; no listener is notified of a ban.
                chatroomCache.remove(roomId);
                JXEntityFactory.getInstance().getChatroomDao().deleteChatRoom(roomId);
                JXLog.d(JXLog.Module.chatroom, logTag, "banned", "user self banned by " + actorJID);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "banned", e.getMessage(), e);
            }
        }

        @Override
        public void kicked(String room, String actorJID, String reason) {
            try {
                 // With no connection the room is left in cache and DAO and only the log line
                 // below runs; otherwise the DAO row is deleted before the cache entry and
                 // listeners get onKickOut with this client's own name.
                 if(connection != null) {
                     JXEntityFactory.getInstance().getChatroomDao().deleteChatRoom(roomId);
                     chatroomCache.remove(roomId);
                     String userName = ContactManager.getUsername(connection.getUser());
                     for (ChatroomEventListener l : chatroomListeners) {
                         l.onKickOut(roomId, userName);
                     }
                 }
                JXLog.d(JXLog.Module.chatroom, logTag, "kicked", "user self kicked by " + actorJID);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.chatroom, logTag, "kicked", e.getMessage(), e);
            }
        }
    }

}

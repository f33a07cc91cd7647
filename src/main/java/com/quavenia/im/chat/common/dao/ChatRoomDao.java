/*
 * Stores chat rooms in the SQLite "chatroom" table, keyed by chatroom_id, and turns them into
 * ConversationInfo objects and back. The writers copy getters into columns with different names:
 * title to chatroom_id, icon to description, owner to jid, type to max_size, count to member_size,
 * nickname to owner, remark to status and description to subject. getChatRoom reads those columns
 * back by name. Each method logs a warning and leaves the table untouched when the database is
 * null or closed, and logs errors instead of throwing.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.ConversationInfo;
import com.quavenia.im.util.StringUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

public final class ChatRoomDao extends BaseDao {

    /**
     * An instance field, so the static methods use the literal instead.
     */
    private final String logTag = "JXChatRoomDao";

    // Holds the shared instance
    public static final class ChatRoomHolder {
        /**
         * Created lazily, on the first getInstance call, through class initialization.
         */
        private static final ChatRoomDao INSTANCE = new ChatRoomDao();

        public static ChatRoomDao getInstance() {
            return INSTANCE;
        }
    }

    private ChatRoomDao() {
    }

    /**
     * Static and unsynchronized, unlike updateChatRooms and deleteChatRoom, so it does not share
     * their lock. It inserts one row per element in a single transaction. A thrown exception rolls
     * back every row of the batch, while a row SQLite rejects shows only as rowId -1 in the log.
     */
    public static void insertChatRooms(List<ConversationInfo> list) {
        if (list != null && !list.isEmpty()) {
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                // The null and isOpen checks turn a missing or closed database into a logged
                // warning, so beginTransaction is never called on it.
                if(db == null){
                    JXLog.w(
                            JXLog.Module.chatroom,
                            "JXChatRoomDao",
                            "insertChatRooms",
                            "database object is null"
                    );
                }else if(!db.isOpen()){
                    JXLog.w(
                            JXLog.Module.chatroom,
                            "JXChatRoomDao",
                            "insertChatRooms",
                            "database has been closed."
                    );
                }else {
                    db.beginTransaction();
                    try {
                        for (ConversationInfo chatRoom : list) {
                            ContentValues values = new ContentValues();
                            // Empty strings here and below are left out of ContentValues, so those
                            // columns are left unset in the new row.
                            if (!TextUtils.isEmpty(chatRoom.getTitle())) {
                                values.put("chatroom_id", chatRoom.getTitle());
                            }
                            values.put("date", chatRoom.getTimestamp());
                            // Icon is checked only for null, so an empty icon is stored as an
                            // empty description, whereas updateChatRooms skips empty icons.
                            if (chatRoom.getIcon() != null) {
                                values.put("description", chatRoom.getIcon());
                            }
                            if (!TextUtils.isEmpty(chatRoom.getOwner())) {
                                values.put("jid", chatRoom.getOwner());
                            }
                            // The numeric fields are always written, so a type or count of 0 is
                            // stored as 0.
                            values.put("max_size", chatRoom.getType());
                            values.put("member_size", chatRoom.getCount());
                            if (!TextUtils.isEmpty(chatRoom.getNickName())) {
                                values.put("owner", chatRoom.getNickName());
                            }
                            if (!TextUtils.isEmpty(chatRoom.getRemark())) {
                                values.put("status", chatRoom.getRemark());
                            }
                            if (!TextUtils.isEmpty(chatRoom.getDescription())) {
                                values.put("subject", chatRoom.getDescription());
                            }
                            long rowId = db.insert("chatroom", null, values);
                            JXLog.d(
                                    JXLog.Module.chatroom,
                                    "JXChatRoomDao",
                                    "insertChatRooms",
                                    "insertChatRooms rowId:" + rowId);
                        }

                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        JXLog.e(
                                JXLog.Module.chatroom,
                                "JXChatRoomDao",
                                "insertChatRooms",
                                "insertChatRooms error.",
                                e);
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Rewrites existing rows matched by chatroom_id = title, with one transaction for the whole
     * list. It never inserts, so a room with no row gives count 0 and stays absent. An empty
     * string field keeps its stored column value, while date, max_size and member_size are always
     * overwritten.
     */
    public final synchronized void updateChatRooms(List<ConversationInfo> list) {
        if (list != null && !list.isEmpty()) {
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                if(db == null){
                    JXLog.w(
                            JXLog.Module.chatroom,
                            "JXChatRoomDao",
                            "updateChatRooms",
                            "database object is null"
                    );
                }else if(!db.isOpen()){
                    JXLog.w(
                            JXLog.Module.chatroom,
                            "JXChatRoomDao",
                            "updateChatRooms",
                            "database has been closed."
                    );
                }else {
                    db.beginTransaction();
                    try {
                        for (ConversationInfo chatRoom : list) {
                            ContentValues values = new ContentValues();
                            // The key comes only from whereArgs and chatroom_id is not in values,
                            // so an update never changes a room's id.
                            String[] whereArgs = {chatRoom.getTitle()};
                            values.put("date", chatRoom.getTimestamp());
                            if (!TextUtils.isEmpty(chatRoom.getIcon())) {
                                values.put("description", chatRoom.getIcon());
                            }
                            if (!TextUtils.isEmpty(chatRoom.getOwner())) {
                                values.put("jid", chatRoom.getOwner());
                            }
                            values.put("max_size", chatRoom.getType());
                            values.put("member_size", chatRoom.getCount());
                            if (!TextUtils.isEmpty(chatRoom.getNickName())) {
                                values.put("owner", chatRoom.getNickName());
                            }
                            if (!TextUtils.isEmpty(chatRoom.getRemark())) {
                                values.put("status", chatRoom.getRemark());
                            }
                            if (!TextUtils.isEmpty(chatRoom.getDescription())) {
                                values.put("subject", chatRoom.getDescription());
                            }
                            // If any update throws, setTransactionSuccessful is skipped and the
                            // earlier updates of this call are rolled back too.
                            int count = db.update("chatroom", values, "chatroom_id = ? ", whereArgs);
                            JXLog.d(JXLog.Module.chatroom, logTag, "updateChatRooms", "updateChatRooms:" + count);
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                        JXLog.e(
                                JXLog.Module.chatroom,
                                logTag,
                                "updateChatRooms",
                                "updateChatRooms error.",
                                e
                        );
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Returns the first row whose chatroom_id equals chatRoomId. It returns null when there is no
     * helper, the database is null or closed, no row matches, or reading throws; on error it only
     * prints the stack trace.
     */
    public static ConversationInfo getChatRoom(String chatRoomId) {
        ConversationInfo cr = null;

        SQLiteOpenHelper handle = getHelper();
        if (handle == null) {
            return cr;
        }

        SQLiteDatabase db = handle.getReadableDatabase();
        if(db == null){
            JXLog.w(
                    JXLog.Module.chatroom,
                    "JXChatRoomDao",
                    "getChatRoom",
                    "database object is null"
            );
        }else if(!db.isOpen()){
            JXLog.w(
                    JXLog.Module.chatroom,
                    "JXChatRoomDao",
                    "getChatRoom",
                    "database has been closed."
            );
        }else {
            Cursor cursor = db.query("chatroom", null, "chatroom_id = ? ", new String[]{chatRoomId}, null, null, null);
            try {
                if (cursor != null) {
                    // break makes this run at most once, so only the first match is used.
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        long time = cursor.getLong(cursor.getColumnIndex("date"));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        int maxSize = cursor.getInt(cursor.getColumnIndex("max_size"));
                        int memberSize = cursor.getInt(cursor.getColumnIndex("member_size"));
                        // members is stored as one comma-separated string: "a,b,c" splits into
                        // three entries, while null or empty leaves mm null rather than an empty
                        // array.
                        String members = cursor.getString(cursor.getColumnIndex("members"));
                        String[] mm = null;
                        if (!StringUtil.isNullOrEmpty(members)) {
                            mm = members.split(",");
                        }
                        String owner = cursor.getString(cursor.getColumnIndex("owner"));
                        String status = cursor.getString(cursor.getColumnIndex("status"));
                        String subject = cursor.getString(cursor.getColumnIndex("subject"));
                        // chatRoomId is passed as given, and the values are handed to the
                        // constructor in an order unlike the read order, so keep this order in
                        // step with ConversationInfo's constructor.
                        cr = new ConversationInfo(id,chatRoomId,subject,description,jid,status,owner,maxSize,memberSize,mm,time);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return cr;
    }

    /**
     * Deletes every row whose chatroom_id equals the argument as one statement, without a
     * transaction. The whole body sits in try, so errors from getHelper or getWritableDatabase are
     * logged with the id instead of propagating.
     */
    public final synchronized void deleteChatRoom(String userName) {
        try {
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                if(db == null){
                    JXLog.w(
                            JXLog.Module.chatroom,
                            "JXChatRoomDao",
                            "deleteChatRoom",
                            "database object is null"
                    );
                }else if(!db.isOpen()){
                    JXLog.w(
                            JXLog.Module.chatroom,
                            "JXChatRoomDao",
                            "deleteChatRoom",
                            "database has been closed."
                    );
                }else{
                    String whereClause = "chatroom_id = ? ";
                    String[] whereArgs = {userName};
                    int count = db.delete("chatroom", whereClause, whereArgs);
                    JXLog.d(JXLog.Module.chatroom, logTag, "deleteChatRoom", "deleteChatRoom count:" + count);
                }
            }
        } catch (Exception e) {
            JXLog.e(
                    JXLog.Module.chatroom,
                    logTag,
                    "deleteChatRoom",
                    "deleteChatRoom error, chatRoomId:"+ userName,
                    e);
            e.printStackTrace();
        }

    }

}

/*
 * Reads and writes group_chat rows, turning a JXGroupChat into column values and back. Every
 * method fetches the helper anew through BaseDao, so nothing is read or written while no user
 * database is switched in; reads then give null and writes 0 or -1, as on a failure.
 * saveGroupChats builds an upsert from update and insert, relying on group_id being unique in the
 * table.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.JXGroupChat;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

/**
 * SQLite access for the group_chat table, one row per group id. Failures are logged; reads then
 * give null and writes 0 or -1.
 */
public final class GroupChatDao extends BaseDao {

    private static final String TAG = "JXGroupChatDao";

    // Holds the shared instance
    public static final class GroupChatHolder {

        /**
         * Created once, when the holder class is first used; all methods are static, so the
         * instance carries no state.
         */
        private static final GroupChatDao INSTANCE = new GroupChatDao();

        public static GroupChatDao getInstance() {
            return INSTANCE;
        }
    }

    private GroupChatDao() {
    }

    /**
     * Maps every column but _id; booleans are stored as 1 or 0, which getGroupChat reads back by
     * comparing with 1.
     */
    private static ContentValues toValues(JXGroupChat group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.getGroupId());
        values.put("subject", group.getSubject());
        values.put("description", group.getDescription());
        values.put("max_count", group.getMaxCount());
        values.put("current_count", group.getCurrentCount());
        values.put("policy", group.getPolicy());
        values.put("is_public", group.isPublic() ? 1 : 0);
        values.put("can_invite", group.isCanInvite() ? 1 : 0);
        values.put("can_change_subject", group.isCanChangeSubject() ? 1 : 0);
        values.put("create_date", group.getCreateDate());
        values.put("owner", group.getOwner());
        values.put("direction", group.getDirection());
        values.put("jid", group.getJid());
        values.put("remark_name", group.getRemarkName());
        values.put("if_need_apply", group.isIfNeedApply() ? 1 : 0);
        values.put("nickname", group.getNickName());
        return values;
    }

    /**
     * Null when the database is absent, the id is null, no row matches or the read fails; group_id
     * is unique, so the first row is the only one.
     */
    public static JXGroupChat getGroupChat(String groupId) {
        JXGroupChat group = null;
        Cursor cursor = null;
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null && groupId != null) {
                cursor = helper.getReadableDatabase().query(JXGroupChat.TABLE_NAME, null, "group_id=?",
                        new String[]{groupId}, null, null, null);
                if (cursor.moveToFirst()) {
                    group = new JXGroupChat(cursor.getString(cursor.getColumnIndex("_id")), groupId,
                            cursor.getString(cursor.getColumnIndex("subject")),
                            cursor.getString(cursor.getColumnIndex("description")),
                            cursor.getInt(cursor.getColumnIndex("max_count")),
                            cursor.getInt(cursor.getColumnIndex("current_count")),
                            cursor.getInt(cursor.getColumnIndex("policy")),
                            1 == cursor.getInt(cursor.getColumnIndex("is_public")),
                            1 == cursor.getInt(cursor.getColumnIndex("can_invite")),
                            1 == cursor.getInt(cursor.getColumnIndex("can_change_subject")),
                            cursor.getLong(cursor.getColumnIndex("create_date")),
                            cursor.getString(cursor.getColumnIndex("owner")),
                            cursor.getInt(cursor.getColumnIndex("direction")),
                            cursor.getString(cursor.getColumnIndex("jid")),
                            cursor.getString(cursor.getColumnIndex("remark_name")),
                            1 == cursor.getInt(cursor.getColumnIndex("if_need_apply")));
                    // The nickname column is not among the constructor's arguments, so it is set
                    // after the object is built.
                    group.setNickName(cursor.getString(cursor.getColumnIndex("nickname")));
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "get", "groupId=" + groupId, e);
        } finally {
            // Runs on every path, including when building the object throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return group;
    }

    /**
     * The new row id, or -1 with no database or on failure; SQLiteDatabase.insert also returns -1
     * rather than throwing when the unique group_id is already stored.
     */
    public static long insertGroupChat(JXGroupChat group) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                return helper.getWritableDatabase().insert(JXGroupChat.TABLE_NAME, null, toValues(group));
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "insert", "insert failed " + group, e);
        }
        return -1;
    }

    /**
     * Number of rows changed, so 0 when no row has this group id, when the database is absent, or
     * on failure.
     */
    private static int update(String groupId, ContentValues values) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                return helper.getWritableDatabase().update(JXGroupChat.TABLE_NAME, values, "group_id=?",
                        new String[]{groupId});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "update", "groupId=" + groupId, e);
        }
        return 0;
    }

    /**
     * Overwrites every stored column, including ones the given object leaves null.
     */
    public static int updateGroupChat(JXGroupChat group) {
        return update(group.getGroupId(), toValues(group));
    }

    /**
     * Overwrites the stored groups, inserting those not stored yet.
     */
    public static void saveGroupChats(List<JXGroupChat> groups) {
        for (JXGroupChat group : groups) {
            // An update touching 0 rows means the group is not stored yet; e.g. a new group gives
            // 0 here and is inserted, while a stored one is overwritten in place and keeps its
            // _id.
            if (updateGroupChat(group) == 0) {
                insertGroupChat(group);
            }
        }
    }

    /**
     * Changes only the subject column, leaving the rest of the row as stored.
     */
    public static int updateSubject(String groupId, String subject) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        return update(groupId, values);
    }

    /**
     * Rows deleted, at most one since group_id is unique; 0 with no database or on failure.
     */
    public static int deleteGroupChat(String groupId) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                return helper.getWritableDatabase().delete(JXGroupChat.TABLE_NAME, "group_id=?", new String[]{groupId});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "delete", "groupId=" + groupId, e);
        }
        return 0;
    }
}

/*
 * Reads and writes group_member rows, one per group and username, a pair the table keeps unique.
 * All reads go through one query helper that builds JXMember objects; getMember narrows it to a
 * single row and getOutcastMembers to the outcast role. Saves use replace inside one transaction,
 * while deletions run one by one.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.JXMember;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite access for the group_member table, one row per group and username (role 2: outcast).
 * Failures are logged.
 */
public final class MemberDao extends BaseDao {

    private static final String TAG = "JXMemberDao";

    // Holds the shared instance
    public static final class MemberHolder {

        private static final MemberDao INSTANCE = new MemberDao();

        public static MemberDao getInstance() {
            return INSTANCE;
        }
    }

    private MemberDao() {
    }

    /**
     * Null with no database or on failure, otherwise a list, empty when no row matches; callers
     * can thus tell a missing database from a group without members.
     */
    private static List<JXMember> query(String selection, String... args) {
        Cursor cursor = null;
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper == null) {
                return null;
            }
            List<JXMember> list = new ArrayList<JXMember>();
            cursor = helper.getReadableDatabase().query(JXMember.TABLE_NAME, null, selection, args, null, null, null);
            while (cursor.moveToNext()) {
                list.add(new JXMember(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("group_id")),
                        cursor.getString(cursor.getColumnIndex("username")),
                        cursor.getString(cursor.getColumnIndex("nickname")),
                        cursor.getInt(cursor.getColumnIndex("role")),
                        cursor.getLong(cursor.getColumnIndex("date"))));
            }
            return list;
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "query", selection, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The stored members of the group, empty when none; null only when the database is not there.
     */
    public static List<JXMember> getMembers(String groupId) {
        return query("group_id=?", groupId);
    }

    public static List<JXMember> getOutcastMembers(String groupId) {
        return query("group_id=? and role=?", groupId, String.valueOf(JXMember.ROLE_OUTCAST));
    }

    public static JXMember getMember(String groupId, String username) {
        // The unique group and username pair allows at most one row, so the first is the match;
        // null also when the database is absent.
        List<JXMember> list = query("group_id=? and username=?", groupId, username);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Stores the members in one transaction; a member already stored is replaced.
     */
    public static synchronized void saveMembers(List<JXMember> members) {
        SQLiteOpenHelper helper = getOpenHelper();
        if (helper == null) {
            return;
        }
        // Taken once before the transaction, so that begin, every replace and end run on the same
        // database object.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (JXMember member : members) {
                ContentValues values = new ContentValues();
                values.put("group_id", member.getGroupId());
                values.put("username", member.getUserName());
                values.put("nickname", member.getNickName());
                values.put("role", member.getRole());
                values.put("date", member.getDate());
                // replace deletes a row holding the same group and username before inserting, so a
                // stored member gets the new nickname, role and date and a new _id.
                db.replace(JXMember.TABLE_NAME, null, values);
            }
            // Reached only when every replace went through; an exception skips it, so
            // endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "save", "save failed " + members, e);
        } finally {
            // Commits or rolls back; it has to run after a failure too, or the database would stay
            // inside the open transaction.
            db.endTransaction();
        }
    }

    public static void insertMembers(List<JXMember> members) {
        // Same as saveMembers, so inserting a member already stored replaces it.
        saveMembers(members);
    }

    /**
     * Number of rows changed: 1 when the member is stored, 0 when not, with no database, or on
     * failure.
     */
    public static int updateNickname(String groupId, String username, String nickname) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                ContentValues values = new ContentValues();
                values.put("nickname", nickname);
                return helper.getWritableDatabase().update(JXMember.TABLE_NAME, values, "group_id=? and username=?",
                        new String[]{groupId, username});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "nickname", groupId + "/" + username, e);
        }
        return 0;
    }

    public static synchronized void deleteMembers(List<JXMember> members) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                // Each delete runs on its own, not in a transaction; an exception ends the loop
                // and keeps the deletions already done.
                for (JXMember member : members) {
                    helper.getWritableDatabase().delete(JXMember.TABLE_NAME, "group_id=? and username=?",
                            new String[]{member.getGroupId(), member.getUserName()});
                }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.groupchat, TAG, "delete", "delete failed " + members, e);
        }
    }

    public static void deleteMember(JXMember member) {
        // Wrapped in a one-element list to reuse the synchronized batch delete.
        List<JXMember> list = new ArrayList<JXMember>();
        list.add(member);
        deleteMembers(list);
    }
}

/*
 * Reads and writes rows of the SQLite "blacklist" table, each holding a username and a date, and
 * turns them into Blacklist objects and back. The two readers are static and fetch the database
 * from getHelper on every call. The batch insert and delete are synchronized instance methods
 * reached through BlackListHolder.getInstance(). When getHelper yields null every method does
 * nothing, and errors are logged rather than thrown, so callers get an empty list, null or an
 * unchanged table.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.Blacklist;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class BlackListDao extends BaseDao {

    /**
     * This is an instance field, so the static readers cannot reach it and repeat the same literal
     * in their log calls.
     */
    private final String logTag = "JXBlackListDao";

    // Holds the shared instance
    public static final class BlackListHolder {
        /**
         * Created when BlackListHolder is first loaded, on the first getInstance call; JVM class
         * initialization makes that single creation thread-safe without a lock.
         */
        private static final BlackListDao INSTANCE = new BlackListDao();

        public static BlackListDao getInstance() {
            return INSTANCE;
        }
    }


    private BlackListDao() {
    }

    /**
     * Collects every row in cursor order and never returns null. The list is empty when there is
     * no helper or no rows. If a read error happens part-way, the rows read before it are still
     * returned.
     */
    public static List<Blacklist> getBlacklists() {
        List<Blacklist> list = new ArrayList<>();
        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            SQLiteDatabase db = helper.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = db.query("blacklist", null, null, null, null, null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        String username = cursor.getString(cursor.getColumnIndex("username"));
                        long date = cursor.getLong(cursor.getColumnIndex("date"));
                        Blacklist bl = new Blacklist(id, username, date);
                        list.add(bl);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                JXLog.e(
                        JXLog.Module.contact,
                        "JXBlackListDao",
                        "getBlacklists",
                        "getBlacklists error.",
                        e
                );
            } finally {
                db.endTransaction();
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Looks up one entry by an exact username match. A null username skips the query and returns
     * null, as do a missing helper, no matching row or a read error.
     */
    public static Blacklist getBlacklist(String username) {
        Blacklist bl = null;
        if(username != null){
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getReadableDatabase();
                Cursor cursor = db.query("blacklist", null, "username = ? ", new String[]{
                        username
                }, null, null, null);
                try {
                    // The loop body runs at most once because break keeps only the first matching
                    // row. With duplicate usernames, the result is whichever row the query yields
                    // first.
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        long date = cursor.getLong(cursor.getColumnIndex("date"));
                        bl = new Blacklist(id, username, date);
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    JXLog.e(
                            JXLog.Module.contact,
                            "JXBlackListDao",
                            "getblBlacklist",
                            "getBlacklists error.",
                            e
                    );
                } finally {
                    cursor.close();
                }
            }
        }
        return bl;
    }

    /**
     * Adds one row per element inside a single transaction, so an exception skips
     * setTransactionSuccessful and rolls back the whole batch. Null or empty lists do nothing.
     * Only username and date are written, not the entity's id.
     */
    public final synchronized void insertBlacklists(List<Blacklist> list) {
        if (list != null && !list.isEmpty()){
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (Blacklist bl : list) {
                        ContentValues values = new ContentValues();
                        // A null username leaves the column out of the row instead of putting
                        // null.
                        if(bl.username != null){
                            values.put("username", bl.username);
                        }
                        values.put("date", bl.date);
                        // SQLiteDatabase.insert returns -1 instead of throwing when it fails, so a
                        // rejected row shows only in the logged rowId and does not roll back the
                        // batch.
                        long rowId = db.insert("blacklist", null, values);
                        JXLog.d(JXLog.Module.contact,
                                logTag,
                                "insertBlacklists",
                                "insertBlacklists ," + bl + ", rowId:" + rowId);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    JXLog.e(
                            JXLog.Module.contact,
                            logTag,
                            "insertBlacklists",
                            "insertBlacklists error.",
                            e);
                } finally {
                    db.endTransaction();
                }
            }
        }

    }

    /**
     * For each element, removes every row whose username equals bl.username, all in one
     * transaction. The logged count is 0 when nothing matches and more than 1 for duplicates.
     */
    public final synchronized void deleteBlacklists(List<Blacklist> list) {
        if (list != null && !list.isEmpty()) {
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (Blacklist bl : list) {
                        String whereClause = "username = ? ";
                        String[] whereArgs = {bl.username};
                        int count = db.delete("blacklist", whereClause, whereArgs);
                        JXLog.d(JXLog.Module.contact,
                                logTag,
                                "deleteBlacklists",
                                "deleteBlacklists ," + bl + ", count:" + count);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    JXLog.e(
                            JXLog.Module.contact,
                            logTag,
                            "deleteBlacklists",
                            "deleteBlacklists error.",
                            e
                    );
                } finally {
                    db.endTransaction();
                }
            }
        }
    }


}

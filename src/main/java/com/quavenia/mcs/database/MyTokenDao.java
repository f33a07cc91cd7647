/*
 * Stores one token record per user id in the token table and maps its columns onto Notice fields:
 * token to title, appkey to sender, jid to content and date to timestamp. findToken reads the
 * record and saveToken writes it. Both skip the database when no open helper is available.
 */
package com.quavenia.mcs.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.TokenDao;
import com.quavenia.im.chat.common.entity.Notice;
import com.quavenia.im.util.log.JXLog;

public class MyTokenDao extends TokenDao {
    @Override
    public final Notice findToken(String jid){
        Cursor cursor = null;
        Notice tokenInfo = null;
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            // Returns null here, unlike the empty Notice returned when the table has no row for
            // this jid.
            if(openHelper == null){
                return null;
            }
            SQLiteDatabase database = openHelper.getReadableDatabase();
            cursor = database.query("token", null, "username=?",
                    new String[] { jid }, null, null, null);
            if (cursor != null) {
                    // A cursor with no matching row gives callers a Notice with no fields set. An
                    // exception before this point leaves the result null.
                    tokenInfo = new Notice();
                    if (cursor.moveToFirst()) {
                        String appkey = cursor.getString(cursor.getColumnIndex("appkey"));
                        String appjid = cursor.getString(cursor.getColumnIndex("jid"));
                        String token = cursor.getString(cursor.getColumnIndex("token"));
                        long time = cursor.getLong(cursor.getColumnIndex("date"));
                        // An empty stored token leaves the title unset, so callers see it as absent
                        // rather than as an empty string.
                        if(!TextUtils.isEmpty(token)){
                            tokenInfo.title = token;
                        }
                        tokenInfo.sender = appkey;
                        tokenInfo.content = appjid;
                        tokenInfo.timestamp = time;
                    }
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "MyTokenDao", "getToken dao", e.getMessage(),e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tokenInfo;
    }

    @Override
    public final void saveToken(String jid, Notice tokenInfo){
        try {
            SQLiteOpenHelper openHelper = getOpenHelper();
            if(openHelper != null){
                SQLiteDatabase database = openHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("username", jid);
                contentValues.put("appkey", tokenInfo.sender);
                contentValues.put("jid", tokenInfo.content);
                contentValues.put("token", tokenInfo.title);
                contentValues.put("date", tokenInfo.timestamp);
                // replace deletes any row with the same username primary key before inserting, so
                // saving twice for one jid keeps only the latest values.
                database.replace("token", null, contentValues);
            }

        } catch (Exception e) {
            // Errors, including a null tokenInfo, are logged and not rethrown, so callers cannot
            // tell that a save failed.
            JXLog.e(JXLog.Module.token, "MyTokenDao", "saveToken dao", e.getMessage(),e);
        }
    }

}

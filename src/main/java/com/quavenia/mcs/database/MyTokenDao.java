package com.quavenia.mcs.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.k;
import com.quavenia.im.chat.common.entity.f;
import com.quavenia.im.util.log.JXLog;

public class MyTokenDao extends k {
    @Override
    public final f a(String jid){
        Cursor cursor = null;
        f tokenInfo = null;
        try {
            SQLiteOpenHelper openHelper = a();
            if(openHelper == null){
                return null;
            }
            SQLiteDatabase database = openHelper.getReadableDatabase();
            cursor = database.query("token", null, "username=?",
                    new String[] { jid }, null, null, null);
            if (cursor != null) {
                    tokenInfo = new f();
                    if (cursor.moveToFirst()) {
                        String appkey = cursor.getString(cursor.getColumnIndex("appkey"));
                        String appjid = cursor.getString(cursor.getColumnIndex("jid"));
                        String token = cursor.getString(cursor.getColumnIndex("token"));
                        long time = cursor.getLong(cursor.getColumnIndex("date"));
                        // An empty stored token leaves field a unset, so callers see it as absent
                        // rather than as an empty string.
                        if(!TextUtils.isEmpty(token)){
                            tokenInfo.a = token;
                        }
                        tokenInfo.d = appkey;
                        tokenInfo.c = appjid;
                        tokenInfo.b = time;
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
    public final void a(String jid, f tokenInfo){
        try {
            SQLiteOpenHelper openHelper = a();
            if(openHelper != null){
                SQLiteDatabase database = openHelper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("username", jid);
                contentValues.put("appkey", tokenInfo.d);
                contentValues.put("jid", tokenInfo.c);
                contentValues.put("token", tokenInfo.a);
                contentValues.put("date", tokenInfo.b);
                database.replace("token", null, contentValues);
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "MyTokenDao", "saveToken dao", e.getMessage(),e);
        }
    }

}

package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.entity.Notice;
import com.quavenia.im.util.log.JXLog;

/**
 * The stored login token of a user (table token); the row is read and written by the
 * implementation loaded through JXEntityFactory.
 */
public abstract class TokenDao extends BaseDao {

    public abstract Notice findToken(String username);

    public abstract void saveToken(String username, Notice token);

    public final int deleteToken(String username) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                return helper.getWritableDatabase().delete("token", "username=?", new String[]{username});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.token, "token", "delete", e.getMessage(), e);
        }
        return 0;
    }
}

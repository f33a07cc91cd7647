package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.util.log.JXLog;

/**
 * Base of the DAOs. The helper is null, not an exception, while no user database is switched in,
 * and every caller checks for that.
 */
public abstract class BaseDao {

    public static SQLiteOpenHelper getOpenHelper() {
        try {
            OpenHelper openHelper = JXEntityFactory.getInstance().getOpenHelper();
            return openHelper == null ? null : openHelper.getSQLiteOpenHelper();
        } catch (Exception e) {
            JXLog.w(JXLog.Module.config, "dao", "helper", "no database: " + e.getMessage());
            return null;
        }
    }

    protected static SQLiteOpenHelper getHelper() {
        return getOpenHelper();
    }
}

package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * Gives the SQLite helper of the current user's database; the implementation is loaded by name
 * through JXEntityFactory.
 */
public interface OpenHelper {

    SQLiteOpenHelper getSQLiteOpenHelper();
}

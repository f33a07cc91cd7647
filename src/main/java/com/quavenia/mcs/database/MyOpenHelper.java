/*
 * Hands the current user's SQLite helper to the shared DAO layer; this fails until switchUser has
 * run.
 */
package com.quavenia.mcs.database;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.dao.OpenHelper;

public class MyOpenHelper implements OpenHelper {

	@Override
	public final SQLiteOpenHelper getSQLiteOpenHelper() {
			return DatabaseHelper.getInstance().getOpenHelper();
	}

}

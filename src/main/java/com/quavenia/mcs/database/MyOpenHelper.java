package com.quavenia.mcs.database;

import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.dao.i;

public class MyOpenHelper implements i {

	@Override
	public final SQLiteOpenHelper a() {
			// Throws IllegalStateException until DatabaseHelper.switchUser has run.
			return DatabaseHelper.getInstance2().getOpenHelper();
	}

}

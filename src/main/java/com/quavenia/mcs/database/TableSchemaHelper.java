package com.quavenia.mcs.database;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.dao.j;

/**
 * The only instance is the holder's, created on first use of InstanceHolder. The overrides just
 * delegate to super.
 */
public final class TableSchemaHelper extends j {

	private TableSchemaHelper() {

	}

	@Override
	protected final void a(SQLiteDatabase database) {
		super.a(database);
	}

	@Override
	protected final void b(SQLiteDatabase database) {
		super.b(database);
	}

	static final class InstanceHolder {

		static final TableSchemaHelper instance = new TableSchemaHelper();
	}
}

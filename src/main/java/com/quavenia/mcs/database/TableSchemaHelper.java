/*
 * Makes the inherited table-creation steps callable within this package: the overrides only call
 * super, and the holder class builds the single instance on first use.
 */
package com.quavenia.mcs.database;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.chat.common.dao.TableCreator;

public final class TableSchemaHelper extends TableCreator {

	private TableSchemaHelper() {

	}

	@Override
	protected final void createMessageTables(SQLiteDatabase database) {
		super.createMessageTables(database);
	}

	@Override
	protected final void createGroupTables(SQLiteDatabase database) {
		super.createGroupTables(database);
	}

	static final class InstanceHolder {

		static final TableSchemaHelper instance = new TableSchemaHelper();
	}
}

/*
 * Keeps one SQLite database per logged-in user. switchUser records the username and closes the
 * open database when the user changes. getOpenHelper then lazily opens a file named after that
 * username. A single static helper is shared, so only one user's database is open at a time.
 * onCreate builds the token, message, conversation, group and history tables and an insert
 * trigger, and onUpgrade adds columns to databases created at older schema versions.
 */
package com.quavenia.mcs.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.util.log.JXLog;

/**
 * Per-user database access. switchUser must run before getInstance or getOpenHelper is used.
 */
public final class DatabaseHelper {

	private static DatabaseHelper instance = null;
	private Context context;
	private String username;

	private DatabaseHelper() {
	}

	/**
	 * Throws until switchUser has been called at least once; nothing sets instance back to null
	 * afterwards.
	 */
	public static synchronized DatabaseHelper getInstance() throws IllegalStateException {
		if (instance == null) {
			JXLog.e("sdk not login, please login first");
			throw new IllegalStateException("sdk not login, please login first");
		}
		return instance;
	}

	/*
	 * 切换db到username所对应的db上
	 */
	public static synchronized void switchUser(String username) {
		// The first call creates the holder and captures the application context. A repeat call
		// for the same user returns without touching the open database.
		if (instance == null) {
			instance = new DatabaseHelper();
            instance.context = JXApplication.getInstance().getContext();
		}else if (instance.username != null && instance.username.equals(username)) {
				return;
		} else {
			// On a user change the old helper is closed and dropped, so the next getOpenHelper
			// builds one for the new username.
			JXLog.e("login user changed close database");
			instance.closeDatabase();
		}
		instance.username = username;
	}

	/**
	 * Close failures are logged and swallowed, so switchUser still goes on to record the new
	 * username.
	 */
	private synchronized void closeDatabase() {
		try {
			MySQLiteOpenHelper.closeDB();
		} catch (Exception e) {
			JXLog.e(e.getMessage(), e);
		}
	}

	final SQLiteOpenHelper getOpenHelper() {
		// Locks the same class monitor as the static synchronized methods, so it cannot interleave
		// with switchUser swapping the user.
		synchronized (DatabaseHelper.class) {
			return MySQLiteOpenHelper.getInstance(this.context, this.username);
		}
	}
	
	private static class MySQLiteOpenHelper extends SQLiteOpenHelper {

        /**
         * Cached helper for the current user. It is null after closeDB, which lets getInstance
         * create one for a different username.
         */
        private static MySQLiteOpenHelper instance;
        private static String DATABASE_PREFIX= "mcs_";

		private String username;

		private MySQLiteOpenHelper(Context context, String username) {
			// For user "u1" the file is "mcs_u1_message.db". Version 4 makes SQLiteOpenHelper call
			// onUpgrade for databases created at lower versions.
			super(context, DATABASE_PREFIX + username + "_message.db", null, 4);
			this.username = username;
			JXLog.d("create database for " + this.username);

		}

		public synchronized static void closeDB(){
			if(instance!=null){
				try {
					// getWritableDatabase may open the database only to close it; the cache is
					// cleared even if this throws.
					instance.getWritableDatabase().close();
				}catch (Exception e){
                    JXLog.e("close database exception " + e.getMessage(), e);
                }
				instance = null;
			}
		}

		/**
		 * Once an instance exists, the context and username arguments are ignored until closeDB
		 * clears it.
		 */
		public synchronized static MySQLiteOpenHelper getInstance(Context context, String username){
			if(instance==null){
				instance = new MySQLiteOpenHelper(context, username);
			}
			
			return instance;

		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
			StringBuffer tokenSql = new StringBuffer().append(
					"create table if not exists token (username TEXT PRIMARY KEY,token TEXT,date LONG,jid TEXT,appkey TEXT)");
			// Each statement runs in its own try, so one failed table does not stop the rest from
			// being created.
			try {
				database.execSQL(tokenSql.toString());
			} catch (Exception e) {
				JXLog.e("create token table fail->" + e.getMessage());
				JXLog.e(e.getMessage(), e);
			}
			TableSchemaHelper.InstanceHolder.instance.createMessageTables(database);
			StringBuffer conversationSql = new StringBuffer();
			conversationSql.append("create table if not exists conversation (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,nickname TEXT,chat_type INTEGER DEFAULT '0',msg_type INTEGER DEFAULT '0',content TEXT,burn INTEGER DEFAULT '-1',date LONG,top INTEGER DEFAULT '0',top_time LONG DEFAULT '0',unread_count INTEGER DEFAULT '0',session_id TEXT,session_status INTEGER DEFAULT '1',cs_skills_id TEXT,ip")
					.append(" TEXT,ip_locator TEXT,sequence TEXT,channel TEXT,customer_id TEXT)");
			try {
				database.execSQL(conversationSql.toString());
			} catch (Exception e) {
				JXLog.e("create conversation table fail->" + e.getMessage());
				JXLog.e(e.getMessage(), e);
			}
			TableSchemaHelper.InstanceHolder.instance.createGroupTables(database);
			StringBuffer triggerSql = new StringBuffer();
			// Created after the message tables and the conversation table because the trigger
			// reads message and writes conversation. After each message insert it copies type,
			// burn and date onto the owning conversation row. It stores the content only when burn
			// is -1 and an empty string otherwise.
			triggerSql.append("create trigger message_update_convesation_on_insert after insert on message begin update conversation set msg_type=new.msg_type,content=case when new.burn=-1 then new.content else '' end,burn=new.burn,date=new.date where conversation._id=new.conversation_id")
					.append("; end");
			try {
				database.execSQL(triggerSql.toString());
			} catch (Exception e) {
				JXLog.e("create update conversation trigger fail->" + e.getMessage());
				JXLog.e(e.getMessage(), e);
			}
			StringBuffer historySql = new StringBuffer().append(
					"create table if not exists message_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,content TEXT,date LONG DEFAULT '0',direction INTEGER,chat_type INTEGER DEFAULT '4',msg_type INTEGER DEFAULT '1',message_id TEXT,cs_session_id TEXT,visitor TEXT)");
			try {
				database.execSQL(historySql.toString());
			} catch (Exception e) {
				JXLog.e("create message history table fail->" + e.getMessage());
				JXLog.e(e.getMessage(), e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// The steps are cumulative: upgrading from version 2 runs both blocks, and from
			// version 3 only the customer_id block. Fresh databases get customer_id from onCreate
			// instead.
			if (oldVersion < 3) {
				StringBuffer sql = new StringBuffer().append("alter table message add column record INTEGER");
				try {
					database.execSQL(sql.toString());
				} catch (Exception e) {
					JXLog.e(JXLog.Module.config, "creator", "addrecord", e.getMessage(), e);
				}
			}
            if (oldVersion < 4) {
                StringBuffer sql = new StringBuffer().append("alter table conversation add column customer_id TEXT");
                try {
                    database.execSQL(sql.toString());
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.config, "creator", "add customer id", e.getMessage(), e);
                }
            }
		}
	}
}

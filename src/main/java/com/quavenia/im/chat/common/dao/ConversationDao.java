package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

/**
 * Base for conversation table access. The static helpers return 0 (or -1 for id lookups) when
 * getOpenHelper() gives null or the statement fails; failures are logged, not rethrown.
 */
public abstract class ConversationDao extends BaseDao{

	protected final String tableName="conversation";
	protected static final Object lock=new Object();

	/** Row id of the single chat with username, created (with the nickname) when missing. */
	public abstract long findId(String username,String nickname);
	
	/** Row id of the customer-service conversation, created (Actived when sessionId is set) when missing. */
	public abstract long findId(String username, String skillsId, String sessionId);

	/** Sets the nickname. */
	public abstract int updateById(long id,String nickname);
	
	/** Sets the CRM customer id and nickname. */
	public abstract int updateById(long id,String customerId,String nickname);
	
	/**
	 * set conversation read. message read and unread set 0
	 */
	public static int setRead(long id){
		int result=0;
		try {
			SQLiteOpenHelper helper = getOpenHelper();
			if (null == helper)
				return result;
			SQLiteDatabase database = helper.getWritableDatabase();
			// The unread reset and the message update share one transaction. endTransaction
			// commits only if setTransactionSuccessful was reached; otherwise both are rolled
			// back.
			database.beginTransaction();
			try {
				//update conversation
				ContentValues values=new ContentValues();
				values.put("unread_count",0);
				StringBuffer sb=new StringBuffer();
				sb.append("_id").append("=?");
				String[] whereArgs=new String[]{String.valueOf(id)};
				result=database.update("conversation", values, sb.toString(), whereArgs);
				//update all message if message type is text and direction is receive
				setAllMessagesRead(database, id);
				database.setTransactionSuccessful();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.conversation, "conversation", "setread", "set read transaction id="+ id);
				JXLog.e(JXLog.Module.conversation, "conversation", "setread", e.getMessage(), e);
			} finally {
				database.endTransaction();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "setread", "set read id="+id);
			JXLog.e(JXLog.Module.conversation, "conversation", "setread", e.getMessage(), e);
		}
		return result;
	}
	
	public static int updateUnread(long id,int unread){
		int result=0;
		SQLiteOpenHelper helper = getOpenHelper();
		if (null == helper)
			return result;
		// getWritableDatabase sits outside the try here, so an exception from opening the database
		// reaches the caller.
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			ContentValues values=new ContentValues();
			values.put("unread_count",unread);
			StringBuffer sb=new StringBuffer();
			sb.append("_id").append("=?");
			String[] whereArgs=new String[]{String.valueOf(id)};
			result=database.update("conversation", values, sb.toString(), whereArgs);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "unread", "update unread id="+id + ",count=" + unread);
			JXLog.e(JXLog.Module.conversation,"conversation", "unread", e.getMessage(), e);
		}
		return result;
	}
	public static int updateSessionStatus(long id,JXConversation.SessionStatus status) {
		int result=0;
		try {
			SQLiteOpenHelper helper = getOpenHelper();
			if (helper != null) {
				SQLiteDatabase database = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				// A null status throws here; the exception is caught and 0 is returned.
				values.put("session_status", status.value());
				String whereClause = "_id" + "=?";
				String[] whereArgs = new String[] { String.valueOf(id) };
				result = database.update("conversation", values, whereClause, whereArgs);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "updatemcs", "update mcs session id="+id+ ", status=" + status);
			JXLog.e(JXLog.Module.conversation,"conversation", "updatemcs", e.getMessage(), e);
		}
		return result;
	}
	
	public static int setTop(long id,boolean top){
		int result = 0;
		try {
			SQLiteOpenHelper helper = getOpenHelper();
			if (helper != null) {
				SQLiteDatabase database = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				if (top) {
					values.put("top", 1);
					// top_time keeps the pin moment in epoch milliseconds. Unpinning resets it to
					// 0 together with the flag.
					values.put("top_time", System.currentTimeMillis());
				} else {
					values.put("top", 0);
					values.put("top_time", 0);
				}
				String whereClause = "_id"+ "=?";
				String[] whereArgs = new String[] { String.valueOf(id) };
				result = database.update("conversation", values, whereClause, whereArgs);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "settop", "set top id="+id + ", isTop=" + top);
			JXLog.e(JXLog.Module.conversation,"conversation", "settop", e.getMessage(), e);
		}
		return result;
	}
	
	private static int setAllMessagesRead(SQLiteDatabase database, long id) {
		int result = 0;
		// Only received text messages that are still undisplayed (displayed=0) are flagged. Other
		// types and sent messages keep their value. The row count returned is ignored by setRead.
		try {
			ContentValues values = new ContentValues();
			values.put("displayed", 1);
			StringBuffer sb = new StringBuffer();
			sb.append("conversation_id").append("=?");
			sb.append(" and ");
			sb.append("msg_type").append("=?");
			sb.append(" and ");
			sb.append("displayed").append("=?");
			sb.append(" and ");
			sb.append("direction").append("=?");
			String[] whereArgs = { String.valueOf(id), String.valueOf(JXMessage.Type.TEXT.value()),String.valueOf(0),String.valueOf(JXMessage.Direction.RECEIVE.value())};
			result = database.update("message", values, sb.toString(), whereArgs);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "setread", "set all read id="+id);
			JXLog.e(JXLog.Module.conversation, "conversation", "setread", e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * update the non-null fields of the conversation by id
	 */
	public static int update(JXConversation conversation){
		int result=0;
		// Ids of 0 or below are rejected before the database is opened.
		if (null == conversation || conversation.getId() <= 0)
			return result;
		SQLiteOpenHelper helper = getOpenHelper();
		if (null == helper)
			return result;
		SQLiteDatabase database = helper.getWritableDatabase();
		try {
			ContentValues values=new ContentValues();
			if (null != conversation.getNickname())
				values.put("nickname", conversation.getNickname());
			if (null != conversation.getSessionId())
				values.put("session_id", conversation.getSessionId());
			if (null != conversation.getSessionStatus())
				values.put("session_status", conversation.getSessionStatus().value());
			if (null != conversation.getIp())
				values.put("ip", conversation.getIp());
			if (null != conversation.getIpLocator())
				values.put("ip_locator", conversation.getIpLocator());
			if (null != conversation.getSequence())
				values.put("sequence", conversation.getSequence());
			if (null != conversation.getCustomerId())
				values.put("customer_id", conversation.getCustomerId());
			if (null != conversation.getChannelName())
				values.put("channel", conversation.getChannelName());
			if (null != conversation.getSkillsId())
				values.put("cs_skills_id", conversation.getSkillsId());
			if (null != conversation.getSubject())
				values.put("subject", conversation.getSubject());
			// A date of 0 or less counts as unset and is not written.
			if (conversation.getDate() > 0)
				values.put("date", conversation.getDate());
			StringBuffer sb=new StringBuffer();
			sb.append("_id").append("=?");
			String[] whereArgs=new String[]{String.valueOf(conversation.getId())};
			// If every field was null or unset, values is empty. SQLiteDatabase.update rejects
			// empty values with an IllegalArgumentException, which is logged here, and 0 is
			// returned.
			result=database.update("conversation", values, sb.toString(), whereArgs);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "update", "update failed "+conversation);
			JXLog.e(JXLog.Module.conversation,"conversation", "update", e.getMessage(), e);
		}
		return result;
	}
	
	public static int updateMcsSession(String skillsId,String sessionId, JXConversation.SessionStatus status) {
		int result=0;
		try {
			SQLiteOpenHelper helper = getOpenHelper();
			if (helper != null) {
				SQLiteDatabase database = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("session_id",sessionId);
				values.put("session_status", status.value());
				// Matches skillsId against the username column, so every conversation row with
				// that username is updated, whatever its chat type.
				String whereClause = "username" + "=?";
				String[] whereArgs = new String[] { skillsId };
				result = database.update("conversation", values, whereClause, whereArgs);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "updatemcs", "update mcs session skillsId="+skillsId+", sessionId="+sessionId);
			JXLog.e(JXLog.Module.conversation,"conversation", "updatemcs", e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Sets the status of the conversation holding the session (a session id is unique across
	 * skills groups) and returns its row id, or -1 when no row holds it.
	 */
	public static int updateSessionStatus(String skillsId, String sessionId, JXConversation.SessionStatus status) {
		long id = getIdBySessionId(sessionId);
		if (-1 != id) {
			updateSessionStatus(id, status);
		}
		return (int) id;
	}

	public abstract List<JXConversation> getConversations();
	
	public static long getIdBySessionId(String sessionId){
		// -1 means not found. If several rows share the session id, the first one the cursor
		// returns wins.
		long result = -1;
		SQLiteOpenHelper helper = getOpenHelper();
		if (null == helper)
			return result;
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor=null;
		try {
			 // String.valueOf turns a null sessionId into the text "null", so the query looks for
			 // that literal instead of throwing.
			 cursor = database.query("conversation", null, "session_id" + " =? ", new String[]{String.valueOf(sessionId)}, null, null, null);
			if (null != cursor && cursor.moveToFirst())
				result = cursor.getLong(cursor.getColumnIndex("_id"));
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "get", "get by sessionId="+sessionId);
			JXLog.e(JXLog.Module.conversation, "conversation", "get", e.getMessage(), e);
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return result;
	}
	
	
	protected static long getIdByUsername(String username, JXMessage.ChatType chatType) {
		// -1 means not found or failed. A null chatType or username fails inside the try and also
		// yields -1.
		long result = -1;
		SQLiteOpenHelper helper = getOpenHelper();
		if (null == helper)
			return result;
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = null;
		String[] columns = new String[] { "_id" };
		try {
			cursor = database.query("conversation", columns, "username" + "=? and " + "chat_type" + "=?", new String[] {username, String.valueOf(chatType.value())}, null, null, null);
			if (null != cursor && cursor.moveToFirst())
				result = cursor.getLong(cursor.getColumnIndex("_id"));
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "get", "get conversation username="+username+", chatType="+chatType);
			JXLog.e(JXLog.Module.conversation, "conversation", "get", e.getMessage(), e);
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return result;
	}
	/**
	 * Removes only the conversation row. Its messages stay in the message table, unlike deleteAll,
	 * which clears both.
	 */
	public static int delete(long id){
		int result=0;
		try {
			SQLiteOpenHelper helper = getOpenHelper();
			if(helper==null)
				return result;
			SQLiteDatabase database = helper.getWritableDatabase();
			String whereClause="_id"+"=?";
			String[] whereArgs=new String[]{String.valueOf(id)};
			result=database.delete("conversation",whereClause, whereArgs);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "delete", "delete id="+id);
			JXLog.e(JXLog.Module.conversation,"conversation", "delete", e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * update conversation subject by id 
	 */
	public static int updateSubject(long id,String subject){
		int result=0;
		try {
			SQLiteOpenHelper helper = getOpenHelper();
			if (helper != null) {
				SQLiteDatabase database = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("subject", subject);
				String whereClause = "_id" + "=?";
				String[] whereArgs = new String[] { String.valueOf(id) };
				result = database.update("conversation", values, whereClause, whereArgs);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation,"conversation", "subject", "update subject id="+id + ", subject=" + subject);
			JXLog.e(JXLog.Module.conversation,"conversation", "subject", e.getMessage(), e);
		}
		return result;
	}
	
	public static int deleteAll(){
		int result = 0;
		try {
			SQLiteOpenHelper database = getOpenHelper();
			if (database == null) {
				return result;
			}
			SQLiteDatabase db = database.getWritableDatabase();
			// Both tables are cleared in one transaction, so a failure leaves neither half
			// emptied.
			db.beginTransaction();
			try {
				// The result counts deleted conversation rows only; the message delete count is
				// discarded.
				result = db.delete("conversation", null, null);
				db.delete("message", null, null);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				JXLog.e(JXLog.Module.conversation, "conversation", "delete", "delete all");
				JXLog.e(JXLog.Module.conversation, "conversation", "delete", e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "conversation", "delete", "delete all");
			JXLog.e(JXLog.Module.conversation, "conversation", "delete", e.getMessage(), e);
		}
		return result;
	}
}

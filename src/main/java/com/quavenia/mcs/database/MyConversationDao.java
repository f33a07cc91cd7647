/*
 * Maps conversations to rows of the conversation table. Single chats are keyed by username and
 * chat type; customer-service chats are also keyed by skills id. The findId methods look the row
 * up without locking. On a miss they call a get-or-create helper that repeats the lookup under the
 * shared lock before inserting, and they return the row id. getConversations reads the rows
 * visible for the current workgroup, newest first, and rebuilds JXConversation objects, loading
 * messages only for single chats.
 */
package com.quavenia.mcs.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quavenia.im.chat.common.dao.ConversationDao;
import com.quavenia.im.chat.common.config.SettingsCache;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.entity.JXWorkgroup;

import java.util.ArrayList;
import java.util.List;

public class MyConversationDao extends ConversationDao {

	/**
	 * Re-queries while holding ConversationDao.lock, so two callers that both missed the row outside the
	 * lock do not insert duplicates.
	 */
	private static long getOrCreateSessionConversation(String conversationId, JXMessage.ChatType chatType, String skillsId, String sessionId){
		long id = 0;
		synchronized (lock){
			id = queryConversationId(conversationId, skillsId, chatType);
			if (-1 == id) {
				SQLiteDatabase database = getOpenHelper().getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put("username", conversationId);
				// Skills id and session id are written only when given, so absent values stay
				// NULL. session_status keeps its column default of 1 unless a session id is set.
				if(skillsId!=null){
					contentValues.put("cs_skills_id", skillsId);
				}
				if(sessionId!=null){
					contentValues.put("session_id", sessionId);
					contentValues.put("session_status",JXConversation.SessionStatus.Actived.value());
				}
				contentValues.put("chat_type", chatType.value());
				// insert returns the new row id, or -1 if the insert fails.
				id = database.insert("conversation", null, contentValues);
			}
		}
		return id;
	}

	private static long getOrCreateConversation(String conversationId, String nickname, JXMessage.ChatType chatType){
		long id = 0;
		synchronized (lock){
			// A result of -1 means no matching row, which leads to the insert below.
			id = getIdByUsername(conversationId, chatType);
			if (-1 == id) {
				SQLiteDatabase database = getOpenHelper().getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put("username", conversationId);
				if (nickname != null) {
					contentValues.put("nickname", nickname);
				}
				contentValues.put("chat_type", chatType.value());
				id = database.insert("conversation", null, contentValues);
			}
		}
		return id;
	}

	private static long queryConversationId(String conversationId, String skillsId, JXMessage.ChatType chatType) {
		Cursor cursor = null;
		SQLiteDatabase database = getOpenHelper().getReadableDatabase();
		try {
			// SQL equality never matches NULL, so a null skills id uses the "is null" form and
			// drops that argument. For user "u1" with no skills id, only ("u1", chat type value)
			// is bound.
			StringBuffer sql = new StringBuffer().append(skillsId == null
					? "username=? and cs_skills_id is null and chat_type=?"
					: "username=? and cs_skills_id=? and chat_type=?");
			String[] args = skillsId == null
					? new String[] { conversationId, String.valueOf(chatType.value()) }
					: new String[] { conversationId, skillsId, String.valueOf(chatType.value()) };
			cursor = database.query("conversation", new String[] {"_id"}
					, sql.toString(), args, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
				return rowId;
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "MyConversationDao", "getConversation dao", e.getMessage(),e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// -1 means no row or a failed query; callers treat it as "not found".
		return -1;
	}
	

	@Override
    public final int updateById(long conversationId, String nickname) {
		int affected = 0;
		try {
			SQLiteDatabase database = getOpenHelper().getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("nickname", nickname);
			// Returns the number of rows updated, so 0 means no row has that id or the update
			// threw. A null nickname is stored as NULL.
			affected = database.update("conversation", contentValues, "_id=?",
					new String[] { String.valueOf(conversationId) });
		} catch (Exception e) {
			JXLog.e(JXLog.Module.conversation, "MyConversationDao", "updateNickname dao", e.getMessage(),e);
		}
		return affected;
	}

    @Override
    public final int updateById(long id,String customerId,String nickname){
        int affected = 0;
        try {
            SQLiteDatabase database = getOpenHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("customer_id", customerId);
            contentValues.put("nickname", nickname);
            // Both columns are set together, so a null argument clears that column. Returns 0 on
            // failure.
            affected = database.update("conversation", contentValues, "_id=?",
                    new String[] { String.valueOf(id) });
        } catch (Exception e) {
            JXLog.e(JXLog.Module.conversation, "MyConversationDao", "update customer id dao", e.getMessage(),e);
        }
        return affected;
    }

    @Override
    public final long findId(String conversationId, String nickname){
		JXMessage.ChatType chatType = JXMessage.ChatType.SINGLE_CHAT;
		// The lookup runs outside the lock for the common case of an existing row. Only a miss
		// pays for the locked re-check and insert.
		long id = getIdByUsername(conversationId, chatType);
		if(id==-1){
			id = getOrCreateConversation(conversationId, nickname, chatType);
		}
		return id;
	}

	@Override
	public final long findId(String conversationId, String skillsId, String sessionId){
		JXMessage.ChatType chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
		// Customer-service rows also match on skills id, so the same user gets a separate
		// conversation for each skills id.
		long id = queryConversationId(conversationId, skillsId, chatType);
		if(id==-1){
			id = getOrCreateSessionConversation(conversationId, chatType, skillsId, sessionId);
		}
		return id;
	}

    @Override
	public final List<JXConversation> getConversations() {
        JXWorkgroup workgroup = JXMcsManager.McsService.getInstance().getCurrentWorkgroup();
        String skillsId = workgroup==null?"":workgroup.getSkillsId();
        // Without a workgroup or skills id the filter uses "-1". The customer-service clause then
        // matches only rows stored with skills id "-1", while single chats are listed either way.
        if (TextUtils.isEmpty(skillsId)){
            skillsId = "-1";
        }
        List<JXConversation> list = new ArrayList<JXConversation>();
		SQLiteDatabase writableDatabase = getOpenHelper().getReadableDatabase();
		Cursor cursor = null;
		// Selects every single chat, plus customer-service chats for this skills id whose session
		// is not Deactived. Rows with a NULL skills id never match the second clause. Results are
		// ordered by date, newest first.
		StringBuffer sql = new StringBuffer().append(
				"(").append("chat_type=?").append(")")
				.append(" or ")
				.append("(").append("chat_type=? and cs_skills_id=? and session_status!=?").append(")");
		try {
			cursor = writableDatabase.query("conversation", null, sql.toString(), new String[]{
							String.valueOf(JXMessage.ChatType.SINGLE_CHAT.value())
							, String.valueOf(JXMessage.ChatType.CUSTOMER_SERVICE.value())
							, skillsId, String.valueOf(JXConversation.SessionStatus.Deactived.value())}
                    , null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long conversationId = cursor.getLong(cursor.getColumnIndex("_id"));
					String conversationUsername = cursor.getString(cursor.getColumnIndex("username"));
					String conversationNickname = cursor.getString(cursor.getColumnIndex("nickname"));
					long conversationDate = cursor.getLong(cursor.getColumnIndex("date"));
					int chatType = cursor.getInt(cursor.getColumnIndex("chat_type"));
					String conversationBody = cursor.getString(cursor.getColumnIndex("content"));
					int barCycle = cursor.getInt(cursor.getColumnIndex("burn"));
					int messageType = cursor.getInt(cursor.getColumnIndex("msg_type"));
					int top = cursor.getInt(cursor.getColumnIndex("top"));
					long topTime =cursor.getLong(cursor.getColumnIndex("top_time"));
					int unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
					int loadSize = SettingsCache.getInstance().getLoadMessageSize();
					JXConversation conversation;
					// Customer-service conversations start with an empty message list and a count
					// of 0. Single chats get up to loadSize messages from the message DAO and
					// their total message count.
					if(JXMessage.ChatType.CUSTOMER_SERVICE==JXMessage.ChatType.valueOf(chatType)){
						conversation = new JXConversation(conversationId, conversationUsername, new ArrayList<JXMessage>(), JXMessage.ChatType.valueOf(chatType),0);
					}else {
                        List<JXMessage> list2 = JXEntityFactory.getInstance().getMessageDao().getMessages(conversationId,null, loadSize);
                        int msgCount = JXEntityFactory.getInstance().getMessageDao().getMessageCount(conversationId);
                        conversation = new JXConversation(conversationId, conversationUsername,list2, JXMessage.ChatType.valueOf(chatType), msgCount);
                    }
					conversation.setNickname(conversationNickname);
					conversation.setDate(conversationDate);
					conversation.setBarCycle(barCycle);
					conversation.setMessageType(JXMessage.Type.valueOf(messageType));
					conversation.setTop(top);
					conversation.setTopTime(topTime);
					conversation.setUnreadCount(unreadCount);
					// Preview text is extracted only for text messages without burn (burn -1).
					// Other types and burn messages show an empty body.
					if(-1==barCycle&&JXMessage.Type.TEXT==conversation.getMessageType()){
						conversation.setBody(MessageJsonUtil.getText(conversationBody));
					}else{
						conversation.setBody("");
					}
					// Session, skills, IP, sequence, channel and customer columns are read only
					// for customer-service rows.
					if(JXMessage.ChatType.CUSTOMER_SERVICE==JXMessage.ChatType.valueOf(chatType)){
						String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
						int sessionStatus = cursor.getInt(cursor.getColumnIndex("session_status"));
						String skills_id = cursor.getString(cursor.getColumnIndex("cs_skills_id"));
						String ip = cursor.getString(cursor.getColumnIndex("ip"));
						String ipLocator = cursor.getString(cursor.getColumnIndex("ip_locator"));
						String sequence = cursor.getString(cursor.getColumnIndex("sequence"));
						String channel = cursor.getString(cursor.getColumnIndex("channel"));
                        String customerId = cursor.getString(cursor.getColumnIndex("customer_id"));
						conversation.setSessionId(sessionId);
						conversation.setSessionStatus(JXConversation.SessionStatus.valueOf(sessionStatus));
						conversation.setSkillsId(skills_id);
						conversation.setIp(ip);
						conversation.setIpLocator(ipLocator);
						conversation.setSequence(sequence);
						conversation.setChannel(channel);
                        conversation.setCustomerId(customerId);
					}
					list.add(conversation);
				} while (cursor.moveToNext());
			} else {
				JXLog.d(JXLog.Module.conversation, "MyConversationDao", "getAllConversations dao",
                        "cursor is empty");
			}
		} catch (Exception e) {
			// Any exception is logged and the rows built so far are returned, so callers get a
			// partial or empty list rather than an error.
			JXLog.e(JXLog.Module.conversation, "MyConversationDao", "getAllConversations dao", e.getMessage(),e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}

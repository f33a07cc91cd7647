/*
 * Stores JXMessage objects in the message table and rebuilds them. toValues flattens a message
 * into columns with its JSON in content, and fromCursor parses that JSON through MessageJsonUtil
 * before the columns overwrite its state, so the columns win where both hold a value. Row ids tie
 * both directions together: insertMessage writes the id back into the message, and updateMessage,
 * markAsRead and updateBurned find the row by it. getMessages pages a conversation backwards from
 * a given message.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.Columns;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQLite access for the message table. A row keeps the message's wire JSON (with local paths) in
 * content and its state in the other columns; reads go through MessageJsonUtil and then the
 * columns. Failures are logged and give 0, false or an empty list.
 */
public final class MessageDao extends BaseDao {

    private static final String TAG = "JXMessageDao";

    // Holds the shared instance
    public static final class MessageHolder {

        private static final MessageDao INSTANCE = new MessageDao();

        public static MessageDao getInstance() {
            return INSTANCE;
        }
    }

    private MessageDao() {
    }

    private static ContentValues toValues(JXMessage message) {
        ContentValues values = new ContentValues();
        values.put(Columns.CONVERSATION_ID, message.getConversationId());
        // The peer of the message: the recipient for a sent message, the sender for a received
        // one.
        values.put(Columns.USERNAME, message.isSend() ? message.getTo() : message.getFrom());
        values.put(Columns.MESSAGE_TYPE, message.getType().value());
        values.put(Columns.DIRECTION, message.getDirect().value());
        values.put(Columns.STATUS, message.getStatus().value());
        values.put(Columns.CHAT_TYPE, message.getChatType().value());
        values.put(Columns.CONTENT, MessageJsonUtil.getJson(message, false));
        values.put(Columns.MESSAGE_ID, message.getMessageId());
        values.put(Columns.BARCYCLE, message.getBarCycle());
        values.put(Columns.DELIVERY_REQUIRED, message.getDeliveryRequired());
        values.put(Columns.DISPLAY_REQUIRED, message.getDisplayRequired());
        values.put(Columns.DISPLAYED, message.getDisplayed());
        values.put(Columns.BURNED, message.getBurned());
        // The record flag is kept as the RECORDED or NOT_RECORDED constant, which fromCursor
        // compares back.
        values.put(Columns.IS_RECORD, message.isRecord() ? JXMessage.RECORDED : JXMessage.NOT_RECORDED);
        values.put(Columns.DATE, message.getDate());
        values.put(Columns.SESSION_ID, message.getSessionId());
        return values;
    }

    /**
     * Null when MessageJsonUtil cannot build a message from the stored id and content; otherwise
     * every state column overwrites what the JSON gave.
     */
    private static JXMessage fromCursor(Cursor cursor) {
        JXMessage message = MessageJsonUtil.getMessageFromRest(
                cursor.getString(cursor.getColumnIndex(Columns.MESSAGE_ID)),
                cursor.getString(cursor.getColumnIndex(Columns.CONTENT)));
        if (message == null) {
            return null;
        }
        message.setId(cursor.getLong(cursor.getColumnIndex(Columns.ID)));
        message.setConversationId(cursor.getLong(cursor.getColumnIndex(Columns.CONVERSATION_ID)));
        // Enums are stored through value() in toValues and mapped back here with valueOf of the
        // same int.
        message.setType(JXMessage.Type.valueOf(cursor.getInt(cursor.getColumnIndex(Columns.MESSAGE_TYPE))));
        message.setDirect(JXMessage.Direction.valueOf(cursor.getInt(cursor.getColumnIndex(Columns.DIRECTION))));
        message.setStatus(JXMessage.Status.valueOf(cursor.getInt(cursor.getColumnIndex(Columns.STATUS))));
        message.setChatType(JXMessage.ChatType.valueOf(cursor.getInt(cursor.getColumnIndex(Columns.CHAT_TYPE))));
        message.setBarCycle(cursor.getInt(cursor.getColumnIndex(Columns.BARCYCLE)));
        message.setDeliveryRequired(cursor.getInt(cursor.getColumnIndex(Columns.DELIVERY_REQUIRED)));
        message.setDisplayRequired(cursor.getInt(cursor.getColumnIndex(Columns.DISPLAY_REQUIRED)));
        message.setDisplayed(cursor.getInt(cursor.getColumnIndex(Columns.DISPLAYED)));
        message.setBurned(cursor.getInt(cursor.getColumnIndex(Columns.BURNED)));
        message.setDate(cursor.getLong(cursor.getColumnIndex(Columns.DATE)));
        message.setSessionId(cursor.getString(cursor.getColumnIndex(Columns.SESSION_ID)));
        boolean record = JXMessage.RECORDED == cursor.getInt(cursor.getColumnIndex(Columns.IS_RECORD));
        // Only voice and video messages take the record flag; other types ignore the column.
        if (message instanceof VoiceMessage) {
            ((VoiceMessage) message).setRecord(record);
        } else if (message instanceof VideoMessage) {
            ((VideoMessage) message).setRecord(record);
        }
        return message;
    }

    /**
     * Stores a new message and gives it its row id; returns -1 when it could not be stored.
     */
    public static long insertMessage(JXMessage message) {
        // Stays -1, with the message's id untouched, when there is no database or toValues throws;
        // an insert that fails inside SQLite also returns -1, which is then written into the
        // message.
        long rowId = -1;
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                rowId = helper.getWritableDatabase().insert(JXMessage.TABLE_NAME, null, toValues(message));
                message.setId(rowId);
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "insert", "insert failed " + message, e);
        }
        return rowId;
    }

    /**
     * Writes the message's state over its row, found by row id or, before it has one, by message
     * id. The conversation of the row is kept.
     */
    public static int updateMessage(JXMessage message) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                ContentValues values = toValues(message);
                // Dropped so that an update never moves the row to another conversation.
                values.remove(Columns.CONVERSATION_ID);
                // A message with id 0 or -1, one never inserted or whose insert failed, is matched
                // by its message id instead; e.g. id 57 updates the row with _id 57, id -1 the row
                // holding its message id.
                boolean byId = message.getId() > 0;
                return helper.getWritableDatabase().update(JXMessage.TABLE_NAME, values,
                        byId ? Columns.ID + "=?" : Columns.MESSAGE_ID + "=?",
                        new String[]{byId ? String.valueOf(message.getId()) : message.getMessageId()});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "update", "update failed " + message, e);
        }
        return 0;
    }

    /**
     * Sets one integer column of the row with this id; returns the rows changed, 0 with no
     * database or on failure.
     */
    private static int update(String column, int value, long id) {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                ContentValues values = new ContentValues();
                values.put(column, value);
                return helper.getWritableDatabase().update(JXMessage.TABLE_NAME, values, Columns.ID + "=?",
                        new String[]{String.valueOf(id)});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "update", column + " of id=" + id, e);
        }
        return 0;
    }

    public static int markAsRead(long id) {
        // Changes only the displayed column of the stored row; no loaded message object is
        // touched.
        return update(Columns.DISPLAYED, JXMessage.DISPLAYED, id);
    }

    /**
     * Saves the burned flag, which evaluation messages use as their evaluated flag.
     */
    public static int updateBurned(JXMessage message) {
        // Uses the message's row id, so a message not yet inserted (id 0 or -1) changes no row.
        return update(Columns.BURNED, message.getBurned(), message.getId());
    }

    public static boolean messageExists(String messageId) {
        // True when at least one row carries this message id; a null id gives false, as count then
        // skips the query.
        return count(Columns.MESSAGE_ID + "=?", messageId) > 0;
    }

    /**
     * Whether a message of the visitor's history is already stored; message ids are unique, so the
     * id alone decides.
     */
    public static boolean isExists(String messageId, String visitor) {
        return messageExists(messageId);
    }

    public static int getMessageCount(long conversationId) {
        // Counts every stored message of the conversation, whatever its type or status.
        return count(Columns.CONVERSATION_ID + "=?", String.valueOf(conversationId));
    }

    /**
     * Counts matching rows while fetching only the _id column; 0 when the argument is null, the
     * database is absent, or the query fails.
     */
    private static int count(String selection, String arg) {
        Cursor cursor = null;
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null && arg != null) {
                cursor = helper.getReadableDatabase().query(JXMessage.TABLE_NAME, new String[]{Columns.ID},
                        selection, new String[]{arg}, null, null, null);
                return cursor.getCount();
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "count", selection + " " + arg, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Up to size messages of the conversation stored before the message startMessageId (before
     * none, when null), oldest first.
     */
    public static List<JXMessage> getMessages(long conversationId, String startMessageId, int size) {
        List<JXMessage> list = new ArrayList<JXMessage>();
        Cursor cursor = null;
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper == null) {
                return list;
            }
            // Without a start message, the newest rows of the conversation are taken.
            String selection = Columns.CONVERSATION_ID + "=?";
            String[] args = new String[]{String.valueOf(conversationId)};
            if (startMessageId != null) {
                // The subquery finds the start message's row id and only earlier rows qualify; if
                // that message is not stored the subquery yields NULL, no comparison holds and the
                // list comes back empty.
                selection += " and " + Columns.ID + "<(select " + Columns.ID + " from " + JXMessage.TABLE_NAME
                        + " where " + Columns.MESSAGE_ID + "=?)";
                args = new String[]{args[0], startMessageId};
            }
            // Newest first with limit size, so the rows right before the start are chosen; e.g. a
            // start at _id 105 with size 20 gives 104 down to 85.
            cursor = helper.getReadableDatabase().query(JXMessage.TABLE_NAME, null, selection, args,
                    null, null, Columns.ID + " desc", String.valueOf(size));
            while (cursor.moveToNext()) {
                JXMessage message = fromCursor(cursor);
                // Rows whose JSON cannot be parsed are skipped, so the list may hold fewer than
                // size messages.
                if (message != null) {
                    list.add(message);
                }
            }
            // Turns 104..85 into 85..104, so callers get the page oldest first.
            Collections.reverse(list);
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "get", "conversationId=" + conversationId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Deletes the stored messages of the conversation; with deleteFiles, the loaded ones are first
     * dropped with their files. A null conversation deletes nothing.
     */
    public static int deleteConversationMessages(JXConversation conversation, boolean deleteFiles) {
        if (conversation == null) {
            return 0;
        }
        // Runs before the database delete; the rows are deleted whether or not deleteFiles is set.
        if (deleteFiles) {
            conversation.removeAllMessages();
        }
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                // Rows removed; 0 with no database or on failure.
                return helper.getWritableDatabase().delete(JXMessage.TABLE_NAME, Columns.CONVERSATION_ID + "=?",
                        new String[]{String.valueOf(conversation.getId())});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "delete", "conversation=" + conversation, e);
        }
        return 0;
    }

    /**
     * After a new login, sent messages still marked sending are failed, as
     * JXChatManager.updateSendingStatus does for the loaded ones; calls and notifications keep their
     * status.
     */
    public static int resetSendingMessages() {
        try {
            SQLiteOpenHelper helper = getOpenHelper();
            if (helper != null) {
                ContentValues values = new ContentValues();
                values.put(Columns.STATUS, JXMessage.Status.FAILED.value());
                // Only rows with status SENDING and direction SEND change, and notification, voice
                // call and video call rows are left out by type; returns the number of rows set to
                // FAILED.
                return helper.getWritableDatabase().update(JXMessage.TABLE_NAME, values,
                        Columns.STATUS + "=? and " + Columns.DIRECTION + "=? and " + Columns.MESSAGE_TYPE + " not in (?,?,?)",
                        new String[]{String.valueOf(JXMessage.Status.SENDING.value()),
                                String.valueOf(JXMessage.Direction.SEND.value()),
                                String.valueOf(JXMessage.Type.NOTIFICATION.value()),
                                String.valueOf(JXMessage.Type.VOICE_CALL.value()),
                                String.valueOf(JXMessage.Type.VIDEO_CALL.value())});
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, TAG, "reset", e.getMessage(), e);
        }
        return 0;
    }
}

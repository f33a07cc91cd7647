package com.quavenia.im.chat.common.dao;

import android.database.sqlite.SQLiteDatabase;

import com.quavenia.im.util.log.JXLog;

/**
 * Creates the tables every client database shares, around the client's own token and
 * conversation tables: createMessageTables runs after the token table, createGroupTables after
 * the conversation table.
 */
public abstract class TableCreator {

    private static void execute(SQLiteDatabase database, String... statements) {
        // Each statement on its own, so one failure is logged and the others still run.
        for (String sql : statements) {
            try {
                database.execSQL(sql);
            } catch (Exception e) {
                JXLog.e(JXLog.Module.config, "creator", "create", e.getMessage(), e);
            }
        }
    }

    protected void createMessageTables(SQLiteDatabase database) {
        execute(database,
                "create table if not exists message (_id INTEGER PRIMARY KEY AUTOINCREMENT,conversation_id INTEGER,username TEXT,msg_type INTEGER DEFAULT '1',direction INTEGER,status INTEGER,chat_type INTEGER,content TEXT,message_id TEXT,burn INTEGER DEFAULT '-1',delivery_required INTEGER DEFAULT '0',display_required INTEGER DEFAULT '0',displayed INTEGER DEFAULT '0',burned INTEGER DEFAULT '0',record INTEGER DEFAULT '0',date LONG,session_id TEXT)",
                "create table if not exists contact (_id INTEGER PRIMARY KEY AUTOINCREMENT,jid TEXT,username TEXT,nickname TEXT)",
                "create table if not exists blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT,username TEXT,date LONG)");
    }

    /**
     * Also gives the conversation table the subject column that ConversationDao writes.
     */
    protected void createGroupTables(SQLiteDatabase database) {
        execute(database,
                "alter table conversation add column subject TEXT",
                "create table if not exists chatroom (_id INTEGER PRIMARY KEY AUTOINCREMENT,chatroom_id TEXT,date LONG,description TEXT,jid TEXT,max_size INTEGER,member_size INTEGER,members TEXT,owner TEXT,status TEXT,subject TEXT)",
                "create table if not exists group_chat (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id TEXT UNIQUE,subject TEXT,description TEXT,max_count INTEGER,current_count INTEGER,policy INTEGER,is_public INTEGER,can_invite INTEGER,can_change_subject INTEGER,create_date LONG,owner TEXT,direction INTEGER,jid TEXT,remark_name TEXT,if_need_apply INTEGER,nickname TEXT)",
                "create table if not exists group_member (_id INTEGER PRIMARY KEY AUTOINCREMENT,group_id TEXT,username TEXT,nickname TEXT,role INTEGER DEFAULT '0',date LONG,UNIQUE(group_id,username))");
    }
}

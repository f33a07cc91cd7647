/*
 * Keeps the SQLite "contact" table in step with Contact objects that hold a jid, username and
 * nickname, with jid as the key for lookup and deletion. The static readers build each Contact
 * through setters from cursor rows. The synchronized instance writers, reached through
 * ContactHolder.getInstance(), apply a whole list in one transaction. A missing helper makes every
 * method do nothing, and errors are logged rather than thrown.
 */
package com.quavenia.im.chat.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavenia.im.chat.common.entity.Contact;
import com.quavenia.im.util.log.JXLog;

import java.util.ArrayList;
import java.util.List;

public final class ContactDao extends BaseDao {

    private final String logTag = "JXContactDao";

    // Holds the shared instance
    public static final class ContactHolder {
        /**
         * Created on the first getInstance call through class initialization.
         */
        private static final ContactDao INSTANCE = new ContactDao();

        public static ContactDao getInstance() {
            return INSTANCE;
        }
    }

    private ContactDao() {
    }


    /**
     * Returns all rows as Contacts, never null. The list is empty with no helper or a null cursor.
     * After an error midway it keeps the rows read before it.
     */
    public static List<Contact> getContacts() {

        List<Contact> list = new ArrayList<Contact>();

        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            SQLiteDatabase db = helper.getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = db.query("contact", null, null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        String username = cursor.getString(cursor.getColumnIndex("username"));
                        String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                        Contact contact = new Contact();
                        contact.setJid(jid);
                        contact.setNickname(nickname);
                        contact.setUsername(username);
                        list.add(contact);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    JXLog.e(
                            JXLog.Module.contact,
                            "JXContactDao",
                            "getContacts",
                            "getContacts error.",
                            e);
                    e.printStackTrace();
                } finally {
                    cursor.close();
                    db.endTransaction();
                }
            }
        }
        return list;
    }

    /**
     * Returns the first row with the given jid as a Contact whose jid is the argument, or null
     * when there is no helper, no match or an error. The logged count shows how many rows share
     * the jid.
     */
    public static Contact getContact(String jid) {
        Contact contact = null;
        SQLiteOpenHelper helper = getHelper();

        if (helper != null) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query("contact", null, "jid = ? ", new String[]{jid}, null, null, null);
            try {
                if (cursor != null) {
                    JXLog.d(
                            JXLog.Module.contact,
                            "JXContactDao",
                            "getContact",
                            "getContact jid :" + jid + " ,count:" + cursor.getCount());
                    // break keeps only the first matching row.
                    while (cursor.moveToNext()) {
                        String username = cursor.getString(cursor.getColumnIndex("username"));
                        String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                        contact = new Contact();
                        contact.setJid(jid);
                        contact.setNickname(nickname);
                        contact.setUsername(username);
                        break;
                    }
                }
            } catch (Exception e) {
                JXLog.e(
                        JXLog.Module.contact,
                        "JXContactDao",
                        "getContact",
                        "getContact error, jid:" + jid,
                        e);
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contact;
    }

    /**
     * Wraps one contact in a list so it goes through the same synchronized, transactional path as
     * a batch.
     */
    public final void insertContact(Contact contact) {
        List<Contact> list = new ArrayList<Contact>();
        list.add(contact);
        insertContacts(list);
    }

    /**
     * Inserts each contact with a non-empty jid inside one transaction. Contacts with a null or
     * empty jid are logged and skipped, so a list of three where one lacks a jid yields two
     * inserts. An exception rolls back the whole batch.
     */
    public final synchronized void insertContacts(List<Contact> contacts) {

        SQLiteOpenHelper helper = getHelper();
        if (helper != null) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Contact contact : contacts) {
                    ContentValues values = new ContentValues();
                    if(!TextUtils.isEmpty(contact.getJid())) {
                        values.put("jid", contact.getJid());
                    }else{
                        JXLog.w(JXLog.Module.contact, logTag, "insertContacts", "contact jid is null!");
                        continue;
                    }
                    // A null nickname or username is left out, but unlike jid an empty string is
                    // stored as given.
                    if(contact.getNickname() != null){
                        values.put("nickname", contact.getNickname());
                    }
                    if(contact.getUsername() != null){
                        values.put("username", contact.getUsername());
                    }
                    long rowId = db.insert("contact", null, values);
                    JXLog.d(JXLog.Module.contact,
                            logTag,
                            "insertContacts",
                            "insertContacts ," + contact + ", rowId:" + rowId);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                JXLog.e(
                        JXLog.Module.contact,
                        logTag,
                        "insertContacts",
                        "insertContacts error.",
                        e);
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Deletes every row matching each contact's jid inside one transaction. A null or empty list
     * does nothing, and a thrown exception undoes the deletes already made in this call.
     */
    public final synchronized void deleteContacts(List<Contact> list) {
        if (list != null && !list.isEmpty()) {
            SQLiteOpenHelper helper = getHelper();
            if (helper != null) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (Contact contact : list) {
                        int count = db.delete("contact", "jid = ? ", new String[]{contact.getJid()});
                        JXLog.d(JXLog.Module.contact,
                                logTag,
                                "deleteContacts",
                                "deleteContacts ," + contact + ", count:" + count);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    JXLog.e(
                            JXLog.Module.contact,
                            logTag,
                            "deleteContacts",
                            "deleteContacts error.",
                            e);
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

}

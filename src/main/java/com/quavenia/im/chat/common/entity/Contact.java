/*
 * Contact with a jid, username and nickname that can cross process boundaries as a Parcelable and
 * report an estimated memory size for a size-bounded cache. Writing to and reading from a Parcel
 * use the same field order, and equality and hashing both key on username.
 */
package com.quavenia.im.chat.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeable;
import com.quavenia.im.util.cache.SizeCalculator;

public class Contact implements Parcelable, CachedSizeable {
    protected String jid;
    protected String username;
    protected String nickname;

    public Contact() {
    }

    public Contact(String aUsername, String aJid) {
        this.username = aUsername;
        this.jid = aJid;
    }

    /**
     * Reads fields in the order writeToParcel writes them (jid, username, nickname); changing one
     * side without the other shifts every value into the wrong field.
     */
    public Contact(Parcel parcel) {
        jid = parcel.readString();
        username = parcel.readString();
        nickname = parcel.readString();
    }

    public final String getJid() {
        return this.jid;
    }

    public final void setJid(String jid) {
        this.jid = jid;
    }

    public final String getUsername() {
        return this.username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getNickname() {
        return this.nickname;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(username);
        dest.writeString(nickname);
    }

    @Override
    public int getCachedSize() throws CachedSizeException {
        int size = 0;
        size += SizeCalculator.sizeOf(jid);
        size += SizeCalculator.sizeOf(username);
        size += SizeCalculator.sizeOf(nickname);
        return size;
    }

    @Override
    public String toString() {
        return "JXContact [jid=" + jid + ", username=" + username + ", nickname=" + nickname + "]";
    }

    /**
     * Used by the platform to rebuild Contacts from a Parcel through the Parcel constructor and to
     * allocate typed arrays.
     */
    public static final Creator<Contact> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (o instanceof Contact) {
            Contact dest = (Contact) o;
            if (username != null) {
                return username.equals(dest.username);
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (username != null) {
            return username.hashCode();
        }
        return super.hashCode();
    }

}

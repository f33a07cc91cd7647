/*
 * Conversation summary: id, title, description, icon, owner, remark, display nickname, type,
 * unread count, tags and timestamp, plus an estimate of its memory footprint for a cache. Only the
 * all-argument constructor sets id, remark and tags, and no setters exist for them. An instance
 * built with the empty constructor therefore keeps those three null.
 */
package com.quavenia.im.chat.common.entity;

import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.CachedSizeable;
import com.quavenia.im.util.cache.SizeCalculator;

public final class ConversationInfo implements CachedSizeable {
    private String id; //会话id
    private String title; //会话标题
    private String description; //描述
    private String icon; //会话群组头像
    private String owner;
    private String remark;
    private String nickName; //群组显示名称
    private int type; //会话类型
    private int count; //未读数
    private String[] tags;
    private long timestamp; //时间戳

    public ConversationInfo() {

    }

    /**
     * Stores the tags array reference as given, so later changes to the caller's array show
     * through here.
     */
    public ConversationInfo(String id, String title, String description, String icon, String owner, String remark,
        String nickName, int type, int count, String[] tags, long timestamp) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.owner = owner;
        this.remark = remark;
        this.nickName = nickName;
        this.type = type;
        this.count = count;
        this.tags = tags;
        this.timestamp = timestamp;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getIcon() {
        return this.icon;
    }

    public final void setIcon(String icon) {
        this.icon = icon;
    }

    public final String getOwner() {
        return this.owner;
    }

    public final void setOwner(String owner) {
        this.owner = owner;
    }

    public final String getRemark() {
        return this.remark;
    }

    public final void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public final String getNickName() {
        return nickName;
    }

    public final int getType() {
        return this.type;
    }

    public final int getCount() {
        return this.count;
    }

    @Override
    public final int getCachedSize() throws CachedSizeException {
        int size = 0;
        size += SizeCalculator.sizeOf(this.id);
        size += SizeCalculator.sizeOf(this.title);
        size += SizeCalculator.sizeOf(this.description);
        size += SizeCalculator.sizeOf(this.icon);
        size += SizeCalculator.sizeOf(this.owner);
        size += SizeCalculator.sizeOf(this.remark);
        size += SizeCalculator.sizeOf(this.nickName);
        size += 8; // int type
        size += 8; // int count
        size += SizeCalculator.sizeOf(this.tags);
        return size;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
}

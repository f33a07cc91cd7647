/*
 * Plain notice record: sender, title, content and a long timestamp.
 */
package com.quavenia.im.chat.common.entity;

public final class Notice {
	public String sender;
	public String content;
	public String title;
	public long timestamp;

}

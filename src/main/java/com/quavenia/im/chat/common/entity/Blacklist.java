/*
 * Blacklist record holding an id, a username and a long date, whose identity comes from the
 * username alone.
 */
package com.quavenia.im.chat.common.entity;

public final class Blacklist {
	public String username = null;
	public long date = 0;
	private String id = null;

	public Blacklist(String id, String username, long date) {
		super();
		this.id = id;
		this.username = username;
		this.date = date;
	}

	/**
	 * With a non-null username, two entries with different ids or dates but the same username are
	 * equal; with a null username it falls back to identity, matching hashCode.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o instanceof Blacklist) {
			Blacklist dest = (Blacklist) o;
			if (username != null) {
				return username.equals(dest.username);
			}
		}
		return super.equals(o);
	}

	@Override
	public final int hashCode() {
		return username != null ? username.hashCode() : super.hashCode();
	}

	@Override
	public final String toString() {
		return "Blacklist [id=" + id + ", username=" + username + ", date=" + date + "]";
	}

}

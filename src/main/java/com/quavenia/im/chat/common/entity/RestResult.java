package com.quavenia.im.chat.common.entity;

/**
 * Base of a REST reply: the code in its JSON (200 is success).
 */
public class RestResult {
	protected int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
}

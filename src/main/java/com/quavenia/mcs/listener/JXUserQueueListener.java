package com.quavenia.mcs.listener;

import com.quavenia.mcs.entity.JXMcsSession;

import java.util.List;

/**
 * 用户排队信息。
 */
public interface JXUserQueueListener {

	/**
	 * 客服队列排队用户状态信息更新回调（用户的排队位置有更新时会回调，回调的数据包括了本队列所有用户的信息）。
	 *
	 * @param sessions
	 */
	void onQueueStatusUpdated(List<JXMcsSession> sessions);

	/**
	 * 用户排队信息回调。
	 *
	 * @param sessions
	 */
	void onUserQueue(List<JXMcsSession> sessions);
}

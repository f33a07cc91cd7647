package com.quavenia.mcs.listener;

/**
 * Session 状态变化监听器。
 * 
 * <br/>
 * Session状态包括：
 * <ul>
 * <li>{@link #SESSION_PENDING}：等待状态。</li>
 * <li>{@link #SESSION_READY}：准备中 状态或重连状态。</li>
 * <li>{@link #SESSION_RECALL}：长时间无操作回访状态 。</li>
 * <li>{@link #SESSION_SERVICE}：跟客服沟通中 状态。</li>
 * <li>{@link #SESSION_ENDED}：会话结束状态。</li>
 * </ul>
 */
public interface JXMcsSessionListener {

	/**
	 * 等待状态。
	 */
	public static final int SESSION_PENDING = 0;

	/**
	 * 准备中 状态或重连状态。
	 */
	public static final int SESSION_READY = 1;

	/**
	 * 长时间无操作回访状态。
	 */
	public static final int SESSION_RECALL = 2;

	/**
	 * 跟客服沟通中 状态。
	 */
	public static final int SESSION_SERVICE = 3;

	/**
	 * 会话结束状态。
	 */
	public static final int SESSION_ENDED = 4;

	/**
	 * 转接至客服状态。
	 */
	public static final int SESSION_RECTRANSFER = 5;

	/**
	 * 转接至技能组。
	 */
	public static final int TRANASFER_GROUP = 1;

	/**
	 * 转接至客服。
	 */
	public static final int TRANASFER_CUSTOMER_SERVICE = 2;

	/*---------- methods ----------*/
	/**
	 * 会话结束回调。
	 * 
	 * @param sessionId
	 *            会话ID
	 * @param reason
	 *            结束原因
	 */
	public void onSessionEndED(String sessionId, int reason);

	/**
	 * 会话状态改变回调。
	 * 
	 * @param status
	 *            会话状态
	 * @param queueId
	 *            会话队列ID
	 * @param message
	 *            自定义消息
	 */
	public void onSessionStatus(int status, String queueId, String message);

	/**
	 * 会话转接失败回调 。
	 * 
	 * @param queueId
	 *            会话队列ID
	 * @param transferType
	 *            转接类型
	 * @param target
	 *            转接目标
	 * @param reason
	 *            失败原因
	 */
	public void onSessionTransferFailed(String queueId, int transferType, String target, int reason);

	/**
	 * 提示用户下线状态。
	 * 
	 * @param sessionId
	 *            会话id
	 * @param visitorId
	 *            用户id
	 */
	public void onSessionUserOffline(String sessionId, String visitorId);

}

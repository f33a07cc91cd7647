package com.quavenia.mcs.listener;

/**
 * 重连进组结果监听器。
 * 
 */
public interface JXReconnEnterGroupListener {

	/**
	 * 重连进组失败。
	 * 
	 * @param group
	 *            进组目标
	 * @param errorCode
	 *            错误码
	 */
	public void onEnterError(String group, int errorCode);

	/**
	 * 重连进组成功。
	 * 
	 * @param group
	 *            进组目标
	 */
	public void onEnterSuccess(String group);

}

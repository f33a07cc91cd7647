package com.quavenia.mcs.listener;

/**
 * Workgroup 成员变化监听器。
 */
public interface JXMcsMemberListener {

	/** group增加成员 */
	public final static int MEMBER_ADDED = 1;
	/** group移除成员 */
	public final static int MEMBER_REMOVE = 2;
	/** group成员改变 */
	public final static int MEMBER_CHANGED = 3;

	/**
	 * 成员状态改变回调。
	 * 
	 * @param status
	 *            成员变化状态
	 */
	public void onMemberChanged(int status);
}

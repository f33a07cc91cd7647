/*
 * Lets an agent pick a tag (a parent and an optional child) plus a remark for one service session,
 * save it, and, in exit mode, also close the session. onCreate reads the sessionID, username,
 * isExit and sendEvaluation extras, disables the inputs and calls fetchTag. fetchTag loads the tag
 * list in the background, fills the parent spinner, then runs a second task that loads the
 * session's saved tag and preselects it through syncPrevTagInfo. The main button runs
 * exitConveration directly, or sendEvaluateInvitation first when sendEvaluation is set. The
 * background tasks share the activity fields and are cancelled in onStop.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.TagChildAdapter;
import com.quavenia.mcs.agentdemo.adapter.TagParentAdapter;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.LogHelper;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.entity.JXMcsTag;

import java.util.List;

public class ExitConversationActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * Result code handed back to the caller when the invitation fails with any error other than
	 * 1825.
	 */
	public static final int SEND_EVALUATE_FAILED = 20;
	private Spinner parentSpinner;
	private Spinner childSpinner;
	private EditText remarkEditText;
	private FrameLayout loadingLayout;
	private String sessionID;
	private Button exitButton;
	private Button cancelButton;
	private List<JXMcsTag> jxMcsTags;
	private AsyncTask<Void, Void, Integer> fetchTagTask = null;
	private AsyncTask<Void, Void, Integer> exitTask = null;
	private AsyncTask<Void, Void, Boolean> evaluateTask = null;
	private AsyncTask<Void, Void, Integer> syncTagInfoTask = null;
	private String username;
	/**
	 * Chooses between saving the tag and closing the session (true) and only saving the tag
	 * (false).
	 */
	private boolean isExit = false;
	private boolean sendEvaluation = false;
	/**
	 * Set on each exit attempt from whether the chosen parent is the ignore entry with id -1.
	 */
	private boolean isIgnoreTag = false;
	private JXMcsTag tagInfo;
	/**
	 * Both stay -1 until syncPrevTagInfo finds the saved tag among the children; onItemSelected
	 * uses them to reselect that child under its parent.
	 */
	private int childPosition = -1;
	private int childParentPosition = -1;
	/**
	 * Negative local result codes, kept apart from 0 for success and from the error codes taken
	 * from JXException.
	 */
	static final int TAG_EMPTY = -2;
	static final int UNVALID_TAG = -1;
	static final int REMARK_OVER_LIMIT = -3;

	private void exitConveration() {

		// The remark and the selections are read here on the UI thread, and the background task
		// only uses these captured values.
		final String remark = remarkEditText.getText().toString();
		JXMcsTag parentTag = (JXMcsTag) parentSpinner.getSelectedItem(); // 父类标签
		// Id -1 is the ignore entry that fetchTag adds at the top in exit mode.
		if (parentTag.getTagId() == -1) {
			isIgnoreTag = true;
		} else {
			isIgnoreTag = false;
		}
		final JXMcsTag.ChildTag childTag; // 子类标签
		// 判断是否有选择子类标签
		if (childSpinner.getSelectedItem() != null) {
			childTag = (JXMcsTag.ChildTag) childSpinner.getSelectedItem();
			LogHelper.debug("child tag :" + childTag.getDescription() + ", sessionID:" + sessionID);
		} else {
			childTag = null;
			if (null != parentTag) {
				LogHelper.debug("parent tag :" + parentTag.getDescription() + ", sessionID:" + sessionID);
			}
		}

		exitTask = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingLayout.setVisibility(View.VISIBLE);
			};

			@Override
			protected Integer doInBackground(Void... params_) {

				Integer params = 0;
				boolean isSave = true;
				// In exit mode with the ignore entry chosen, nothing is saved and the code goes
				// straight to closing the session.
				if (isExit && isIgnoreTag) {
					isSave = true;
				} else {
					isSave = false;
					JXMcsTag tag = new JXMcsTag();

					if (childTag != null) {
						// A remark longer than 100 characters stops the task before any server
						// call: 101 characters returns REMARK_OVER_LIMIT, and nothing is saved or
						// closed.
						if (!TextUtils.isEmpty(remark) && remark.length() > 100) {
							return REMARK_OVER_LIMIT;
						}
						tag.setRemark(remark);
						tag.setTagId(childTag.getTagId());
						isSave = JXMcsManager.McsService.getInstance().setConverstaionTag(sessionID, tag);
					} else if (parentTag != null) {
						// A parent with id -1 is not saved and is marked TAG_EMPTY; in exit mode
						// this still allows the session to close.
						if (parentTag.getTagId() == -1) {
							isSave = false;
							params = TAG_EMPTY;
						} else {
							if (!TextUtils.isEmpty(remark) && remark.length() > 100) {
								return REMARK_OVER_LIMIT;
							}
							tag.setRemark(remark);
							tag.setTagId(parentTag.getTagId());
							isSave = JXMcsManager.McsService.getInstance().setConverstaionTag(sessionID, tag);
						}
					}
				}

				if (isExit) { // 退出页面点击退出的按钮情况
					if (isSave || params == TAG_EMPTY) {
						try {
							// If closing fails, the JXException error code becomes the result,
							// which onPostExecute shows as a toast.
							JXMcsManager.McsService.getInstance().closeSession(username, sessionID);
						} catch (JXException e) {
							e.printStackTrace();
							return e.getErrorCode();
						}
						params = 0;

					} else { // 保存标签失败
						params = UNVALID_TAG;
					}
				} else { // 提示设置标签按钮情况
					if (params == TAG_EMPTY) {
						params = TAG_EMPTY;
					} else if (isSave) { // 保存标签的情况
						params = 0;
					} else {
						params = UNVALID_TAG;
					}
				}
				return params;
			};

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				loadingLayout.setVisibility(View.GONE);
				// Only a result of 0 leaves the screen: exit mode returns to LauncherActivity with
				// CLEAR_TOP, otherwise a toast confirms the save. Every other code shows a toast
				// and keeps the screen open so the agent can retry.
				if (result == 0) {
					if (isExit) {
						startActivity(new Intent(ExitConversationActivity.this, LauncherActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					} else {
						CommonUtils.showToast(ExitConversationActivity.this, R.string.set_session_tag_success);
					}
					finish();
				} else if (result == UNVALID_TAG) {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.tag_setting_error));
				} else if (result == TAG_EMPTY) {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.tag_setting_empty));
				} else if (result == 1009) {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.cant_connected_server));
				} else if (result == REMARK_OVER_LIMIT) {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.over_limit_remark));
				} else {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.exit_conversation_failed));
				}
			}

		};
		exitTask.execute();

	}

	private void fetchTag() {
		fetchTagTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					jxMcsTags = JXMcsManager.McsService.getInstance().getConversationTags();
				} catch (Exception e) {
					// A JXException yields its own error code, and any other exception yields
					// 9999. onPostExecute shows a timeout message for 1002 and a generic error for
					// any other non-zero code.
					if (e instanceof JXException) {
						return ((JXException) e).getErrorCode();
					}
					return 9999;
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer error) {
				super.onPostExecute(error);
				loadingLayout.setVisibility(View.GONE);
				if (error == 0) {
					// The button is enabled when the server returned tags, and always in exit
					// mode, where the ignore entry can be chosen even from an empty list.
					if (!jxMcsTags.isEmpty()) {
						exitButton.setEnabled(true);
					}
					if (isExit) { // 在退出页面需要在标签中加一条忽略标签
						JXMcsTag tag = new JXMcsTag();
						tag.setTagId(-1);
						tag.setDescription(getString(R.string.ignore_session_tag));
						// Inserted at index 0, so the ignore entry is selected by default when the
						// adapter is set.
						jxMcsTags.add(0, tag);
						exitButton.setEnabled(true);
					}
					TagParentAdapter adapter = new TagParentAdapter(ExitConversationActivity.this, jxMcsTags);
					parentSpinner.setAdapter(adapter);

					// Started only after the adapter is set, so the positions syncPrevTagInfo
					// finds in jxMcsTags, including the extra entry at the top, match the spinner
					// rows.
					syncTagInfoTask = new AsyncTask<Void, Void, Integer>() {

						@Override
						protected Integer doInBackground(Void... params) {
							try {
								JXMcsSession result = JXMcsManager.McsService.getInstance().getTagInfo(sessionID);
								if (result != null) {
									tagInfo = result.getMcsTag();
								}
							} catch (JXException e) {
								e.printStackTrace();
								return e.getErrorCode();
							}
							return 0;
						}

						@Override
						protected void onPostExecute(Integer result) {
							if (result == 0 && tagInfo != null) {
								// 回显之前设置的标签
								syncPrevTagInfo(tagInfo.getTagId(), tagInfo.getRemark());
							}
						};
					};
					syncTagInfoTask.execute();
				} else if (1002 == error) {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.fetch_tag_timeout));
				} else {
					CommonUtils.showToast(getApplicationContext(), getString(R.string.fetch_tag_error));
				}
			}

		};
		fetchTagTask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_exit:
			// When an invitation is requested, it is sent first, and its outcome decides whether
			// the tag is saved and the session closed.
			if (sendEvaluation) { // 发送邀评
				sendEvaluateInvitation();
			} else {
				exitConveration();
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exitcs);
		actionbarTitleView.setText(R.string.session_tag_tips);
		sessionID = getIntent().getStringExtra("sessionID");
		username = getIntent().getStringExtra("username");
		isExit = getIntent().getBooleanExtra("isExit", false);
		sendEvaluation = getIntent().getBooleanExtra("sendEvaluation", false);

		loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
		parentSpinner = (Spinner) findViewById(R.id.sp_parent);
		childSpinner = (Spinner) findViewById(R.id.sp_child);
		remarkEditText = (EditText) findViewById(R.id.edt_remark);
		exitButton = (Button) findViewById(R.id.btn_exit);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		remarkEditText.setHint(R.string.set_session_hint);
		if (isExit) {
			exitButton.setText(R.string.exit_conversation);
		} else {
			exitButton.setText(R.string.confirm);
		}
		// The button stays off until fetchTag succeeds, and the remark stays off until a real
		// parent tag is selected.
		exitButton.setEnabled(false);
		remarkEditText.setEnabled(false);
		exitButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The listener is set before the tags load, so the first selection made by setAdapter
		// fills the child spinner.
		parentSpinner.setOnItemSelectedListener(this);
		fetchTag();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 indexes jxMcsTags because the parent adapter is built on that list. Clearing the
		// child adapter makes exitConveration fall back to the parent tag.
		if (jxMcsTags.get(arg2).getTagId() == -1) {
			childSpinner.setAdapter(null);
		} else {
			remarkEditText.setEnabled(true);
			TagChildAdapter adapter = new TagChildAdapter(ExitConversationActivity.this, jxMcsTags.get(arg2)
					.getChildTags());
			childSpinner.setAdapter(adapter);
			// childPosition is set by syncPrevTagInfo and restores the previously saved child tag
			// under its own parent.
			if (childPosition != -1 && arg2 == childParentPosition) {
				childSpinner.setSelection(childPosition);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the pending tag, exit and sync tasks when the screen stops.
		if (fetchTagTask != null) {
			fetchTagTask.cancel(true);
		}
		if (exitTask != null) {
			exitTask.cancel(true);
		}
		if (syncTagInfoTask != null) {
			syncTagInfoTask.cancel(true);
		}
	}

	/**
	 * 发送邀请评价消息
	 */
	public void sendEvaluateInvitation() {
		evaluateTask = new AsyncTask<Void, Void, Boolean>() {

			int errorCode = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean ret = false;
				try {
					ret = JXMcsManager.McsService.getInstance().sendEvaluateInvitationMsg(sessionID, true);
				} catch (JXException e) {
					e.printStackTrace();
					errorCode = e.getErrorCode();
					ret = false;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					exitConveration();
				} else {
					// Error code 1825 is treated like success, and the flow goes on to save the
					// tag and close the session.
					if (errorCode == 1825) {
						exitConveration();
					} else {
						// On any other failure, the activity returns SEND_EVALUATE_FAILED to its
						// caller and closes without saving a tag.
						setResult(SEND_EVALUATE_FAILED);
						finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * 回显之前设置的标签
	 * 
	 * @param id
	 *            标签id
	 */
	void syncPrevTagInfo(int id, String remark) {
		// Nothing can be matched before fetchTag has filled the list.
		if (jxMcsTags == null) {
			return;
		}
		remarkEditText.setText(remark);

		for (int i = 0; i < jxMcsTags.size(); i++) {
			// A parent match selects that row and ends the search. For a child match, say child 2
			// under parent 3, childPosition becomes 2, childParentPosition becomes 3, and parent
			// row 3 is selected, so onItemSelected restores child 2. The inner break ends only the
			// child loop.
			if (jxMcsTags.get(i).getTagId() == id) {
				parentSpinner.setSelection(i);
				return;
			}
			List<JXMcsTag.ChildTag> childTags = jxMcsTags.get(i).getChildTags();
			if (childTags != null) {
				for (int j = 0; j < childTags.size(); j++) {
					if (childTags.get(j).getTagId() == id) {
						childPosition = j;
						childParentPosition = i;
						parentSpinner.setSelection(i);
						break;
					}
				}
			}
		}
	}

}

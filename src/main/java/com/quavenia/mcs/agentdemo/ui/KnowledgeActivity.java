/*
 * Runs a paged knowledge-base search screen. A query comes from the search box, or from the
 * launching intent's extras, and is checked by a text watcher. It is then sent to JXMcsManager's
 * McsService on an AsyncTask, and the results are shown in an ExpandableListView through
 * KnowledgeLibraryAdapter. When scrolling stops on the last row, curPageNum moves forward and the
 * next page is fetched and appended. The fields question, curPageNum, hasMore, isLoading and
 * knowledges are shared between the UI callbacks and the task. A used answer goes back to the
 * caller as a RESULT_OK "answer" extra before the screen finishes.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.KnowledgeLibraryAdapter;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.SmileUtils;
import com.quavenia.mcs.agentdemo.utils.WechatExpUtils;
import com.quavenia.mcs.entity.JXKnowledge;

import java.util.List;

/**
 * 知识库搜索 通用界面
 */
public class KnowledgeActivity extends BaseActivity implements KnowledgeLibraryAdapter.OnUseKnowledge,
		AbsListView.OnScrollListener, View.OnKeyListener, ExpandableListView.OnGroupClickListener {
	/**
	 * Intent extra keys read in setListeners. A true auto_search value searches auto_question at
	 * startup, and is_wechat chooses WechatExpUtils instead of SmileUtils to convert that text
	 * first.
	 */
	public static final String INTENT_AUTO_SEARCH = "auto_search";
	public static final String INTENT_AUTO_QUESTION = "auto_question";
	public static final String INTENT_IS_WECHAT = "is_wechat";

	private LinearLayout rootLayout;
	// 知识库搜索输入框
	private EditText searchQuestionText;
	// 提示语
	private TextView searchTipsView;
	private String searchTipsString;// 搜索提示语
	// 加载数据布局
	private FrameLayout loadingLayout;
	// 知识库展示列表
	private ExpandableListView knowledgeExpandableListView;
	// 知识库适配器
	private KnowledgeLibraryAdapter knowledgeLibraryAdapter;
	private AsyncTask<Void, Void, Boolean> searchQuestionTask;
	private SearchTextWatcher textWatcher;
	/**
	 * Kept up to date by the text watcher and checked when the tip view is tapped. It starts
	 * false, so a tap before any text change shows the invalid-input toast.
	 */
	private boolean inputValid = false; // 输入内容是否合法
	/**
	 * Holds only the page from the latest request. doInBackground writes it and onPostExecute
	 * reads it, and every successful request replaces it.
	 */
	private List<JXKnowledge> knowledges;
	/**
	 * curPageNum is a one-based page number sent with PAGE_SIZE. Page 1 holds items 0–9 and page 2
	 * holds items 10–19.
	 */
	private static final int PAGE_SIZE = 10;
	private int curPageNum = 1;
	/**
	 * Reset to true by each fresh search. It is cleared when an empty page arrives after the
	 * adapter already exists.
	 */
	private boolean hasMore = true; // 是否还有更多
	/**
	 * Set in onPreExecute and cleared in onPostExecute. onScrollStateChanged will not start a page
	 * request while it is true.
	 */
	private boolean isLoading = false; // 是否正在加载
	/**
	 * The query of the last search that was started. Load-more requests reuse it rather than the
	 * current text in the box.
	 */
	private String question = ""; // 搜索的问题
	private Object loadLock = new Object(); // 加载锁

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge);
		initViews();
		setListeners();
	}

	private void initViews() {
		actionbarTitleView.setText(getString(R.string.knowledge_search));
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		searchQuestionText = (EditText) findViewById(R.id.edt_title);
		searchTipsView = (TextView) findViewById(R.id.tv_search_tips);
		loadingLayout = (FrameLayout) findViewById(R.id.fl_loading);
		knowledgeExpandableListView = (ExpandableListView) findViewById(R.id.elv_knowledge);
		// No group indicator is drawn, and onGroupClick consumes group taps.
		knowledgeExpandableListView.setGroupIndicator(null);
		knowledgeExpandableListView.setItemsCanFocus(false);
		knowledgeExpandableListView.setOnScrollListener(this);
		knowledgeExpandableListView.setOnGroupClickListener(this);
	}

	private void setListeners() {
		// The tip view also acts as the search button. onClick searches only when inputValid is
		// true.
		searchTipsView.setOnClickListener(this);
		textWatcher = new SearchTextWatcher();
		searchQuestionText.addTextChangedListener(textWatcher);
		searchTipsString = getString(R.string.search_tips);
		// 自动搜索传入的问题
		if(getIntent().getBooleanExtra(INTENT_AUTO_SEARCH, false)) {
			boolean isWechatSession = getIntent().getBooleanExtra(INTENT_IS_WECHAT, false);
			String autoQuestion = getIntent().getStringExtra(INTENT_AUTO_QUESTION);
			if(isWechatSession) {
				searchQuestionText.setText(WechatExpUtils.getSmiledText(getApplicationContext(), autoQuestion));
			}else{
				searchQuestionText.setText(SmileUtils.getSmiledText(getApplicationContext(), autoQuestion));
			}
			searchTipsView.setVisibility(View.GONE);
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					rootLayout.getWindowToken(), 0);
			// This searches the converted text in the input box, not the raw extra. The question
			// field is set to it so later pages use the same query.
			question = searchQuestionText.getText().toString();
			searchQuestion(question, false);
		}
		// The key listener is attached after any auto-search, so Enter handling starts only from
		// here.
		searchQuestionText.setOnKeyListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.tv_search_tips:
			if (inputValid) {
				searchTipsView.setVisibility(View.GONE);
				// 隐藏软键盘
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						rootLayout.getWindowToken(), 0);
				question = searchQuestionText.getText().toString();
				searchQuestion(question, false);
			} else {
				CommonUtils.showToast(this, R.string.search_invalid);
			}
			break;
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
		return true;
	}

	/**
	 * 网络请求，获取对应搜索
	 * @param question
	 */
	private void searchQuestion(final String question, final boolean isLoadMore) {
		// Kept so onDestroy can cancel it. Each call replaces the reference, so only the latest
		// task can be cancelled there.
		searchQuestionTask = new AsyncTask<Void, Void, Boolean>() {
			// The error code of a failed request, read in onPostExecute. The value 1002 selects
			// the timeout toast, and any other value selects the generic failure toast.
			int code = 0;

			@Override
			protected void onPreExecute() {
				isLoading = true;
				if (!isLoadMore) {
					loadingLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// A fresh search restarts paging at page 1 and allows further pages again.
				if (!isLoadMore) {
					curPageNum = 1;
					hasMore = true;
				}
				try {
					knowledges = JXMcsManager.McsService.getInstance().searchKnowledgeLib(question, curPageNum, PAGE_SIZE);
					return true;
				} catch (JXException e) {
					code = e.getErrorCode();
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean isSuccess) {
				isLoading = false;
				if (!isLoadMore) {
					loadingLayout.setVisibility(View.GONE);
				}
				if (isSuccess) {
					// Only a fresh search reports an empty result. An empty load-more page just
					// stops further paging.
					if (!isLoadMore && knowledges.isEmpty()) {
						CommonUtils.showToast(KnowledgeActivity.this, R.string.search_knowledge_nodata);
					}
					// The first successful result creates and attaches the adapter. Later results
					// replace its data on a fresh search or append to it on load-more.
					if (knowledgeLibraryAdapter == null) {
						knowledgeLibraryAdapter = new KnowledgeLibraryAdapter(KnowledgeActivity.this, knowledges);
						knowledgeLibraryAdapter.setOnUseKnowledge(KnowledgeActivity.this);
						knowledgeExpandableListView.setAdapter(knowledgeLibraryAdapter);
					} else {
						if (knowledges.isEmpty()) {
							hasMore = false;
						}
						if (isLoadMore) {
							knowledgeLibraryAdapter.addRefresh(knowledges);
						} else {
							knowledgeLibraryAdapter.refresh(knowledges);
						}
					}
				} else {
					// This undoes the increment made in onScrollStateChanged so the same page is
					// retried. For example, a failed request for page 3 leaves curPageNum at 2,
					// and the next scroll asks for page 3 again.
					if (isLoadMore) {
						curPageNum--;
					}
					// 请求超时
					if (1002 == code) {
						CommonUtils.showToast(KnowledgeActivity.this, R.string.request_timeout);
					}else {
						CommonUtils.showToast(KnowledgeActivity.this, R.string.search_knowledge_failed);
					}
				}
			}

		}.execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			synchronized (loadLock) {
				// Load the next page only when the last row is visible, more pages may exist and
				// no request is running. The page number is advanced before the request, so after
				// page 1 the next request asks for page 2.
				if (view.getLastVisiblePosition() == view.getCount() - 1 && hasMore && !isLoading) {
					curPageNum++;
					searchQuestion(question, true);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onDestroy() {
		// The watcher is removed and the pending task is cancelled with interruption before the
		// adapter's resources are released and super runs.
		searchQuestionText.removeTextChangedListener(textWatcher);
		if (searchQuestionTask != null) {
			searchQuestionTask.cancel(true);
		}
		if (knowledgeLibraryAdapter != null) {
			knowledgeLibraryAdapter.resetResource();
		}
		super.onDestroy();
	}

	/**
	 * 输入的watcher
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String content = s.toString();
			// Empty text counts as valid and hides the tip. Otherwise the tip shows the invalid
			// message if the text contains "%", or the search prompt followed by the text, e.g.
			// prompt + "refund".
			if (TextUtils.isEmpty(content)) {
				inputValid = true;
				searchTipsView.setVisibility(View.GONE);
			} else {
				if (content.contains("%")) {
					inputValid = false;
					searchTipsView.setText(R.string.search_invalid);
					searchTipsView.setVisibility(View.VISIBLE);
				} else {
					inputValid = true;
					searchTipsView.setText(searchTipsString + content);
					searchTipsView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/**
	 * 使用知识库
	 */
	@Override
	public void onUse(String answer) {
		// Returns the chosen answer to the caller under the "answer" key.
		setResult(RESULT_OK, new Intent().putExtra("answer", answer));
		finish();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on key-down searches the box text. Text containing "%" gets a toast and the key is
		// consumed. In every other case the method returns false, so the EditText still handles
		// the key.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) { // 回车
			question = searchQuestionText.getText().toString();
			if(question != null && question.contains("%")) {
				inputValid = false;
				CommonUtils.showToast(this, R.string.search_invalid);
				return true;
			}else{
				searchQuestion(question, false);
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK from request code 5 with data passes its "answer" extra through onUse, so
		// this screen returns that answer in turn. All other results go to the superclass.
		if(requestCode == 5 && resultCode == RESULT_OK && data != null) {
			onUse(data.getStringExtra("answer"));
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

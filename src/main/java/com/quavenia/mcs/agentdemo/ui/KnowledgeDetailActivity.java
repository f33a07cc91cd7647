/*
 * Shows a knowledge entry's question and renders its HTML answer with Html.fromHtml. An image
 * getter takes pictures from ChatAdapter's shared drawable cache or loads them with Glide. Each
 * image that arrives is cached and triggers showImage, which parses the whole HTML again so the
 * getter finds and sizes the cached drawable. The right action-bar button returns the raw answer
 * HTML to the caller.
 */
package com.quavenia.mcs.agentdemo.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.ChatAdapter;
import com.quavenia.mcs.agentdemo.ui.views.JXLinkMovementMethod;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;

/**
 * 知识库详情界面
 */
public class KnowledgeDetailActivity extends BaseActivity {
	private TextView detailText;
	private TextView questionText;

	private String content;
	private int mScreenWidth;
	private MyImageGetter getter;
	private Handler handler;
	private int index = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_detail);
		detailText = (TextView) findViewById(R.id.tv_detail);
		questionText = (TextView) findViewById(R.id.tv_question);
		questionText.setText(getIntent().getStringExtra("question"));
		content = getIntent().getStringExtra("answer");
		actionbarLeftView.setImageResource(R.drawable.bg_back_arrow);
		actionbarRightTextView.setVisibility(View.VISIBLE);
		actionbarRightTextView.setText(R.string.send);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width serves as both the target width and the target height when the sample
		// size is computed.
		mScreenWidth = dm.widthPixels;
		getter = new MyImageGetter();
		detailText.setMovementMethod(JXLinkMovementMethod.getInstance());
		handler = new Handler(getMainLooper());
		// The first render is posted 100 ms later on the main looper, not run inline.
		handler.postDelayed(new Runnable() {
			public void run() {
				Spanned renderedText = Html.fromHtml(content, getter, null);
				detailText.setText(renderedText);
			}
		}, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Re-renders the full answer on the UI thread. It is called after each newly cached image.
	 */
	public void showImage() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Spanned renderedText = Html.fromHtml(content, getter, null);
				detailText.setText(renderedText);
			}
		});
	}

	private class MyImageGetter implements Html.ImageGetter {
		public GlideBitmapDrawable mDrawable;

		@Override
		public Drawable getDrawable(String source) {
			// 相对路径补全为完整地址
			if (!source.startsWith("http")) {
				source = "http://knowledge.example" + source;
			}
			final String url = source;
			mDrawable = ChatAdapter.drawabelCache.get(url);
			if (mDrawable != null) {
				int w = mDrawable.getIntrinsicWidth();
				int h = mDrawable.getIntrinsicHeight();
				// If calculateInSampleSize returns 1 and the image is under 120 px wide, its
				// bounds are doubled, so 100×80 becomes 200×160. Otherwise both sides are divided
				// by the sample size.
				int inSampleSize = CommonUtils.calculateInSampleSize(w, h, mScreenWidth, mScreenWidth);
				if (inSampleSize == 1 && w < 120) {
					w = w * 2;
					h = h * 2;
				}
				mDrawable.setBounds(0, 0, w / inSampleSize, h / inSampleSize);
			} else {
				// On a cache miss this call returns null. The Glide callback caches the bitmap and
				// re-renders only if no other load has cached that URL first.
				Glide.with(KnowledgeDetailActivity.this.getApplicationContext()).load(url).asBitmap().fitCenter()
						.into(new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
								GlideBitmapDrawable drawable = new GlideBitmapDrawable(KnowledgeDetailActivity.this
										.getApplicationContext().getResources(), resource);
								if (!ChatAdapter.drawabelCache.containsKey(url)) {
									ChatAdapter.drawabelCache.put(url, drawable);
									showImage();
								}
							}
						});
			}
			return mDrawable;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_left:
			finish();
			break;
		case R.id.tv_right:
			// Returns the unparsed HTML answer as the "answer" extra.
			setResult(RESULT_OK, new Intent().putExtra("answer", content));
			finish();
			break;
		default:
			break;
		}
	}
}

/*
 * GridView whose height grows to fit all its rows instead of scrolling.
 */
package com.quavenia.mcs.agentdemo.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * It can expand the view height
 */
public class JXExpandGridView extends GridView {

    public JXExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JXExpandGridView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size it
        // can hold; AT_MOST with that size lets every row be measured.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}

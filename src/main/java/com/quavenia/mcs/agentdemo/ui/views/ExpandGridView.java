package com.quavenia.mcs.agentdemo.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import com.quavenia.mcs.agentdemo.chat.widget.JXExpandGridView;

/**
 * The expression_gridview name for JXExpandGridView, the grid that measures all its rows.
 */
public class ExpandGridView extends JXExpandGridView {

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

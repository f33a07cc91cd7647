package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.chat.widget.JXExpressionAdapter;

import java.util.List;

/**
 * The WeChat expression grid: the same cells as JXExpressionAdapter, in the row_expression row.
 */
public class ExpressionAdapter extends JXExpressionAdapter {

    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        rowLayout = R.layout.row_expression;
    }
}

/*
 * Shows expression images in a grid. At draw time each string item is looked up as a drawable
 * resource name in the app package, and the image is set on the row's iv_expression.
 */
package com.quavenia.mcs.agentdemo.chat.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quavenia.mcs.agent.R;

import java.util.List;

/**
 * Expression grid cells. Each item is a drawable name (expression_N, wechat_N) shown as its image.
 */
public class JXExpressionAdapter extends ArrayAdapter<String> {

    /**
     * Subclasses may replace this layout before any row is made, as ExpressionAdapter does in its
     * constructor. Any replacement layout must contain iv_expression.
     */
    protected int rowLayout = R.layout.jx_row_expression;

    public JXExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), rowLayout, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
        // getIdentifier returns 0 when no drawable has that name, and the cell then shows no
        // image.
        int resId = getContext().getResources().getIdentifier(getItem(position), "drawable", getContext().getPackageName());
        imageView.setImageResource(resId);
        return convertView;
    }
}

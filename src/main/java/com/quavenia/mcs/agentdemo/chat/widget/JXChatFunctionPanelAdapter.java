/*
 * Feeds the function panel grid from two parallel arrays that hold one name and one icon per cell.
 * The name array sets the count, so the image array must be at least as long. Each cell reuses a
 * recycled item view, writes the name and places the icon above the text.
 */
package com.quavenia.mcs.agentdemo.chat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;

public class JXChatFunctionPanelAdapter extends BaseAdapter {
    private Context context;
    private Drawable[] functionImages;
    private String[] functionName;

    public JXChatFunctionPanelAdapter(Context context, Drawable[] functionImages, String[] functionName){
        this.context = context;
        this.functionImages = functionImages;
        this.functionName = functionName;
    }


    @Override
    public int getCount() {
        // A null name array gives an empty grid.
        return functionName == null ? 0: functionName.length;
    }

    @Override
    public Object getItem(int position) {
        return functionName == null ? null : functionName[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = View.inflate(context, R.layout.jx_chat_function_item, null);
        TextView textView = (TextView) convertView.findViewById(R.id.tv_function);
        textView.setText(functionName[position]);
        Drawable drawable = functionImages[position];
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
        // minimum size here, otherwise the icon may not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
        return convertView;
    }
}

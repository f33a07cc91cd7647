/*
 * Fills a list with quick reply texts taken from BasicAdapter's list. It inflates item_quickreply
 * only when no recycled row is offered.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;

import java.util.List;

/**
 * The agent's quick replies, one text per row.
 */
public class QuickReplyAdapter extends BasicAdapter<String, ListView> {

    public QuickReplyAdapter(Context context, List<String> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already holds the layout, so only its text is reset. Otherwise a new view
        // is inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_quickreply, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_reply)).setText(list.get(position));
        return convertView;
    }
}

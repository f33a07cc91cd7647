/*
 * Adapter for a ListView of ChatPanel items. The constructor hands context and list to
 * BasicAdapter, and getView returns null for every position.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavenia.mcs.agentdemo.model.ChatPanel;

import java.util.List;

public class ChatPanelAdapter extends BasicAdapter<ChatPanel, ListView> {

    public ChatPanelAdapter(final Context context, List<ChatPanel> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

}

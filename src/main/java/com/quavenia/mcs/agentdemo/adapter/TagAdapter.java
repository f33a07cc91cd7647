/*
 * Shows a flat list of tags, one platform simple_list_item_1 row per tag with its description as
 * the text.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.entity.JXMcsTag;

import java.util.List;

/**
 * 系统标签数据加载
 */
public class TagAdapter extends BasicAdapter<JXMcsTag,ListView> {

    private LayoutInflater inflater;

    public TagAdapter(Context context, List<JXMcsTag> list) {
        super(context, list);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Rows are reused as they are, and text1 is looked up on each bind.
        if(convertView==null){
            convertView=inflater.inflate(android.R.layout.simple_list_item_1,viewGroup,false);
        }
        ((TextView)convertView.findViewById(android.R.id.text1)).setText(list.get(i).getDescription());
        return convertView;
    }
}

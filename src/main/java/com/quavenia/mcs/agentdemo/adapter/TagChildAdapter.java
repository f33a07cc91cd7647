/*
 * Shows second-level tags, the JXMcsTag.ChildTag entries, as item_tag rows whose text is each
 * child tag's description. Each row is inflated once and then recycled, with its TextView cached
 * in a ViewHolder stored as the view's tag.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.entity.JXMcsTag;

import java.util.List;

/**
 * 标签二级列表
 * 
 */
public class TagChildAdapter extends BasicAdapter<JXMcsTag.ChildTag, Spinner> {

	private LayoutInflater layoutInflater;

	public TagChildAdapter(Context context, List<JXMcsTag.ChildTag> list) {
		super(context, list);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already carries its ViewHolder from the first inflation, so only
		// new rows pay for findViewById.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_tag, parent, false);
			viewHolder.tagTextView = (TextView) convertView.findViewById(R.id.tv_tag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tagTextView.setText(list.get(position).getDescription());

		return convertView;
	}

	static class ViewHolder {
		public TextView tagTextView;
	}

}

/*
 * Shows first-level JXMcsTag entries as item_tag rows that display each tag's description, the
 * same row layout the child tags use.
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
 * 标签一级列表
 * 
 * 
 */
public class TagParentAdapter extends BasicAdapter<JXMcsTag, Spinner> {

	private LayoutInflater layoutInflater;

	public TagParentAdapter(Context context, List<JXMcsTag> list) {
		super(context, list);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating against the parent with attachToRoot false keeps item_tag's layout params
			// while leaving the adapter view to attach the row.
			convertView = layoutInflater.inflate(R.layout.item_tag, parent, false);
			viewHolder.tagTextView = (TextView) convertView.findViewById(R.id.tv_tag);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Text is set on every call, so a recycled row never keeps the previous tag's description.
		viewHolder.tagTextView.setText(list.get(position).getDescription());

		return convertView;
	}

	static class ViewHolder {
		public TextView tagTextView;
	}
}

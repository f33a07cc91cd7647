/*
 * Lists JXWorkgroup entries by display name in item_transfer_group rows, with a ViewHolder cached
 * on each row for reuse. refresh puts a new set of groups into the list the adapter already holds
 * and then tells attached views to redraw.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.entity.JXWorkgroup;

import java.util.List;

/**
 * 可转接组列表
 * 
 */
public class TransferGroupAdapter extends BasicAdapter<JXWorkgroup, ListView> {

	private LayoutInflater layoutInflater;

	public TransferGroupAdapter(Context context,
                                List<JXWorkgroup> workgroupList) {
		super(context, workgroupList);
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_transfer_group, parent,
					false);
			viewHolder.displayNameTextView = (TextView) convertView
					.findViewById(R.id.tv_displayName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.displayNameTextView.setText(list.get(position).getDisplayName());

		return convertView;
	}

	/**
	 * Contents are copied into the existing list object rather than replacing it, so the
	 * superclass keeps the same reference; an empty argument clears every row.
	 */
	public void refresh(List<JXWorkgroup> workgroupList) {
		this.list.clear();
		this.list.addAll(workgroupList);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		public TextView displayNameTextView;
	}
}

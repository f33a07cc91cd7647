/*
 * Shows detail rows for historic sessions: each row lists the source, IP, message count, start and
 * end time, area and remark, plus an optional tag line. The label prefixes are read once from
 * string resources in the constructor, so getView only concatenates them with values from the
 * session's history conversation. Rows are recycled through a Viewholder, and refresh swaps the
 * inherited list's contents in place.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.util.DateUtil;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.entity.JXHistoryConversation;
import com.quavenia.mcs.entity.JXMcsSession;

import java.util.List;

public class HistoryDetailAdapter extends BasicAdapter<JXMcsSession, ListView> {

    /**
     * Each prefix_ field holds a localized label that is put in front of the matching value in
     * getView.
     */
    private String prefix_resource;

    private String prefix_ip;

    private String prefix_messagecount;

    private String prefix_createdate;

    private String prefix_enddate;

    private String prefix_area;

    private String prefix_remark;

    private LayoutInflater inflater;

    /**
     * All seven labels are resolved here, once per adapter, rather than on every bind.
     */
    public HistoryDetailAdapter(Context context, List<JXMcsSession> list) {
        super(context, list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        prefix_resource = context.getString(R.string.prefix_resource);
        prefix_ip = context.getString(R.string.prefix_ip);
        prefix_messagecount = context.getString(R.string.prefix_messagecount);
        prefix_createdate = context.getString(R.string.prefix_createdate);
        prefix_enddate = context.getString(R.string.prefix_enddate);
        prefix_area = context.getString(R.string.prefix_area);
        prefix_remark = context.getString(R.string.prefix_remark);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Viewholder holder;
        if (convertView == null) {
            // Inflated against the parent with attach set to false, so the row gets its layout
            // params but is added by the list itself.
            convertView = inflater.inflate(R.layout.item_history_conversationdetail, viewGroup, false);
            holder = new Viewholder();
            holder.resourceTextView = (TextView) convertView.findViewById(R.id.tv_resource);
            holder.ipTextView = (TextView) convertView.findViewById(R.id.tv_ip);
            holder.messageCountTextView = (TextView) convertView.findViewById(R.id.tv_messageCount);
            holder.createDateTextView = (TextView) convertView.findViewById(R.id.tv_createDate);
            holder.endDateTextView = (TextView) convertView.findViewById(R.id.tv_endDate);
            holder.areaTextView = (TextView) convertView.findViewById(R.id.tv_area);
            holder.tagTextView = (TextView) convertView.findViewById(R.id.tv_tag);
            holder.remarkTextView = (TextView) convertView.findViewById(R.id.tv_remark);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        // Every field shown in the row comes from the session's history conversation.
        JXHistoryConversation entity = list.get(i).getHistoryConversation();
        // Java string concatenation renders a null value as the text "null" after the label.
        holder.resourceTextView.setText(prefix_resource + entity.getResource());
        holder.ipTextView.setText(prefix_ip + entity.getIp());
        holder.messageCountTextView.setText(prefix_messagecount + entity.getMessageCount());
        // Start and end times use the pattern "yyyy-MM-dd HH:mm", so they show to the minute with
        // no seconds.
        holder.createDateTextView.setText(prefix_createdate + DateUtil.formatDatetime(entity.getCreationDate(), "yyyy-MM-dd HH:mm"));
        holder.endDateTextView.setText(prefix_enddate + DateUtil.formatDatetime(entity.getEndDate(), "yyyy-MM-dd HH:mm"));
        holder.areaTextView.setText(prefix_area + entity.getIpLocator());
        holder.remarkTextView.setText(prefix_remark + entity.getRemark());
        // The tag line is hidden when the description is null or empty; the else branch must set
        // VISIBLE again because a recycled row may have been hidden by an earlier item.
        if (TextUtils.isEmpty(entity.getTagDescription())) {
            holder.tagTextView.setVisibility(View.GONE);
        } else {
            holder.tagTextView.setVisibility(View.VISIBLE);
            holder.tagTextView.setText(entity.getTagDescription());
        }
        return convertView;
    }

    /**
     * Clears and refills the same list object; a null argument just empties the list.
     */
    public void refresh(List<JXMcsSession> lists) {
        if (lists != null) {
            list.clear();
            list.addAll(lists);
            notifyDataSetChanged();
        } else {
            list.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds every text view in the row so a recycled row skips findViewById.
     */
    static class Viewholder {
        TextView resourceTextView;
        TextView ipTextView;
        TextView messageCountTextView;
        TextView createDateTextView;
        TextView endDateTextView;
        TextView areaTextView;
        TextView tagTextView;
        /**
         * 备注
         */
        TextView remarkTextView;
    }
}

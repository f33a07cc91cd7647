/*
 * Lists agents with their display name, an online or offline icon and a status label picked from
 * the agent's numeric status. Rows are recycled through a Viewholder, and refresh swaps the
 * inherited list's contents in place.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.entity.JXMcsAgent;

import java.util.List;

public class MemberAdapter extends BasicAdapter<JXMcsAgent, ListView> {

    private LayoutInflater layoutInflater;

    public MemberAdapter(Context context, List<JXMcsAgent> list) {
        super(context, list);
        // The inflater is taken from the context once, for use in every getView call.
        layoutInflater=LayoutInflater.from(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Viewholder holder;
        if(convertView==null){
            holder=new Viewholder();
            convertView= layoutInflater.inflate(R.layout.item_member, viewGroup, false);
            holder.photoView= (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.nameTextView= (TextView) convertView.findViewById(R.id.tv_name);
            holder.statusTextView= (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(holder);
        }else{
            holder= (Viewholder) convertView.getTag();
        }
        // The name is set on every bind; the icon and label are set only for the three status
        // codes handled below.
        holder.nameTextView.setText(list.get(i).getDisplayName());
        // 坐席状态: 16 离线, 1 在线, 17 离开
        if(list.get(i).getStatus()== 16){
            holder.photoView.setImageResource(R.drawable.ic_agent_offline);
            holder.statusTextView.setText(R.string.cs_offline);
        }else if(list.get(i).getStatus()== 1){
            // Online clears the label so a recycled row does not keep an earlier agent's status
            // text.
            holder.photoView.setImageResource(R.drawable.ic_agent_online);
            holder.statusTextView.setText("");
        }else if(list.get(i).getStatus()== 17){
            // The leave status shows the online icon with a leave label.
            holder.photoView.setImageResource(R.drawable.ic_agent_online);
            holder.statusTextView.setText(R.string.cs_leave);
        }
        return convertView;
    }

    /**
     * Clears and refills the same list object the adapter holds; the argument must not be null,
     * because addAll is called on it directly.
     */
    public void refresh(List<JXMcsAgent> list){
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Holds the icon and both text views so a recycled row skips findViewById.
     */
    static class Viewholder{
        ImageView photoView;
        TextView nameTextView;
        TextView statusTextView;
    }
}

/*
 * Renders one row per past visitor session, showing the visitor's name and id, a channel avatar,
 * the visit count and the workgroup name. Name and id are resolved through DemoHelper from the
 * session's visitor, and the avatar is loaded with Glide into a CircleImageView. Rows are recycled
 * through a ViewHolder, and refresh swaps the inherited list's contents in place.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.ui.views.CircleImageView;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.entity.JXVisitorConversation;

import java.util.List;

public class HistoryConversationAdapter extends BasicAdapter<JXMcsSession, ListView> {

    private String unkownAddr;

    private LayoutInflater inflater;

    public HistoryConversationAdapter(Context context, List<JXMcsSession> list) {
        super(context, list);
        // The inflater is fetched once here so getView does not look it up on each bind.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        unkownAddr = context.getResources().getString(R.string.unkown_addr);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if(convertView==null){
            holder=new ViewHolder();
            // Inflating against the parent with attach set to false applies the row's layout
            // params without adding it to the list.
            convertView=inflater.inflate(R.layout.item_history_conversation, viewGroup, false);
            holder.photoView= (CircleImageView) convertView.findViewById(R.id.iv_photo);
            holder.visitorTextView= (TextView) convertView.findViewById(R.id.tv_visitorid);
            holder.serviceCountTextView= (TextView) convertView.findViewById(R.id.tv_serviceCount);
            holder.groupNameTextView= (TextView) convertView.findViewById(R.id.tv_groupName);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }

        // Each row reads from the session's visitor conversation; both DemoHelper lookups use that
        // conversation's visitor.
        JXVisitorConversation conversation = list.get(i).getVisitorConversation();
        String userId = DemoHelper.getInstance().getCustomerId(conversation.getVisitor());
        String nickName = DemoHelper.getInstance().getNickname(conversation.getVisitor());

        // An empty or null nickname falls back to the IP locator text, giving "<ipLocator>
        // (<userId>)" instead of "<nickname> (<userId>)".
        if(TextUtils.isEmpty(nickName)){
            holder.visitorTextView.setText(conversation.getIpLocator()+" ("+userId+")");
        }else{
            holder.visitorTextView.setText(nickName+" ("+userId+")");
        }

        // 访客渠道: 2 Android, 3 Web, 4 微信, 1 iOS
        if(conversation.getChannel()==2){
            // Glide loads the channel's drawable resource into the round photo view; any channel
            // value outside the four listed gets the default contact image.
            Glide.with(context).load(R.drawable.ic_photo_android).into(holder.photoView);
        }else if(conversation.getChannel()==3){
            Glide.with(context).load(R.drawable.ic_photo_web).into(holder.photoView);
        }else if(conversation.getChannel()==4){
            Glide.with(context).load(R.drawable.ic_photo_wechat).into(holder.photoView);
        }else if(conversation.getChannel()==1){
            Glide.with(context).load(R.drawable.ic_photo_ios).into(holder.photoView);
        }else {
            Glide.with(context).load(R.drawable.ic_default_contact).into(holder.photoView);
        }

        // Builds the visit label from the service count, for example a count of 3 gives "访问3次".
        holder.serviceCountTextView.setText("访问"+conversation.getServiceCount()+"次");
        holder.groupNameTextView.setText(conversation.getWorkgroupDisplayName());

        return convertView;
    }

    /**
     * Clears and refills the same list object rather than replacing it, so the adapter keeps its
     * reference; a null argument just empties the list.
     */
    public void refresh(List<JXMcsSession> lists) {
        if(lists!=null){
            list.clear();
            list.addAll(lists);
            notifyDataSetChanged();
        }else{
            list.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the four child views so a recycled row skips findViewById.
     */
    static class ViewHolder{
        CircleImageView photoView;
        TextView visitorTextView;
        TextView serviceCountTextView;
        TextView groupNameTextView;
    }
}

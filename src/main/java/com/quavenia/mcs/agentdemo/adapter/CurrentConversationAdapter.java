package com.quavenia.mcs.agentdemo.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;

import java.util.List;

/**
 * 当前会话列表
 */
public class CurrentConversationAdapter extends BasicAdapter<JXConversation, ListView> {

	public CurrentConversationAdapter(Context context, List<JXConversation> list) {
		super(context, list);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the contents in place. The argument must not be the adapter's own list, because
	 * clear() runs before addAll().
	 */
	public void refresh(List<JXConversation> list){
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}

    static class ConversationViewHolder{
		TextView nameTextView;
		ImageView photoView;
		TextView lastmessageTextView;
		TextView timeTextView;
		TextView unreadCountTextView;
		TextView userStatusTextView;
	}
    
    //if message is text format, and we should filter image, this regular expression should match.
    public static final String IMG_REG = 	"<img (.*?)[^>]*?>";
    
    private LayoutInflater mInflater;
    
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationViewHolder conversationViewHolder = null;
		
		String latestMessageTime = "";
		
		JXConversation currentConversation = list.get(position);
		
		// A date of 0 or less leaves the time column empty.
		if(currentConversation.getDate() > 0){
			latestMessageTime = CommonUtils.readableTimeDifferenceFull(context,currentConversation.getDate());
		}
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.item_conversation, null);
			conversationViewHolder = new ConversationViewHolder();
			conversationViewHolder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
			conversationViewHolder.nameTextView = (TextView) convertView.findViewById(R.id.txt_name);
			conversationViewHolder.lastmessageTextView = (TextView) convertView.findViewById(R.id.txt_last_message);
			conversationViewHolder.timeTextView = (TextView) convertView.findViewById(R.id.txt_last_message_time);
			conversationViewHolder.userStatusTextView = (TextView) convertView.findViewById(R.id.tv_userstatus);
			conversationViewHolder.unreadCountTextView = (TextView) convertView.findViewById(R.id.tv_unread);
			convertView.setTag(conversationViewHolder);
		}else{
			conversationViewHolder = (ConversationViewHolder) convertView.getTag();
		}
		
		if(currentConversation != null){
			// Chats other than single chats show "nickname (customerId)". If the id is missing
			// both here and in the helper cache, this shows "nickname ()".
			if(currentConversation.getChatType() != JXMessage.ChatType.SINGLE_CHAT){
				String nickname = currentConversation.getNickname();
				String customerId = currentConversation.getCustomerId();
				if (TextUtils.isEmpty(customerId)) {
					customerId = DemoHelper.getInstance().getCustomerId(currentConversation.getUsername());
					JXLog.i("conversation sequence is empty, conversation:" + currentConversation);
				}
				conversationViewHolder.nameTextView.setText(nickname + " (" + customerId + ")");
				// Channel values 1–4 each choose their own avatar. Any other value falls back to
				// the default contact image.
				if(currentConversation.getChannel() == 2){
					Glide.with(context).load(R.drawable.ic_photo_android).into(conversationViewHolder.photoView);
				}else if(currentConversation.getChannel() == 3){
					Glide.with(context).load(R.drawable.ic_photo_web).into(conversationViewHolder.photoView);
				}else if(currentConversation.getChannel() == 4){
					Glide.with(context).load(R.drawable.ic_photo_wechat).into(conversationViewHolder.photoView);
				}else if(currentConversation.getChannel() == 1){
					Glide.with(context).load(R.drawable.ic_photo_ios).into(conversationViewHolder.photoView);
				}else{
					Glide.with(context).load(R.drawable.ic_default_contact).into(conversationViewHolder.photoView);
				}
				
			}else{
				conversationViewHolder.nameTextView.setText(currentConversation.getNickname());
				Glide.with(context).load(R.drawable.ic_agent_online).into(conversationViewHolder.photoView);
			}
			
			// Cleared first, because a recycled row would otherwise keep the previous text when
			// the message type matches none of the cases below.
			conversationViewHolder.lastmessageTextView.setText("");
			
			if(currentConversation.getMessageType() == JXMessage.Type.TEXT){
				String replaceIMG = null;
				if(!TextUtils.isEmpty(currentConversation.getBody())){
					
					// Bracketed tokens of 2–3 characters become "[表情]", e.g. "hi[ab]" becomes
					// "hi[表情]". Then <img> tags become "[图片]", so Html.fromHtml renders no images.
					replaceIMG = currentConversation.getBody().replaceAll("\\[.{2,3}\\]", "[表情]").replaceAll(IMG_REG, "[图片]");
					
				}
				conversationViewHolder.lastmessageTextView.setText(Html.fromHtml(replaceIMG == null?"":replaceIMG));
			}else if(currentConversation.getMessageType() == JXMessage.Type.IMAGE){
				
				conversationViewHolder.lastmessageTextView.setText(R.string.image_message);
				
			}else if(currentConversation.getMessageType() == JXMessage.Type.VOICE){
				
				conversationViewHolder.lastmessageTextView.setText(R.string.voice_message);
				
			}else if(currentConversation.getMessageType() == JXMessage.Type.VIDEO){
				
				conversationViewHolder.lastmessageTextView.setText(R.string.video_message);
				
			}else if(currentConversation.getMessageType() == JXMessage.Type.RICHTEXT){
				
				conversationViewHolder.lastmessageTextView.setText(R.string.rich_message);
				
			}
			
			conversationViewHolder.timeTextView.setText(latestMessageTime);	
			
			int unreadCount = currentConversation.getUnreadCount();
			if(unreadCount > 0){
				String conuntString = String.valueOf(unreadCount);
				// Counts are capped at two digits, e.g. 150 unread shows "99".
				if (unreadCount >= 99) {
					conuntString = "99";
				}
				conversationViewHolder.unreadCountTextView.setText(conuntString);
				conversationViewHolder.unreadCountTextView.setBackgroundResource(R.drawable.ic_unread);
			} else{
				conversationViewHolder.unreadCountTextView.setText("");
				conversationViewHolder.unreadCountTextView.setBackgroundResource(R.color.transparent);
			}

			// The status text is shown only for customer service chats. Other chat types get it
			// cleared, because rows are recycled.
			if(currentConversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE){
				if(currentConversation.getSessionStatus() != null){
					switch (currentConversation.getSessionStatus()) {
						case Disconneted:
							conversationViewHolder.userStatusTextView.setTextColor(context.getResources().getColor(R.color.grey));
							conversationViewHolder.userStatusTextView.setText(R.string.user_offline);
							break;
						case User_Ended:
							conversationViewHolder.userStatusTextView.setTextColor(context.getResources().getColor(R.color.textred));
							conversationViewHolder.userStatusTextView.setText(R.string.user_exit);
							break;
						default:
							conversationViewHolder.userStatusTextView.setText("");
							break;
					}
					
				}
				
			}else{
				conversationViewHolder.userStatusTextView.setText("");
			}
			

		}
		
		return convertView;
	}

}

/*
 * Lists sessions waiting in the queue, each row showing the visitor's nickname or IP locator with
 * a customer id, a channel icon, the local join time and a receive button. Pressing the button
 * takes that session in a background AsyncTask while the fragment from setFragment shows a loading
 * layout. On success the adapter redraws, conversation lists are told to update and the chat
 * screen opens; on failure a toast reports the cause. refresh replaces the queue contents.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.im.exception.JXException;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;
import com.quavenia.mcs.agentdemo.ui.fragment.WaitQueueFragment;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.entity.JXMcsSession;
import com.quavenia.mcs.entity.JXMcsUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WaitAdapter extends BasicAdapter<JXMcsSession, ListView> {

	private WaitQueueFragment waitQueueFragment;

	public WaitAdapter(Context context, List<JXMcsSession> queueList) {
		super(context, queueList);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// With an empty list no row is bound and convertView is returned as received.
		if (!list.isEmpty()) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_wait, null);
				viewHolder.recvButton = (Button) convertView.findViewById(R.id.btn_recv);
				viewHolder.usernameTextView = (TextView) convertView.findViewById(R.id.tv_username);
				viewHolder.joinTimeTextView = (TextView) convertView.findViewById(R.id.tv_jointime);
				viewHolder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final JXMcsSession mcsQueueSession = list.get(position);
			final JXMcsUser mcsQueueUser = mcsQueueSession.getMcsUser();

			final String customerId = DemoHelper.getInstance().getCustomerId(mcsQueueUser.getUsername());
			final String nickname = DemoHelper.getInstance().getNickname(mcsQueueUser.getUsername());

			// A non-empty nickname takes the place of the IP locator, giving "nickname
			// (customerId)".
			if (!TextUtils.isEmpty(nickname)) {
				viewHolder.usernameTextView.setText(nickname + " ("+customerId+")");
			} else {
				viewHolder.usernameTextView.setText(mcsQueueUser.getIpLocator()+" ("+customerId+")");
			}
			
			// 加入时间加上本地时区和夏令时偏移
			Date date = mcsQueueUser.getJoinDate();
			// Adds the current zone and daylight offsets to the epoch millis, e.g. 28,800,000 ms
			// in a zone eight hours ahead with no daylight saving; the offsets are those of now,
			// not of the join date.
			Calendar cal = Calendar.getInstance();
			int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
			int dstOffset = cal.get(Calendar.DST_OFFSET);
			cal.setTimeInMillis(date.getTime()+zoneOffset+dstOffset);
			long loginTime = cal.getTimeInMillis();

			// Channels 1 to 4 each get their own drawable; any other value gets the default
			// contact image.
			if(mcsQueueUser.getChannel() == 2){
				Glide.with(context).load(R.drawable.ic_photo_android).into(viewHolder.photoView);
			}else if(mcsQueueUser.getChannel() == 3){
				Glide.with(context).load(R.drawable.ic_photo_web).into(viewHolder.photoView);
			}else if(mcsQueueUser.getChannel() == 4){
				Glide.with(context).load(R.drawable.ic_photo_wechat).into(viewHolder.photoView);
			}else if(mcsQueueUser.getChannel() == 1){
				Glide.with(context).load(R.drawable.ic_photo_ios).into(viewHolder.photoView);
			}else {
				Glide.with(context).load(R.drawable.ic_default_contact).into(viewHolder.photoView);
			}

			viewHolder.joinTimeTextView.setText(CommonUtils.format(loginTime));

			// A new listener is set on every bind, so a recycled button acts on the session and
			// user captured for this position.
			viewHolder.recvButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String username = mcsQueueUser.getUsername();
					final String key = mcsQueueUser.getAppName() +"_"+ username;
					new AsyncTask<Void, Void, Boolean>() {
						// Stays -1 unless takeQueueSession throws a JXException, whose error code
						// then picks the failure message.
						int code = -1;
						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								// The session bound to this row when it was rendered is taken.
								JXMcsManager.McsService.getInstance().takeQueueSession(mcsQueueSession);
							} catch (JXException e) {
								e.printStackTrace();
								code = e.getErrorCode();
								return false;
							}
							return true;
						}

						@Override
						protected void onPreExecute() {
							if (waitQueueFragment != null)
								waitQueueFragment.setLoadingLayout(View.VISIBLE);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if(waitQueueFragment != null){
								waitQueueFragment.setLoadingLayout(View.GONE);
							}
							// On success the list is redrawn before the chat screen opens with
							// appName_username as its username and chatType 1.
							if (result) {
								notifyDataSetChanged();
								DemoHelper.getInstance().notifyConversationListChange(true);
								// 接入成功跳转到聊天页面
								Intent intent = new Intent(context, AgentChatActivity.class);
								intent.putExtra("username", key);
								intent.putExtra("chatType", 1);
								context.startActivity(intent);
							} else {
								// Code 1009 shows the cannot-connect message; every other failure
								// shows the generic receive-failed one.
								if (code == 1009){
									CommonUtils.showToast(context, context.getResources().getString(R.string.cant_connected_server));
								}else {
									CommonUtils.showToast(context, context.getResources().getString(R.string.recv_failed));
								}

							}
						}
					}.execute();
				}
			});
		}
		
		return convertView;
	}

	/**
	 * A null list is ignored; otherwise contents are copied into the existing list.
	 */
	public void refresh(List<JXMcsSession> sessionList) {
		if (sessionList != null) {
			this.list.clear();
			this.list.addAll(sessionList);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Optional; with no fragment set the loading layout is simply not toggled.
	 */
	public void setFragment(WaitQueueFragment fragment){
		this.waitQueueFragment = fragment;
	}

	static class ViewHolder {
		Button recvButton;
		TextView usernameTextView;
		TextView joinTimeTextView;
		ImageView photoView;
	}

}

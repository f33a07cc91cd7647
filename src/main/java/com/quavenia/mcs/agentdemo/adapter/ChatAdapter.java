/*
 * Binds a list of chat messages to ListView rows for an agent-side chat screen, choosing one of
 * nine row layouts from each message's type and direction. getView builds or recycles a row and
 * its ViewHolder, sets the avatar, sender name and timestamp, then hands off to a per-type handler
 * for text, image, voice, video or rich text, and finally sets send status and the delete
 * checkbox. Several pieces of state are shared across rows: the delete-mode flag, the history and
 * customer flags, the channel value, the menu id in resArr, and two image caches. MyImageGetter
 * fills the static drawable cache asynchronously and redraws the list so that HTML text can pick
 * up loaded pictures. attach supplies the presenter and view that the long-press menus act
 * through, setDelChoiceMode switches the list between normal and multi-select, and resetResource
 * empties the caches when the screen goes away.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.util.DateUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.chat.presenter.ChatMsgPresenter;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatMsgView;
import com.quavenia.mcs.agentdemo.listeners.VoicePlayListener;
import com.quavenia.mcs.agentdemo.ui.PhotoActivity;
import com.quavenia.mcs.agentdemo.ui.VideoActivity;
import com.quavenia.mcs.agentdemo.ui.VisitorInfoActivity;
import com.quavenia.mcs.agentdemo.ui.WebViewActivity;
import com.quavenia.mcs.agentdemo.ui.views.JXLinkMovementMethod;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.SmileUtils;
import com.quavenia.mcs.agentdemo.utils.WechatExpUtils;

import java.io.File;
import java.util.List;

/**
 * 客服和客户之间的消息适配器
 */
public class ChatAdapter extends BasicAdapter<JXMessage,ListView> {
    /**
     * Gap in milliseconds (180000 ms, three minutes) above which a row shows its own timestamp
     * instead of sharing the previous message's.
     */
    static final int DEFAULT_TIME_DIVIDE = 180000;
    /**
     * View type ids. ListView only passes back a recycled row of the same id, so each id must keep
     * to one layout family and stay below getViewTypeCount.
     */
    static final int MESSAGE_TYPE_SEND_TXT = 0;
    static final int MESSAGE_TYPE_RECV_TXT = 1;
    static final int MESSAGE_TYPE_SEND_IMAGE = 2;
    static final int MESSAGE_TYPE_RECV_IMAGE = 3;
    static final int MESSAGE_TYPE_SEND_VOICE = 4;
    static final int MESSAGE_TYPE_RECV_VOICE = 5;
    static final int MESSAGE_TYPE_SEND_VIDEO = 6;
    static final int MESSAGE_TYPE_RECV_VIDEO = 7;
    static final int MESSAGE_TYPE_RECV_RICHTEXT = 8;
    /**
     * Decoded inline images keyed by full image URL. The map is static, so it is shared by every
     * adapter instance; MyImageGetter fills it and resetResource empties it.
     */
    public static ArrayMap<String, GlideBitmapDrawable> drawabelCache = new ArrayMap<>();//静态缓存，页面销毁时清除资源

    /**
     * Request code sent with the visitor-info screen; the hosting Activity receives it back in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_CUSTOMER_INFO = 9;
    /**
     * String-array resource id of the menu most recently built by handleMessageOptions. The
     * dialog's click listener reads this field to tell which menu's item indexes it is handling.
     */
    int resArr = 0;
    private LayoutInflater mInflater;
    private String robotString;
    private String adminString;
    private boolean mIsDelMode = false;
    private ChatMsgPresenter chatMsgPresenter;
    private AgentChatMsgView chatMsgView;
    /**
     * When true, sender names are forced visible and failed sent messages lose their resend menu
     * entry.
     */
    private boolean mIsHitory = false;
    private boolean isCustomer = false;

    /**
     * Two thirds of the screen width in pixels; MyImageGetter uses it as the target box when
     * sizing inline HTML images.
     */
    private final int mScreenWidth;
    /**
     * One MyImageGetter per message id, kept across rebinds so that a message's HTML and its tap
     * handlers use the same getter.
     */
    public ArrayMap<String, MyImageGetter> imageTagCacheArray = new ArrayMap<>();

    private final int maxWith;

    /**
     * Conversation channel, set through setChannel. It picks the visitor avatar and the emoji
     * converter; the default 0 matches no branch.
     */
    private int channel;
    String visitorUser;

    @Override
    public int getViewTypeCount() {
        // Must be one more than the largest id that getItemViewType returns (8). A smaller count
        // would let ListView receive a type outside its range.
        return 9;
    }

    /**
     * The context must be an Activity because it is cast to read the display metrics; any other
     * Context throws ClassCastException here.
     */
    public ChatAdapter(Context context, List<JXMessage> objects, ListView listView, String visitorUser) {
        super(context, objects, listView);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sender labels for robot and admin messages are read once here rather than on every bind.
        robotString = context.getResources().getString(R.string.jxrobot);
        this.visitorUser = visitorUser;
        //获取屏幕分辨率
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Multiplying before dividing keeps integer precision. A 1080-pixel-wide screen gives 2160
        // / 3 = 720.
        mScreenWidth = metrics.widthPixels *2/3;

        maxWith = metrics.widthPixels *2/3;

        adminString = context.getString(R.string.admin);
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the message-based overload, so that layout choice and recycling follow the
        // same type rules.
        return getItemViewType(list.get(position));
    }

    @SuppressLint("InflateParams")
    private View createViewByMessage(JXMessage message, int position) {

        if (message.getType() == JXMessage.Type.TEXT) {

            return message.getDirect() == JXMessage.Direction.SEND ? mInflater.inflate(
                    R.layout.chat_send_item, null) : mInflater.inflate(R.layout.chat_rev_item, null);
        } else if (message.getType() == JXMessage.Type.IMAGE) {
            return message.getDirect() == JXMessage.Direction.SEND ? mInflater.inflate(
                    R.layout.chat_sendimg_item, null) : mInflater.inflate(R.layout.chat_revimage_item, null);


        } else if (message.getType() == JXMessage.Type.VOICE) {
            return message.getDirect() == JXMessage.Direction.SEND ? mInflater.inflate(
                    R.layout.chat_sendvoice_item, null) : mInflater.inflate(R.layout.chat_revvoice_item, null);

        } else if (message.getType() == JXMessage.Type.VIDEO) {
            return message.getDirect() == JXMessage.Direction.SEND ? mInflater.inflate(
                    R.layout.chat_sendimg_item, null) : mInflater.inflate(R.layout.chat_revimage_item, null);
        }else if (message.getType() == JXMessage.Type.RICHTEXT){
            // Only received rich text gets the dedicated rich-message layout; a sent one drops to
            // the default item below.
            if (message.getDirect() == JXMessage.Direction.RECEIVE)
                return mInflater.inflate(R.layout.item_rich_message, null);
        }
        return mInflater.inflate(R.layout.chat_default_item, null);
    }

    /**
     * Maps a message to one of the nine view types; rich text of either direction shares the
     * rich-text row. Anything not matched falls back to MESSAGE_TYPE_SEND_TXT, so every result
     * stays inside 0 to 8.
     */
    private int getItemViewType(JXMessage message) {
        if (message.getDirect() == JXMessage.Direction.SEND) {
            if (message.getType() == JXMessage.Type.TEXT) {
                return MESSAGE_TYPE_SEND_TXT;
            } else if (message.getType() == JXMessage.Type.IMAGE) {
                return MESSAGE_TYPE_SEND_IMAGE;
            } else if (message.getType() == JXMessage.Type.VOICE) {
                return MESSAGE_TYPE_SEND_VOICE;
            } else if (message.getType() == JXMessage.Type.VIDEO) {
                return MESSAGE_TYPE_SEND_VIDEO;
            } else if (message.getType() == JXMessage.Type.RICHTEXT) {
                // a sent rich text gets the rich-text row too (chat_default_item holds it)
                return MESSAGE_TYPE_RECV_RICHTEXT;
            } else {
                return MESSAGE_TYPE_SEND_TXT;
            }
        } else {
            if (message.getType() == JXMessage.Type.TEXT) {
                return MESSAGE_TYPE_RECV_TXT;
            } else if (message.getType() == JXMessage.Type.IMAGE) {
                return MESSAGE_TYPE_RECV_IMAGE;
            } else if (message.getType() == JXMessage.Type.VOICE) {
                return MESSAGE_TYPE_RECV_VOICE;
            } else if (message.getType() == JXMessage.Type.VIDEO) {
                return MESSAGE_TYPE_RECV_VIDEO;
            } else if (message.getType() == JXMessage.Type.RICHTEXT) {
                return MESSAGE_TYPE_RECV_RICHTEXT;
            }
            return MESSAGE_TYPE_SEND_TXT;
        }
    }

    /**
     * Binds one row in a fixed order: row and holder, avatar and name, timestamp, type-specific
     * content, send status, then the checkbox. Rows are recycled and keep whatever the previous
     * message left, so most steps below set both the shown and the hidden state of a view.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JXMessage msg = list.get(position);
        JXMessage.Type type = msg.getType();

        ViewHolder holder;
        // A holder is built only for a newly inflated row and stored as its tag. Recycled rows
        // reuse it, which relies on ListView handing back only rows of the same view type.
        if (convertView == null) {
            convertView = createViewByMessage(msg, position);
            if (type == JXMessage.Type.TEXT) {
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_message);
                holder.sendFailedImageView = (ImageView) convertView.findViewById(R.id.iv_send_failed);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                holder.timestampTextView = (TextView) convertView.findViewById(R.id.tv_timestamp);
                holder.fromTextView = (TextView) convertView.findViewById(R.id.tv_from);
                holder.delCheckBox = (CheckBox) convertView.findViewById(R.id.cb_del);
                convertView.setTag(holder);
            } else if (type == JXMessage.Type.IMAGE) {
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.imgView = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                holder.sendFailedImageView = (ImageView) convertView.findViewById(R.id.iv_send_failed);
                holder.timestampTextView = (TextView) convertView.findViewById(R.id.tv_timestamp);
                // Only sent image layouts look up the progress text. Received image rows leave
                // progressTextView null, and handleImageView reads it only for sent messages.
                if (msg.getDirect() == JXMessage.Direction.SEND){
                    holder.progressTextView = (TextView) convertView.findViewById(R.id.tv_progress);
                }
                holder.fromTextView = (TextView) convertView.findViewById(R.id.tv_from);
                holder.delCheckBox = (CheckBox) convertView.findViewById(R.id.cb_del);
                convertView.setTag(holder);
            } else if (type == JXMessage.Type.VOICE) {
                holder = new ViewHolder();

                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.voiceLengthView = (TextView) convertView.findViewById(R.id.tv_voice_message);
                holder.voicePlayingView = (ImageView) convertView.findViewById(R.id.iv_voice_play);
                holder.voiceDurTextView = (TextView) convertView.findViewById(R.id.tv_voice_message_duration);
                holder.unreadDot = (ImageView) convertView.findViewById(R.id.iv_unread_dot);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                holder.sendFailedImageView = (ImageView) convertView.findViewById(R.id.iv_send_failed);
                holder.timestampTextView = (TextView) convertView.findViewById(R.id.tv_timestamp);
                holder.fromTextView = (TextView) convertView.findViewById(R.id.tv_from);
                holder.delCheckBox = (CheckBox) convertView.findViewById(R.id.cb_del);
                convertView.setTag(holder);
            } else if (type == JXMessage.Type.VIDEO) {
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.imgView = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_sending);
                holder.timestampTextView = (TextView) convertView.findViewById(R.id.tv_timestamp);
                holder.fromTextView = (TextView) convertView.findViewById(R.id.tv_from);
                holder.delCheckBox = (CheckBox) convertView.findViewById(R.id.cb_del);
                convertView.setTag(holder);
            } else if (type == JXMessage.Type.RICHTEXT) {
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.imgView = (ImageView) convertView.findViewById(R.id.iv_img);
                holder.descriptionTextView = (TextView) convertView.findViewById(R.id.tv_description);
                holder.timestampTextView = (TextView) convertView.findViewById(R.id.tv_timestamp);
                holder.urlTextView = (TextView) convertView.findViewById(R.id.tv_url);
                holder.fromTextView = (TextView) convertView.findViewById(R.id.tv_from);
                holder.delCheckBox = (CheckBox) convertView.findViewById(R.id.cb_del);
                holder.sendFailedImageView = (ImageView) convertView.findViewById(R.id.iv_send_failed);
                convertView.setTag(holder);
            } else {
                holder = null;
            }
        } else {
            // A recycled row brings back the holder that was stored when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        // In history mode, or for customer views that have a name field, the sender name is made
        // visible. No branch here hides it again.
        if (mIsHitory||isCustomer&&holder.fromTextView!=null){
            holder.fromTextView.setVisibility(View.VISIBLE);
        }
        // 设置显示头像和昵称
        if (msg.getDirect() == JXMessage.Direction.SEND) {
            // Messages sent from this side always show the agent-online avatar.
            Glide.with(context).load(R.drawable.ic_agent_online).into(holder.photoView);
        // Name priority for sent messages: robot label first, then the admin label when the
        // message carries a TYPE attribute, then the display name, and the raw sender id only when
        // the display name is empty.
        if (msg.fromRobot())
                holder.fromTextView.setText(robotString);
            else if (msg.getAttributes().get(JXMessageAttribute.TYPE.value()) != null)
                holder.fromTextView.setText(adminString);
            else if (TextUtils.isEmpty(msg.getFromDisplay()))
                holder.fromTextView.setText(msg.getFrom());
            else
                holder.fromTextView.setText(msg.getFromDisplay());

        }else{
            // Received single-chat messages use the agent avatar. Other chats pick a visitor
            // avatar from the channel value: each of 1 to 4 maps to its own drawable, and any
            // other value, including the default 0, gets the default contact picture.
            if (msg.getChatType() == JXMessage.ChatType.SINGLE_CHAT){
                Glide.with(context).load(R.drawable.ic_agent_online).into(holder.photoView);
            }
            else{
                if (channel == 2)
                    Glide.with(context).load(R.drawable.ic_photo_android).into(holder.photoView);
                else if (channel == 3)
                    Glide.with(context).load(R.drawable.ic_photo_web).into(holder.photoView);
                else if (channel == 4)
                    Glide.with(context).load(R.drawable.ic_photo_wechat).into(holder.photoView);
                else if (channel == 1)
                    Glide.with(context).load(R.drawable.ic_photo_ios).into(holder.photoView);
                else
                    Glide.with(context).load(R.drawable.ic_default_contact).into(holder.photoView);
            }
            if (holder.fromTextView !=null){
                if (msg.getChatType() == JXMessage.ChatType.SINGLE_CHAT){
                    holder.fromTextView.setText(msg.getFromDisplay());
                }else {
                        // For non-single chats the order is robot label, then admin label for a
                        // TYPE attribute, then the raw id for an agent sender. Any other sender
                        // shows the generic user label.
                        Object from = msg.getAttributes().get(JXMessageAttribute.TYPE.value());
                    if (msg.fromRobot())
                        holder.fromTextView.setText(robotString);
                    else if (from != null)
                        holder.fromTextView.setText(adminString);
                    else if (msg.isFromMcsAgent()){
                        holder.fromTextView.setText(msg.getFrom());
                    }
                    else
                        holder.fromTextView.setText(context.getString(R.string.user));
                }
            }
        }
        // In delete mode, tapping the avatar toggles the row's check. Otherwise, a
        // customer-service message from a visitor (not an agent or robot, and with no TYPE
        // attribute) opens the visitor profile for a result. This needs an Activity context to
        // start.
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsDelMode){
                    view.setItemChecked(position, !view.isItemChecked(position));
                }
                else if (msg.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE) {
                    Object from = msg.getAttributes().get(JXMessageAttribute.TYPE.value());
                    if (!msg.isFromMcsAgent() && from == null && !(msg.fromRobot())) {
                        if (context instanceof Activity){
                            ((Activity) context).startActivityForResult(new Intent(context, VisitorInfoActivity.class)
                                    .putExtra("visitor", msg.getFrom())
                                    .putExtra("visitorName",visitorUser),REQUEST_CODE_CUSTOMER_INFO);
                        }
                    }
                }
            }
        });

        // 设置消息时间戳
        if (holder.timestampTextView != null) {
            // The first row always shows a full timestamp. Later rows show one only when more than
            // DEFAULT_TIME_DIVIDE has passed since the previous message. Example: previous at
            // 1,000,000 ms and this one at 1,181,000 ms gives a gap of 181,000 > 180,000, so it is
            // shown; at 1,180,000 ms the gap equals the limit and it is hidden.
            if (position == 0) {
                holder.timestampTextView.setVisibility(View.VISIBLE);
                holder.timestampTextView.setText(DateUtil.formatDatetime(msg.getDate(), "yyyy-MM-dd HH:mm:ss"));
            } else if (position > 0) {
                JXMessage preMsg = list.get(position - 1);
                if ((msg.getDate() - preMsg.getDate()) > DEFAULT_TIME_DIVIDE) {
                    holder.timestampTextView.setVisibility(View.VISIBLE);
                    holder.timestampTextView.setText(DateUtil.formatDatetime(msg.getDate(), "yyyy-MM-dd HH:mm:ss"));
                } else {
                    holder.timestampTextView.setVisibility(View.GONE);
                }
            }
        }


        switch (type) {
            case TEXT: {//文字类型
                TextMessage textMsg = (TextMessage)msg;
                String content = textMsg.getContent();
                // Emoji codes become image spans through SmileUtils, or through WechatExpUtils
                // when channel is 4. This span is used only on the plain-text path below.
                Spannable span = (channel != 4) ? SmileUtils.getSmiledText(context, content) :
                    WechatExpUtils.getSmiledText(context, content);

                // Image sources pulled from the content decide what a tap on the text does further
                // down.
                final List<String> imageUrlList = CommonUtils.getImgStr(textMsg.getContent());

                // Robot replies and HTML content are rendered with Html.fromHtml and a per-message
                // getter. Their img tags load through MyImageGetter, which redraws the list once a
                // picture arrives.
                if (msg.fromRobot() || CommonUtils.isHtmlText(((TextMessage) msg).getContent())) {
                    MyImageGetter imageGetter = imageTagCacheArray.get(msg.getMessageId());
                    if (imageGetter == null) {
                        imageGetter = new MyImageGetter();
                        imageTagCacheArray.put(msg.getMessageId(), imageGetter);
                    }
                    // Stripping p tags keeps fromHtml from adding paragraph breaks around the
                    // message text.
                    String text = textMsg.getContent().replace("<p>", "").replace("</p>", "");
                    holder.contentView.setMovementMethod(JXLinkMovementMethod.getInstance());
                    Spanned spanned = Html.fromHtml(text, imageGetter, null);
                    holder.contentView.setText(spanned);
                } else {
                    // Plain text gets emoji spans, then Linkify turns web addresses and phone
                    // numbers into tappable links.
                    holder.contentView.setMovementMethod(JXLinkMovementMethod.getInstance());
                    holder.contentView.setText(span, TextView.BufferType.SPANNABLE);
                    // 添加网址和电话链接
                    Linkify.addLinks(holder.contentView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
                }

                // In delete mode, a tap toggles the check. Otherwise, a single image opens in
                // PhotoActivity, or in WebViewActivity when it ends in .gif. Several images open a
                // chooser, and text with no images does nothing.
                holder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIsDelMode) {
                            view.setItemChecked(position, !view.isItemChecked(position));
                        } else if (imageUrlList.size()==1){
                            if (!imageUrlList.get(0).endsWith(".gif")) {//不包含有gif图片
                                MyImageGetter getter = imageTagCacheArray.get(msg.getMessageId());
                                // getDrawable returns the cached picture or starts loading it into
                                // drawabelCache before the full-screen view opens.
                                getter.getDrawable(imageUrlList.get(0));
                                context.startActivity(new Intent(context, PhotoActivity.class).putExtra("html", imageUrlList.get(0)));
                            } else {//gif图片用WebView打开
                                context.startActivity(new Intent(context, WebViewActivity.class).putExtra("gifUrl", imageUrlList.get(0)));
                            }
                        }else if (imageUrlList.size()>1){//多张图片
                            showHtmlImgList(imageUrlList, msg);
                        }
                    }
                });
                // Returning false in delete mode leaves the long press to the ListView. Otherwise
                // the options menu opens and the event is consumed.
                holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mIsDelMode)
                            return false;
                        else
                            handleMessageOptions(msg);
                        return true;
                    }
                });
            }
            break;
            case IMAGE: {
                ImageMessage imgMsg = (ImageMessage) msg;
                // Image rows share the holder layout with video rows but need the progress and
                // failure views, so the whole holder is passed.
                handleImageView(position, holder, imgMsg);
            }
            break;
            case VOICE: {
                handleVoiceView(position, holder, msg);
            }
            break;
            case VIDEO: {//视频类型
                final VideoMessage videoMsg = (VideoMessage)msg;
                // Video rows need only the image view for the thumbnail and its tap and long-press
                // handlers.
                handleVideoView(position, holder.imgView, videoMsg);
            }
            break;
            case RICHTEXT: {//富文本类型
                handleRichMessage(position, holder, (RichTextMessage) msg);
            }
            break;
            default:
                break;
        }

        // Status handling applies only to sent rows that have a failure icon. FAILED shows the
        // icon and hides the spinner. Any other status shows the spinner only while SENDING and
        // hides the icon.
        if (msg.getDirect() == JXMessage.Direction.SEND && holder.sendFailedImageView != null) {
            if (msg.getStatus() == JXMessage.Status.FAILED) {
                holder.sendFailedImageView.setVisibility(View.VISIBLE);
                if (holder.progressBar != null)
                    holder.progressBar.setVisibility(View.GONE);
            }else {
                // 根据发送状态显示进度，隐藏失败图标
                if (holder.progressBar != null) {
                    if (msg.getStatus() == JXMessage.Status.SENDING) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
                holder.sendFailedImageView.setVisibility(View.GONE);
            }
        }

        // Checkbox visibility follows mIsDelMode on every bind, which is why setDelChoiceMode
        // redraws the list.
        if (mIsDelMode) {
            holder.delCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.delCheckBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Received videos show only their thumbnail file. Sent videos prefer the local video file and
     * fall back to the thumbnail. With no usable path Glide is not called and the view keeps its
     * current picture. A tap plays the local path in VideoActivity.
     */
    private void handleVideoView(final int position, final ImageView imgView, final VideoMessage videoMsg) {
        // data, thumbnail maybe null
        final String path = videoMsg.getLocalUrl();
        String thumbPath = videoMsg.getThumbnailUrl();

        if (videoMsg.getDirect() == JXMessage.Direction.RECEIVE) {
            if (thumbPath != null)
                Glide.with(context).load(new File(thumbPath)).crossFade().into(imgView);
        } else {
            if (path != null) {
                Glide.with(context).load(new File(path)).fitCenter().crossFade().into(imgView);
            } else if (thumbPath != null) {
                Glide.with(context).load(new File(thumbPath)).fitCenter().crossFade().into(imgView);
            }
        }
        imgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsDelMode) {
                    view.setItemChecked(position, !view.isItemChecked(position));
                } else{
                    // The path passed along is the local file path and may be null, as the note at
                    // the top of this method says.
                    context.startActivity(new Intent(context, VideoActivity.class).putExtra("path", path).putExtra("MessageID", videoMsg.getMessageId()));
                }
            }
        });
        imgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mIsDelMode)
                    return false;
                else
                    handleMessageOptions(videoMsg);
                return true;
            }
        });

    }


    /**
     * Builds a blank label whose width grows with duration: seven spaces for the icon plus three
     * per second. Example: 5 seconds gives 7 + 15 = 22 spaces.
     */
    public String getVoicLength(int length) {
        StringBuilder sb = new StringBuilder();
        sb.append("       ");// 音频icon长度
        for (int i =0;i<length;i++){
            sb.append("   ");
        }
        return sb.toString();
    }

    /**
     * Fills the title and description. For received messages it then loads an image with the same
     * fallback order as handleImageView and shows the failure icon on FAILED. Sent messages skip
     * image loading and status.
     */
    private void handleRichMessage(final int position, ViewHolder holder, final RichTextMessage message) {

        String title = message.getTitle();
        holder.titleTextView.setText(title);

        String content = message.getContent();
        holder.descriptionTextView.setText(content);

        String imgUrl = message.getLocalImageUrl();
        String thumImgUrl = message.getLocalThumbnailUrl();
        // 接收方：加载图片并显示下载状态
        if (message.getDirect() == JXMessage.Direction.RECEIVE) {
            // An empty local path shows the default picture and returns before the link and the
            // tap handlers are set, so a recycled row keeps its old ones.
            if (TextUtils.isEmpty(imgUrl)) {
                JXLog.d("local path is empty.");
                Glide.with(context).load(R.drawable.ic_photo_default).fitCenter().crossFade().into(holder.imgView);
                return;
            } else if ((imgUrl != null && fileIsExists(imgUrl))) {
                Glide.with(context).load(new File(imgUrl)).fitCenter().crossFade().into(holder.imgView);
            } else if (thumImgUrl != null && fileIsExists(thumImgUrl)) {
                Glide.with(context).load(new File(thumImgUrl)).crossFade().into(holder.imgView);
            } else {

                Glide.with(context).load(new File(imgUrl))
                        .placeholder(R.drawable.ic_photo_default)
                        .fitCenter()
                        .crossFade()
                        .into(holder.imgView);
            }
            switch (message.getStatus()) {
                case DOWNLOADING:
                    holder.sendFailedImageView.setVisibility(View.GONE);
                    break;
                case DELIVERED:
                    holder.sendFailedImageView.setVisibility(View.GONE);
                    break;
                case FAILED:
                    holder.sendFailedImageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        Linkify.addLinks(holder.titleTextView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);

        String url = message.getUrl();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        StringBuilder sb = new StringBuilder();
        // The link label is whatever text urlTextView already shows, wrapped in an anchor to the
        // normalised URL. LinkMovementMethod then makes it tappable.
        sb.append("<a href=\"").append(url).append("\">").append(holder.urlTextView.getText()).append("</a>");
        holder.urlTextView.setText(Html.fromHtml(sb.toString()));
        holder.urlTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // In delete mode, a tap on the image toggles the check. Otherwise it opens PhotoActivity
        // with the message id, the local image path and the direction.
        holder.imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsDelMode) {
                    view.setItemChecked(position, !view.isItemChecked(position));
                } else {
                    JXLog.d("message id  = " + message.getMessageId());

                    Bundle bundle = new Bundle();

                    context.startActivity(new Intent(context, PhotoActivity.class).putExtras(bundle)
                            .putExtra("MessageID", message.getMessageId())
                            .putExtra("LocalUrl",message.getLocalImageUrl())
                            .putExtra("Direction",message.getDirect().toString()));
                }
            }
        });
        holder.imgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mIsDelMode)
                    return false;
                else
                    handleMessageOptions(message);
                return true;
            }
        });
    }

    /**
     * Prefers the local image file, then the thumbnail file; if neither exists on disk, the local
     * path (or the thumbnail path when the local one is null) is tried with a placeholder. With
     * both paths empty, the default picture is shown and the method returns before progress and
     * click handlers are set.
     */
    private void handleImageView(final int position, final ViewHolder holder, final ImageMessage imageMessage) {
            // The local image path and the thumbnail path may each be null or empty; the branches
            // below test them in order.
            String localThumb = imageMessage.getLocalUrl();
            String thumImgUrl = imageMessage.getThumbnailUrl();
            if (TextUtils.isEmpty(localThumb) && TextUtils.isEmpty(thumImgUrl)) {
                JXLog.d("local path is empty.");
                Glide.with(context).load(R.drawable.ic_photo_default).fitCenter().crossFade().into(holder.imgView);
                return;
            } else if ((localThumb != null && fileIsExists(localThumb))) {
                Glide.with(context).load(new File(localThumb)).fitCenter().crossFade().into(holder.imgView);
            } else if (thumImgUrl != null && fileIsExists(thumImgUrl)) {
                Glide.with(context).load(new File(thumImgUrl)).crossFade().into(holder.imgView);
            } else {
                Glide.with(context).load(new File(localThumb != null ? localThumb : thumImgUrl))
                        .placeholder(R.drawable.ic_photo_default)
                        .fitCenter()
                        .crossFade()
                        .into(holder.imgView);
            }

            // 发送方显示发送进度，接收方显示下载失败状态
            if (imageMessage.getDirect() == JXMessage.Direction.SEND){
                // For sent images the progress text is cleared on failure. Otherwise it shows n%
                // only strictly between 0 and 100: 45 shows "45%", while 0 and 100 both clear it.
                if (imageMessage.getStatus() == JXMessage.Status.FAILED && imageMessage.getStatus() != JXMessage.Status.SENDING) {
                    holder.progressTextView.setText("");
                } else {
                    // 显示发送进度
                    int progress = imageMessage.getProgress();
                    if (progress != 0 && progress != 100){
                        holder.progressTextView.setText(progress +"%");
                    }else {
                        holder.progressTextView.setText("");
                    }
                }
            }else {
                // Received images show the failure icon only for FAILED. DOWNLOADING and DELIVERED
                // hide it, and any other status leaves it as it was.
                switch (imageMessage.getStatus()) {
                    case DOWNLOADING:
                        holder.sendFailedImageView.setVisibility(View.GONE);
                        break;
                    case DELIVERED:
                        holder.sendFailedImageView.setVisibility(View.GONE);
                        break;
                    case FAILED:
                        holder.sendFailedImageView.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // In delete mode, a tap toggles the check. Otherwise it opens PhotoActivity with the
            // message id, the local path and the direction as a string.
            holder.imgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
            if (mIsDelMode) {
                    view.setItemChecked(position, !view.isItemChecked(position));
            } else {
                JXLog.d("message id  = " + imageMessage.getMessageId());
                Bundle bundle = new Bundle();
                context.startActivity(new Intent(context, PhotoActivity.class).putExtras(bundle)
                        .putExtra("MessageID", imageMessage.getMessageId())
                        .putExtra("LocalUrl",imageMessage.getLocalUrl())
                        .putExtra("Direction",imageMessage.getDirect().toString()));
            }
                }
            });
            holder.imgView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mIsDelMode)
                        return false;
                    else
                        handleMessageOptions(imageMessage);

                    return true;
                }
            });
    }

    /**
     * Reads the duration in milliseconds by preparing a MediaPlayer on the local file. Any
     * failure, such as a missing file, yields 0. The player is released in finally even when
     * preparing throws.
     */
    private int getAudioDuration(VoiceMessage voiceMessage) {
        int vlen = 0;
        JXLog.i("getAudioDuration, voiceMessage:"+voiceMessage.getId());
        MediaPlayer mediaPlayer = null;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(voiceMessage.getLocalUrl());
            mediaPlayer.prepare();
            vlen = mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (mediaPlayer != null)
                mediaPlayer.release();
        }
        return vlen;
    }

    private void handleVoiceView(final int position, ViewHolder holder, final JXMessage message) {
        final VoiceMessage voiceMessage = (VoiceMessage) message;
        int len = voiceMessage.getDuration();
        // A zero duration is read from the file and written back to the message, so later binds
        // skip the file read once a nonzero value is stored. A failed read stays 0 and is tried
        // again on the next bind.
        if (len == 0) {
            // 时长缺失时从音频文件读取
            len = getAudioDuration(voiceMessage);
            voiceMessage.setDuration(len);
        }
        // Integer division truncates, so 4,500 ms shows as 4''.
        int secondslen = len / 1000;
        holder.voiceDurTextView.setText(String.valueOf(secondslen) + "''");
        if (getVoicLength(secondslen) != null) {
            holder.voiceLengthView.setText(getVoicLength(secondslen));
        }
        // The listener plays the voice, or toggles the row's check in delete mode.
        holder.voiceLengthView.setOnClickListener(new VoiceHanlderListener(message, holder.unreadDot, holder.voicePlayingView,
                this, context, position));
        holder.voiceLengthView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mIsDelMode)
                    return false;
                else
                    handleMessageOptions(voiceMessage);
                return true;
            }
        });

        // 若为接收方，设置未读红点显示
        if (message.getDirect() == JXMessage.Direction.RECEIVE) {
            // INVISIBLE keeps the dot's space in the layout while hiding it for messages already
            // heard.
            if (message.isRead()) {
                holder.unreadDot.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadDot.setVisibility(View.VISIBLE);
            }

        }

        // Rows are recycled, so the animation is restarted whenever this row's message is the one
        // DemoHelper reports as playing and VoicePlayListener.isPlaying is set. Every other voice
        // row is reset to its static last frame.
        if (DemoHelper.getInstance().getPlayingMsgID() != null && DemoHelper.getInstance().getPlayingMsgID().equals(message.getMessageId()) && VoicePlayListener.isPlaying) {
            if (voiceMessage.getDirect() == JXMessage.Direction.SEND) {
                holder.voicePlayingView.setImageResource(R.anim.voice_send);
            } else {
                holder.voicePlayingView.setImageResource(R.anim.voic_recive);
            }
            // Setting an animation-list resource yields an AnimationDrawable, which does not run
            // until start is called.
            AnimationDrawable voicAnimation = (AnimationDrawable) holder.voicePlayingView.getDrawable();
            voicAnimation.start();
        } else {
            if (voiceMessage.getDirect() == JXMessage.Direction.SEND) {
                holder.voicePlayingView.setImageResource(R.drawable.voice_send_playing_a3);
            } else {
                holder.voicePlayingView.setImageResource(R.drawable.voice_rec_playing_a3);
            }
        }
    }

    /**
     * Wraps VoicePlayListener so that taps in delete mode toggle the row's check instead of
     * starting playback. The position is kept for that toggle.
     */
    private class VoiceHanlderListener extends VoicePlayListener{

        private int position;
        public VoiceHanlderListener(JXMessage message, ImageView unread_dot, ImageView voice_playing, ChatAdapter chatAdapter, Context context, int position){
            super(message, unread_dot, voice_playing, chatAdapter, context);
            this.position = position ;
        }

        @Override
        public void onClick(View v) {
            if (mIsDelMode) {
                ChatAdapter.this.view.setItemChecked(position, !ChatAdapter.this.view.isItemChecked(position));
            } else {
                super.onClick(v);
            }
        }
    }

    /**
     * Returns false instead of throwing. A null path makes the File constructor throw
     * NullPointerException, which is caught here.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            return f.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the contents of the adapter's own list in place, so the base adapter keeps the same
     * list object, then redraws.
     */
    public void refreshMessageList(List<JXMessage> messages) {
        this.list.clear();
        this.list.addAll(messages);
        notifyDataSetChanged();
    }

    public void loadMoreData(int pageSize) {
    }

    /**
     * Html.ImageGetter for img tags in HTML messages. It returns a sized drawable from
     * drawabelCache, or starts a load and returns null until the picture arrives. mDrawable holds
     * the most recent result.
     */
    private class MyImageGetter implements Html.ImageGetter {

        public GlideBitmapDrawable mDrawable;

        @Override
        public Drawable getDrawable(String source) {

            // Relative sources get a fixed host prefix, so the same string serves as both the
            // Glide URL and the cache key.
            if (!source.startsWith("http")) {
                source = "http://images.example" + source;
            }

            mDrawable = drawabelCache.get(source);
            if (mDrawable != null) {

                // On a cache hit, bounds are the intrinsic size divided by inSampleSize. Small
                // images, narrower than 120 px and not downsampled, are doubled instead. Example:
                // 100×80 with inSampleSize 1 gives bounds 0,0,200,160; 800×600 with inSampleSize 2
                // gives 0,0,400,300.
                int drawableWith = mDrawable.getIntrinsicWidth();

                int drawableHeight = mDrawable.getIntrinsicHeight();
                int inSampleSize = CommonUtils.calculateInSampleSize(drawableWith,
                        drawableHeight, mScreenWidth, mScreenWidth);
                int left = 0;
                int top = 0;
                int right = drawableWith;
                int botom = drawableHeight;
                if (inSampleSize == 1 && drawableWith < 120) {
                    left = 0;
                    top = 0;
                    right = drawableWith * 2;
                    botom = drawableHeight * 2;
                }

                mDrawable.setBounds(left, top, right / inSampleSize, botom / inSampleSize);
            } else {
                // On a miss, Glide loads the bitmap asynchronously and this call returns the null
                // cache result. When the bitmap arrives it is cached and the list is redrawn, so
                // the next fromHtml pass hits the cache.
                final String url = source;

                Glide.with(context)
                        .load(source)
                        .asBitmap()
                        .fitCenter()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                GlideBitmapDrawable drawable = new GlideBitmapDrawable(context.getResources(), bitmap);
                                // The containsKey check means only the first arrival for a URL is
                                // stored and triggers a redraw; later arrivals for the same URL
                                // are dropped.
                                if (!drawabelCache.containsKey(url)) {
                                    drawabelCache.put(url, drawable);
                                    notifyDataSetChanged();
                                }
                            }
                        });
            }
            return mDrawable;
        }

    }

    public boolean isDelMode() {
        return mIsDelMode;
    }

    /**
     * Entering delete mode clears any earlier selection and switches the ListView to multiple
     * choice; leaving it sets no choice mode. The redraw then shows or hides every row's checkbox.
     */
    public void setDelChoiceMode(boolean mode) {
        this.mIsDelMode = mode;
        if (mIsDelMode) {
            view.clearChoices();
            view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            view.setChoiceMode(ListView.CHOICE_MODE_NONE);//去掉Listview的多选
        }
        notifyDataSetChanged();
    }

    public void setIsHistory(boolean isHistory){
        this.mIsHitory = isHistory;
    }
    public void setIsCustomer(boolean isCustomer) {
        this.isCustomer = isCustomer;
    }

    /**
     * Robot messages get no menu. For text, a failed received message gets no menu. A failed sent
     * one gets the send menu (resend at index 1), or the rec menu in history. Non-failed sent
     * messages get the rec menu and received ones the extra menu.
     */
    private void handleMessageOptions(final JXMessage message){
       if (message.fromRobot())
           return;
        switch (message.getType()) {
            case TEXT:
                AlertDialog dialog;
                AlertDialog.Builder sBuilder = new AlertDialog.Builder(context);
                if (message.getStatus() == JXMessage.Status.FAILED) {
                    if (message.getDirect() == JXMessage.Direction.SEND) {
                        if (!mIsHitory) {
                            //右键菜单可能为重发
                            resArr = R.array.text_message_operation_item_send;
                        }else {
                            resArr = R.array.text_message_operation_item_rec;
                        }
                    }else {
                        return;
                    }
                } else {
                    if (message.getDirect() == JXMessage.Direction.SEND){
                        resArr = R.array.text_message_operation_item_rec;
                    }else{
                        resArr = R.array.text_message_operation_item_extra;
                    }
                }
                dialog = sBuilder.setItems(resArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 copies the text to the clipboard. Index 1 resends when the send
                        // menu was shown and otherwise opens the knowledge view with the text.
                        // Either action is skipped when its presenter or view is null.
                        switch (which) {
                            case 0:
                                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData primaryclip = ClipData.newPlainText("simple text", ((TextMessage)message).getContent());
                                cm.setPrimaryClip(primaryclip);
                                break;
                            case 1:
                                if (resArr == R.array.text_message_operation_item_send) {
                                    if (chatMsgPresenter != null) {
                                        chatMsgPresenter.performSendMessage(message, true);
                                    }
                                } else {
                                    if (chatMsgView!= null){
                                        chatMsgView.navToKnowledge(((TextMessage) message).getContent());
                                    }
                                }
                                break;
                        }
                    }
                }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            default:
                // Non-text messages get a menu only when FAILED. Sent ones get the send menu
                // unless in history mode, where there is none; received ones get the extra menu.
                AlertDialog dialog_img;
                AlertDialog.Builder imgBuilder = new AlertDialog.Builder(context);
                if (message.getStatus() == JXMessage.Status.FAILED) {
                    if  (message.getDirect() == JXMessage.Direction.SEND) {
                        if (mIsHitory) {
                            return;
                        }
                        resArr = R.array.other_message_operation_item_send;
                    }
                    else {
                        resArr = R.array.other_message_operation_item_extra;
                    }
                    dialog_img = imgBuilder.setItems(resArr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // Index 0 opens the knowledge view for a text in the extra
                                    // menu and resends for the send menu.
                                    if (resArr == R.array.other_message_operation_item_extra) {
                                        if (chatMsgView!= null && message instanceof TextMessage){
                                            chatMsgView.navToKnowledge(((TextMessage)message).getContent());
                                        }
                                    }else {
                                if (chatMsgPresenter != null) {
                                    chatMsgPresenter.performSendMessage(message, true);
                                }
                                    }
                                    break;
                            }
                        }
                    }).create();
                    dialog_img.setCanceledOnTouchOutside(true);
                    dialog_img.show();
                }
                break;
        }
    }

    /**
     * Lists the image addresses in a dialog, prefixing relative sources the same way MyImageGetter
     * does; empty entries stay null in the array. The .gif test and WebViewActivity use the
     * prefixed address, while the getter and PhotoActivity receive the raw one.
     */
    private void showHtmlImgList(final List<String> image, final JXMessage message ) {
        final String[] imgList = new String[image.size()];
        for (int i = 0; i < image.size(); i++) {
            if (!TextUtils.isEmpty(image.get(i))) {
                if (!image.get(i).startsWith("http")) {
                    imgList[i] = "http://images.example" + image.get(i);
                } else {
                    imgList[i] = image.get(i);
                }
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(context).setItems(imgList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if (!imgList[which].endsWith(".gif")) {//不包含有gif图片
                    MyImageGetter getter = imageTagCacheArray.get(message.getMessageId());
                    getter.getDrawable(image.get(which));
                    Intent intent = new Intent(context, PhotoActivity.class);
                    intent.putExtra("html", image.get(which));
                    context.startActivity(intent);
                    dialog.dismiss();
                } else {//gif图片用WebView打开
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("gifUrl",imgList[which]);
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            }

        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Supplies the presenter used for resends and the view used for knowledge lookups. Menu
     * actions skip whichever of the two is null.
     */
    public void attach(ChatMsgPresenter chatMsgPresenter,AgentChatMsgView chatMsgView) {
        this.chatMsgPresenter = chatMsgPresenter;
        this.chatMsgView = chatMsgView;
    }

    /**
     * Only the presenter is cleared; the view reference stays until attach is called again.
     */
    public void detach() {
        this.chatMsgPresenter = null;
    }

    /**
     * Removes the callbacks from every cached drawable before clearing both caches. drawabelCache
     * is static, so this empties it for every adapter instance, and later HTML rows load their
     * images again.
     */
    public void resetResource(){
        if(drawabelCache!= null){
            for (int i = 0; i< drawabelCache.size(); i++){
                GlideBitmapDrawable glideBitmapDrawable =  drawabelCache.valueAt(i);
                if(glideBitmapDrawable != null){
                    glideBitmapDrawable.setCallback(null);
                }
            }
            drawabelCache.clear();
        }
        if(imageTagCacheArray != null){
            imageTagCacheArray.clear();
        }

    }

    /**
     * Queries the content resolver with a file URI and reads the first row's DURATION column. It
     * returns 0 when there is no row or the query throws, and always closes the cursor.
     */
    int getVideoDuration(String localUrl){
        int duration = 0;
        Uri uri = Uri.fromFile(new File(localUrl));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                JXLog.d("Video duration:" + duration + ",path:" + localUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return duration;
    }

    public void setChannel(int channel){
        this.channel = channel;
    }

    /**
     * View references looked up once per inflated row. Fields that a layout lacks, or that are not
     * looked up for its message type, stay null.
     */
    static class ViewHolder {
        TextView contentView;
        CheckBox delCheckBox;
        TextView descriptionTextView;
        TextView fromTextView;
        ImageView imgView;
        ImageView photoView;
        ProgressBar progressBar;
        TextView progressTextView;
        ImageView sendFailedImageView;
        TextView timestampTextView;
        TextView titleTextView;
        ImageView unreadDot;
        TextView urlTextView;
        ImageView voicImageView;
        TextView voiceDurTextView;
        TextView voiceLengthView;
        ImageView voicePlayingView;
    }
}

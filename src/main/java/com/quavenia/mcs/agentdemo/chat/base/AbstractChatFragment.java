/*
 * Base chat-screen fragment that inflates the shared chat layout, routes the title bar, message
 * list, input box and function panel to itself, and leaves the chat partner, chat type,
 * conversation, extra clicks and panel actions to subclasses. onAttach reads chatWith, chatType
 * and conversation from the abstract getters before any view exists, and afterCreateView runs from
 * onActivityCreated, once the views are in place. Typed text, picked gallery images and camera
 * photos become messages handed to chatPresenter, which a subclass must set before anything is
 * sent. Send callbacks and incoming events may arrive off the UI thread; they post
 * notifyChangeView to it only when the message belongs to the shown conversation. The fragment
 * registers as a send listener in onCreate and unregisters in onDestroy.
 */
package com.quavenia.mcs.agentdemo.chat.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.DemoHelper;
import com.quavenia.mcs.agentdemo.chat.presenter.ChatMsgPresenter;
import com.quavenia.mcs.agentdemo.chat.widget.JXInputMenuLayout;
import com.quavenia.mcs.agentdemo.listeners.CustomerServiceMessageListener;
import com.quavenia.mcs.agentdemo.ui.views.LoadingDialog;
import com.quavenia.mcs.agentdemo.utils.CommonUtils;
import com.quavenia.mcs.agentdemo.utils.NotificationUtils;

import java.io.File;

public abstract class AbstractChatFragment extends Fragment implements ChatMsgView, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener, CustomerServiceMessageListener, JXEventListner, AdapterView.OnItemClickListener {

    /**
     * Set in onAttach, and null before then; navigation, progress and refresh methods return early
     * or do nothing while it is null.
     */
    public Activity mActivity;

    private LoadingDialog progressDialog;

    public static final int NORAML = 0;
    public static final int WECHAT = 1;

    public int resource = 0;

    public String chatWith;
    public JXConversation conversation;
    public JXMessage.ChatType chatType;
    /**
     * Target file of the latest camera capture. It is kept in a field because the camera writes to
     * it and onActivityResult has to find it again from here.
     */
    public File cameraPhoto;
    public FrameLayout titlebarLayout;
    public ImageView rightTileBarIcon;
    public TextView rightTextView, titleTextView, subTitleTextView;
    public ListView chatListView;
    public JXInputMenuLayout menuLayout;
    public SwipeRefreshLayout refreshLayout;
    public ChatMsgPresenter chatPresenter;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; only
     * IMAGE_REQUEST_CODE and GET_IMAGE_VIA_CAMERA lead to a send, and IMAGE_PREVW_CODE results are
     * dropped.
     */
    public static final int IMAGE_REQUEST_CODE = 16;
    public static final int VIDEO_REQUEST_CODE = 17;
    public static final int IMAGE_PREVW_CODE = 18;
    public static final int IMAGE_PREVW_RESULT_CODE = 19;
    public static final int GET_IMAGE_VIA_CAMERA = 20;

    /**
     * Parallel arrays filled by configFunctionPanel: panel position i maps to drawable resource id
     * functionDrawRes[i], to its loaded Drawable functionImages[i] and to functionNames[i].
     */
    private int[] functionDrawRes;
    private Drawable[] functionImages;
    private String[] functionNames;

    public abstract JXMessage.ChatType getChatType();

    public abstract void performClick(View clickView);
    
    public abstract String getChatWith();

    public abstract JXConversation getConversation();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes to send callbacks (onSuccess, onError, onTransfered); paired with
        // removeSendMessageListener in onDestroy.
        DemoHelper.getInstance().addSendMessagListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.jx_fragment_chat, container, false);
        titlebarLayout = (FrameLayout) view.findViewById(R.id.fl_title);
        rightTileBarIcon = (ImageView) view.findViewById(R.id.iv_right);
        rightTextView = (TextView) view.findViewById(R.id.tv_right);
        titleTextView = (TextView) view.findViewById(R.id.tv_title);
        subTitleTextView = (TextView) view.findViewById(R.id.tv_subtitle);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setColorSchemeResources(R.color.blue_light);
        refreshLayout.setOnRefreshListener(this);

        chatListView = (ListView) view.findViewById(R.id.messages_view);

        menuLayout = (JXInputMenuLayout) view.findViewById(R.id.inputlayout);
        // onClick recognises this button by the id textSendButton; any other id falls through to
        // performClick.
        menuLayout.sendMsgView.setOnClickListener(this);
        titleTextView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        rightTileBarIcon.setOnClickListener(this);
        view.findViewById(R.id.iv_left).setOnClickListener(this);

        // Touches on the list and on the text box go to onTouch, which collapses the input panels.
        chatListView.setOnTouchListener(this);
        menuLayout.contentText.setOnTouchListener(this);
        menuLayout.funcPanelView.setOnItemClickListener(this);
        return view;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the initial press is handled. Returning false lets the list still scroll and the
        // text box still take focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A tap on the message list closes the expression, function and quick-reply panels and
            // calls hiddenInput.
            if (view.getId() == R.id.messages_view) {
                menuLayout.expressionPager.setVisibility(View.GONE);
                menuLayout.funcPanelView.setVisibility(View.GONE);
                menuLayout.quickReplyView.setVisibility(View.GONE);
                menuLayout.hiddenInput();
            }
            else if (view.getId() == R.id.textinput) {
                menuLayout.funcPanelView.setVisibility(View.GONE);
                menuLayout.expressionPager.setVisibility(View.GONE);
                menuLayout.quickReplyView.setVisibility(View.GONE);
                // A tap on the text box closes the panels and jumps to the last message, so the
                // newest content stays visible above the input.
                chatListView.setSelection(chatListView.getCount() - 1);
            }
        }
        return false;
    }


    public abstract void afterCreateView();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has filled the view fields, so subclasses can use them here.
        afterCreateView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate and onCreateView, so the subclass getters cannot depend on
        // any views.
        this.mActivity = activity;
        chatWith = getChatWith();
        chatType = getChatType();
        conversation = getConversation();
    }

    @Override
    public void onClick(final View v) {
        // The left title-bar icon closes the hosting activity.
        if(v.getId() == R.id.iv_left){
            mActivity.finish();
        }
        else if (v.getId() == R.id.textSendButton){
            // Builds a text message from the current input and passes it to the presenter. The box
            // is then cleared, so the same text is not sent twice.
            TextMessage message = JXMessageUtil.createSendTextMessage(chatType, chatWith, menuLayout.contentText.getText().toString(), -1);
            chatPresenter.performSendMessage(message, false);
            menuLayout.contentText.setText("");
            }
        else{
            // The title, right text and right icon clicks are left to the subclass.
            performClick(v);
        }
    }

    @Override
    public void navToSelectImage() {
        if (null == mActivity){
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Asks the picker to return data as well; onActivityResult only reads data.getData().
        intent.putExtra("return-data", true);
        startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    @Override
    public void navToTakePhoto() {
        if(null == mActivity){
            return;
        }
        // A photo is attempted only when external storage is mounted; otherwise a toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String cameraPath = null;
            try {
                // getExternalFilesDir returns null when storage is unavailable, and the resulting
                // exception falls into the catch below, which shows a toast.
                cameraPath = mActivity.getExternalFilesDir("cameraPhoto").getPath();
                File dir = new File(cameraPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // The name is the current millisecond count plus ".jpg", so each capture gets a
                // new file.
                cameraPhoto = new File(cameraPath, System.currentTimeMillis()
                        + ".jpg");
                Uri photoUri = Uri.fromFile(cameraPhoto);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, GET_IMAGE_VIA_CAMERA);
            } catch (Exception e) {
                Toast.makeText(mActivity, "\u6ca1\u6709\u627e\u5230\u50a8\u5b58\u76ee\u5f55", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mActivity, "\u6ca1\u6709\u50a8\u5b58\u5361", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * One shared Runnable is reused for every refresh posted by checkNotifyChanged.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            notifyChangeView();
        }
    };


    /**
     * Refreshes only messages of the displayed conversation. Nothing happens while the fragment is
     * detached or when no conversation was supplied.
     */
    private void checkNotifyChanged(JXMessage message) {
        if (mActivity != null){
            if(conversation != null && message.getConversationId() == conversation.getId()){
                mActivity.runOnUiThread(refreshRunnable);
            }
        }
    }

    @Override
    public void onError(JXMessage jxMessage, int i, String s) {
        checkNotifyChanged(jxMessage);
    }

    @Override
    public void onTransfered(JXMessage jxMessage, long l, long l1) {
        checkNotifyChanged(jxMessage);
    }

    @Override
    public void onSuccess(JXMessage jxMessage) {
        checkNotifyChanged(jxMessage);
    }

    @Override
    public void onDestroy() {
        DemoHelper.getInstance().removeSendMessageListener(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(JXEventNotifier notifier) {
        // Redraws for the event's message, then vibrates whenever the fragment is attached and has
        // a chat type, even if the message belongs to another conversation.
        checkNotifyChanged((JXMessage) notifier.getData());
        if (mActivity != null && chatType != null) {
            NotificationUtils.vibrate(mActivity);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results of the image preview are ignored entirely
        if (requestCode == IMAGE_PREVW_CODE) {
            return;
        }
        // The camera branch ignores data because the photo was written to cameraPhoto, not
        // returned in the intent.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GET_IMAGE_VIA_CAMERA) {
                // RESULT_OK alone is not enough; the file must exist before an image message is
                // built.
                if (cameraPhoto != null && cameraPhoto.exists()) {
                    String filePath = cameraPhoto.getAbsolutePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        File imgFile = new File(filePath);
                        ImageMessage message = JXMessageUtil.createSendImageMessage(chatType, chatWith, imgFile, -1);
                        chatPresenter.performSendMessage(message, false);
                    }
                    chatListView.setSelection(chatListView.getCount() - 1);
                }
            } else if (data != null) {
                switch (requestCode) {
                    case IMAGE_REQUEST_CODE:
                        Uri selectedImage = data.getData();
                        if (selectedImage == null) {
                            return;
                        }
                        // Turns the content Uri into a file path. An empty path sends nothing.
                        String patImg = CommonUtils.getRealFilePath(mActivity, selectedImage);
                        if (!TextUtils.isEmpty(patImg)) {
                            File imgFile = new File(patImg);
                            ImageMessage message = JXMessageUtil.createSendImageMessage(chatType, chatWith, imgFile, -1);
                            chatPresenter.performSendMessage(message, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Reached for every request code except IMAGE_PREVW_CODE, which returned earlier.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showProgress(boolean cmd) {
        if (null == mActivity){
            return;
        }
        if (!cmd) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(mActivity);
                progressDialog.setMessage(null);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }else{
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    @Override
    public void hideProgress(boolean cmd) {
        if (null == mActivity){
            return;
        }
        if (!cmd) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Needs menuLayout, so it must follow onCreateView. Image ids are copied and their drawables
     * loaded, but the panel is configured only when names are also given. For example, images
     * {a,b} with null names build the arrays and leave the panel unchanged.
     */
    public void configFunctionPanel(int[] functionImages, String[] functionNames){
        if(functionImages!=null) {
            functionDrawRes = new int[functionImages.length];
            this.functionImages = new Drawable[functionImages.length];
            for (int i = 0; i < functionImages.length; i++) {
                functionDrawRes[i] = functionImages[i];
                // getResources needs the fragment to be attached.
                this.functionImages[i] = getResources().getDrawable(functionImages[i]);
            }
        }
        if(this.functionImages!=null && functionNames!=null){
            this.functionNames = functionNames;
            menuLayout.configureFuncPanel(this.functionImages, this.functionNames);
        }
    }

    /**
     * Receives the drawable id along with the position, so a subclass can tell items apart by
     * their icon.
     */
    public abstract void onFunctionItemClick(int position, int drawableId);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any item click closes the panel first.
        menuLayout.funcPanelView.setVisibility(View.GONE);
        // Without configured ids, a click only hides the panel.
        if(functionDrawRes!=null){
            onFunctionItemClick(position, functionDrawRes[position]);
        }
    }


}

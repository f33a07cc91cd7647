/*
 * Chat input bar with a text field, a press-to-speak button and three panels below it: a function
 * grid, a paged emoji picker and a quick-reply list. The constructor inflates the layout, wires
 * the buttons to this object and fills the emoji pager with a 35-image set in two pages.
 * switchToWeChat later replaces that set with 120 images in seven pages. The function grid has no
 * cells until configureFuncPanel is called. Clicking an emoji reads a static field named after the
 * image from a helper class and appends the formatted text to the input. After each header button
 * click at most one panel is open and the keyboard is hidden. onBackEvent closes the first open
 * panel, and typing swaps the more button for the send button.
 */
package com.quavenia.mcs.agentdemo.chat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.adapter.ExpressionAdapter;
import com.quavenia.mcs.agentdemo.ui.views.ExpandGridView;
import com.quavenia.mcs.agentdemo.utils.SmileUtils;
import com.quavenia.mcs.agentdemo.utils.WechatExpUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class JXInputMenuLayout extends FrameLayout implements View.OnClickListener, TextWatcher, View.OnTouchListener {

    public Button voicePressButton;
    public ImageView expressionImageView,moreImageView, voiceImageView;
    /**
     * Receives touches on the press-to-speak button; while it is null, onTouch returns false.
     */
    public JXInputLayoutListener listener;
    public TextView sendMsgView;
    public EditText contentText;
    public GridView funcPanelView;
    public ViewPager expressionPager;
    public ListView quickReplyView;
    /**
     * Image names of the emoji set currently shown. A click inserts something only when the name
     * matches a public static String field on SmileUtils (default set) or WechatExpUtils (WeChat
     * set).
     */
    private List<String> reslist;
    private JXChatFunctionPanelAdapter panelAdapter;
    private InputMethodManager inputMethodManager;

    public JXInputMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildView(context);
    }

    /**
     * Builds one page of the default emoji pager. Page 1 takes the first 21 names and page 2 takes
     * the rest, so the 35 names loaded in initChildView split into 21 and 14. Any other page
     * number gives an empty grid. reslist must be filled before this is called, and subList(0, 21)
     * throws if it holds fewer than 21 names.
     */
    private View getGridChildView(int i) {
        View view = View.inflate(getContext(), com.quavenia.mcs.agent.R.layout.jx_expression_gridview, null);
        com.quavenia.mcs.agentdemo.chat.widget.JXExpandGridView gv = (com.quavenia.mcs.agentdemo.chat.widget.JXExpandGridView) view.findViewById(com.quavenia.mcs.agent.R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            List<String> list1 = reslist.subList(0, 21);
            list.addAll(list1);
        } else if (i == 2) {
            list.addAll(reslist.subList(21, reslist.size()));
        }
        final JXExpressionAdapter expressionAdapter = new JXExpressionAdapter(getContext(), 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Emojis are inserted only in text mode; in voice mode the text field is
                // INVISIBLE, so a click does nothing.
                if (contentText.getVisibility() == view.VISIBLE) {
                    String filename = expressionAdapter.getItem(position);
                    try {
                        // The image name is used as a field name on SmileUtils, and that static
                        // field's String value is formatted and appended. Any exception, such as a
                        // missing field or a value of the wrong type, is printed and the text is
                        // left unchanged.
                        Class<?> myClass = Class.forName("com.quavenia.mcs.agentdemo.utils.SmileUtils");
                        Field field = myClass.getField(filename);
                        contentText.append(SmileUtils.getSmiledText(getContext(), (String) field.get(null)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        return view;
    }

    /**
     * Builds page i of the seven-page WeChat set. Pages 0 to 5 each take 18 names in a 6-column
     * grid (0–17, 18–35 … 90–107). Any other i takes the remaining names, which is 12 when there
     * are 120.
     */
    @SuppressLint("InflateParams")
    private View getWechatEmotionView(int i) {
        View view = LayoutInflater.from(getContext()).inflate(com.quavenia.mcs.agent.R.layout.expression_gridview,
                null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(com.quavenia.mcs.agent.R.id.gridview);
        gv.setNumColumns(6);
        List<String> list = new ArrayList<String>();
        if (i == 0) {
            list.addAll(reslist.subList(0, 18));
        } else if (i == 1) {
            list.addAll(reslist.subList(18, 36));
        } else if (i == 2) {
            list.addAll(reslist.subList(36, 54));
        } else if (i == 3) {
            list.addAll(reslist.subList(54, 72));
        } else if (i == 4) {
            list.addAll(reslist.subList(72, 90));
        } else if (i == 5) {
            list.addAll(reslist.subList(90, 108));
        } else {
            list.addAll(reslist.subList(108, reslist.size()));
        }
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(getContext(), 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (contentText.getVisibility() == view.VISIBLE) {
                    String filename = expressionAdapter.getItem(position);
                    try {
                        // Same lookup as the default set, but against WechatExpUtils; failures are
                        // printed and the text is left as it was.
                        Class<?> cls = Class.forName("com.quavenia.mcs.agentdemo.utils.WechatExpUtils");
                        String resId = (String) cls.getField(filename).get(null);
                        contentText.append(WechatExpUtils.getSmiledText(getContext(), resId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        return view;
    }

    /**
     * The order matters here: the layout is inflated before the view lookups, and reslist holds
     * the 35 default names before the two pages are built, because getGridChildView reads it.
     */
    private void initChildView(Context context) {
        // Inflating with this as the parent attaches the children to this layout, so the plain
        // findViewById calls below find the same views.
        View rootView = LayoutInflater.from(context).inflate(com.quavenia.mcs.agent.R.layout.jx_widget_inputmenu, this);
        voiceImageView = (ImageView) rootView.findViewById(com.quavenia.mcs.agent.R.id.iv_voice);
        voicePressButton = (Button) rootView.findViewById(com.quavenia.mcs.agent.R.id.btn_press_to_speak);
        expressionImageView = (ImageView) rootView.findViewById(com.quavenia.mcs.agent.R.id.iv_express);
        moreImageView = (ImageView) rootView.findViewById(com.quavenia.mcs.agent.R.id.more_option);
        contentText = (EditText) rootView.findViewById(com.quavenia.mcs.agent.R.id.textinput);

        expressionPager = (ViewPager) rootView.findViewById(com.quavenia.mcs.agent.R.id.pager_expression);
        funcPanelView = (GridView) rootView.findViewById(com.quavenia.mcs.agent.R.id.function_panel);
        sendMsgView = (TextView) findViewById(R.id.textSendButton);
        quickReplyView = (ListView)findViewById(R.id.lv_quick_reply);

        contentText.addTextChangedListener(this);
        reslist = getExpressionRes(35, false);
        List<View> viewList = new ArrayList<View>();
        // 添加view
        View gv1 = getGridChildView(1);
        View gv2 = getGridChildView(2);
        viewList.add(gv1);
        viewList.add(gv2);
        JXExpressionPagerAdapter expressionPagerAdapter = new JXExpressionPagerAdapter(viewList);
        expressionPager.setAdapter(expressionPagerAdapter);
        moreImageView.setOnClickListener(this);
        expressionImageView.setOnClickListener(this);
        voiceImageView.setOnClickListener(this);
        voicePressButton.setOnTouchListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    /**
     * Gives the function grid its cells, pairing the two arrays by index.
     */
    public void configureFuncPanel(Drawable[] functionImages, String[] functionName){
        panelAdapter = new JXChatFunctionPanelAdapter(getContext(),functionImages,functionName);
        funcPanelView.setAdapter(panelAdapter);
    }

    /**
     * Returns names numbered from 1 to getSum with the prefix wechat_ or expression_. For example,
     * getSum 3 with isWechat false gives expression_1, expression_2 and expression_3. A getSum of
     * 0 or less gives an empty list.
     */
    public List<String> getExpressionRes(int getSum, boolean isWechat) {
        List<String> reslist = new ArrayList<String>();
        for (int x = 1; x <= getSum; x++) {
            String filename = isWechat ? "wechat_" + x : "expression_" + x;
            reslist.add(filename);
        }
        return reslist;
    }

    /**
     * 隐藏键盘
     **/
    public void hiddenInput() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Hides the soft keyboard only when the input method is active, using the text field's
        // window token.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
        }
    }

    /**
     * Closes the first open panel in the order function grid, emoji pager, quick-reply list and
     * returns true. Returns false when none is open, so the caller can let the key through. For
     * example, with both the pager and the quick-reply list open, one call closes only the pager.
     */
    public boolean onBackEvent() {
        if (funcPanelView.getVisibility() == VISIBLE) {
            funcPanelView.setVisibility(GONE);
        } else if (expressionPager.getVisibility() == VISIBLE) {
            expressionPager.setVisibility(GONE);
        } else if(quickReplyView.getVisibility() == VISIBLE){
            quickReplyView.setVisibility(GONE);
        }else {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // After the more button, the function grid is showing and the emoji pager, quick-reply
        // list and keyboard are hidden.
        if (R.id.more_option == v.getId()) {
            if (funcPanelView.getVisibility() == VISIBLE) {
                funcPanelView.setVisibility(GONE);
            }
            if (funcPanelView.getVisibility() == VISIBLE) {
                funcPanelView.setVisibility(GONE);
            } else {
                funcPanelView.setVisibility(VISIBLE);
                if (expressionPager.getVisibility() == VISIBLE) {
                    expressionPager.setVisibility(GONE);
                }
            }
            if(quickReplyView.getVisibility() == VISIBLE){
                quickReplyView.setVisibility(GONE);
            }

            hiddenInput();
        } else if (v.getId() == com.quavenia.mcs.agent.R.id.iv_express) {
            // The emoji button closes the function grid and quick-reply list, flips the emoji
            // pager between shown and hidden, then hides the keyboard.
            if (funcPanelView.getVisibility() == VISIBLE) {
                funcPanelView.setVisibility(GONE);
            }
            if (expressionPager.getVisibility() == VISIBLE) {
                expressionPager.setVisibility(GONE);
            } else {
                if (funcPanelView.getVisibility() == VISIBLE) {
                    funcPanelView.setVisibility(GONE);
                }
                expressionPager.setVisibility(VISIBLE);
            }
            if(quickReplyView.getVisibility() == VISIBLE){
                quickReplyView.setVisibility(GONE);
            }

            hiddenInput();
        } else if (v.getId() == R.id.iv_voice) {

            // The voice button closes all three panels, then switches between text and voice mode
            // depending on whether the text field is showing.
            if (funcPanelView.getVisibility() == VISIBLE) {
                funcPanelView.setVisibility(GONE);
            }
            if (expressionPager.getVisibility() == VISIBLE) {
                expressionPager.setVisibility(GONE);
            }
            if (funcPanelView.getVisibility() == VISIBLE) {
                funcPanelView.setVisibility(GONE);
            }
            if(quickReplyView.getVisibility() == VISIBLE){
                quickReplyView.setVisibility(GONE);
            }
            if (contentText.getVisibility() == VISIBLE) {
                // Entering voice mode: INVISIBLE keeps the text field's space in the bar, the
                // press button appears, and the icon becomes a keyboard so that the next click
                // returns to text.
                contentText.setVisibility(INVISIBLE);
                expressionImageView.setVisibility(INVISIBLE);
                voicePressButton.setVisibility(VISIBLE);
                voiceImageView.setImageResource(com.quavenia.mcs.agent.R.drawable.ic_chat_keyboard);
                hiddenInput();
            } else {
                // Back to text mode: the press button is removed with GONE and the voice icon
                // returns.
                contentText.setVisibility(VISIBLE);
                expressionImageView.setVisibility(VISIBLE);
                voicePressButton.setVisibility(GONE);
                voiceImageView.setImageResource(R.drawable.ic_chat_voice);
            }

        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text shows the more button in place of the send button, and non-empty text does
        // the reverse. Each branch acts only when the send button is in the other state, so
        // further keystrokes change nothing.
        if (TextUtils.isEmpty(s)) {
            if(sendMsgView.getVisibility() == VISIBLE){
                sendMsgView.setVisibility(INVISIBLE);
                moreImageView.setVisibility(VISIBLE);
            }
        } else {
            if(sendMsgView.getVisibility() == INVISIBLE){
                sendMsgView.setVisibility(VISIBLE);
                moreImageView.setVisibility(INVISIBLE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the listener's answer on whether the touch was consumed; with no listener it
        // returns false and the button handles the touch itself.
        if (listener != null) {
            return listener.onPressToSpeakBtnTouch(v, event);
        } else {
            return false;
        }
    }

    /**
     * 设置表情面板的高度
     *
     * @param height
     */
    public void setExpressionPanelHeight(int height) {
        // Negative heights are ignored, and 0 or more replaces the layout height; the next two
        // setters follow the same rule.
        if (height >= 0) {
            ViewGroup.LayoutParams layoutParams = expressionPager.getLayoutParams();
            layoutParams.height = height;
            expressionPager.setLayoutParams(layoutParams);
        }
    }

    /**
     * 设置功能功能菜单高度
     *
     * @param height
     */
    public void setFunctionPanelHeight(int height) {
        if (height >= 0) {
            ViewGroup.LayoutParams layoutParams = funcPanelView.getLayoutParams();
            layoutParams.height = height;
            funcPanelView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 设置输入菜单高度
     *
     * @param height
     */
    public void setInputMenuHeight(int height) {
        if (height >= 0) {
            if (voiceImageView != null) {
                ViewGroup.LayoutParams params = voiceImageView.getLayoutParams();
                params.height = height;
                voiceImageView.setLayoutParams(params);
            }
            ViewGroup.LayoutParams params = moreImageView.getLayoutParams();
            params.height = height;
            moreImageView.setLayoutParams(params);

            params = expressionImageView.getLayoutParams();
            params.height = height;
            expressionImageView.setLayoutParams(params);

            params = sendMsgView.getLayoutParams();
            params.height = height;
            sendMsgView.setLayoutParams(params);

            contentText.setMinimumHeight(height);
        }
    }

    /**
     * 设置输入菜单的监听
     *
     * @param listener
     */
    public void setJXInputLayoutListener(JXInputLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Loads 120 names, wechat_1 to wechat_120, and splits them into seven pages: six of 18 and one
     * of 12. A new pager adapter replaces the two default pages.
     */
    public void switchToWeChat() {
        reslist = getExpressionRes(120, true);
        List<View> viewList = new ArrayList<View>();
        for (int i = 0; i < 7; i++) {
            View child = getWechatEmotionView(i);
            viewList.add(child);
        }

        JXExpressionPagerAdapter expressionPagerAdapter = new JXExpressionPagerAdapter(viewList);
        expressionPager.setAdapter(expressionPagerAdapter);
    }


    /**
     * Implemented by the host to handle press-to-speak touches; its return value becomes onTouch's
     * result.
     */
    public interface JXInputLayoutListener {
        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }


}

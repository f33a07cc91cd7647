/*
 * Grid adapter for the chat function panel. Each item is an int code from 0 to 5, and each cell
 * shows that code's label with its icon drawn above the text. Labels and icons are loaded once in
 * the constructor into arrays indexed by code. Only the evaluation cell looks at the conversation,
 * switching to the off icon once the conversation has been evaluated.
 */
package com.quavenia.mcs.agentdemo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.mcs.agent.R;

import java.util.List;

public class ChatFunctionPanelAdapter extends BasicAdapter<Integer, GridView> {

    /**
     * Indexed by the function codes below; the constructor must fill both arrays in code order,
     * from 0 for the image through 5 for the transfer.
     */
    private Drawable[] functionImages;

    private String[] functionName;

     JXConversation conversation;

    /**
     * These codes serve as both the item values and the array indexes, so adding or reordering one
     * means changing both arrays to match.
     */
    public static final int SEND_IMAGE = 0;
    public static final int QUICK_REPLY = 1;
    public static final int KNOWLEDGE_LIBRARY_SEARCH = 2;
    public static final int INVITE_EVALUATE = 3;
    public static final int SESSION_TAG = 4;
    public static final int TRANSFER_SESSION = 5;

    public ChatFunctionPanelAdapter(Context context, List<Integer> list, JXConversation conversation) {
        super(context, list);
        this.conversation = conversation;
        functionImages = new Drawable[] {context.getResources().getDrawable(R.drawable.bg_function_image),
                context.getResources().getDrawable(R.drawable.bg_function_quickreply),
                context.getResources().getDrawable(R.drawable.bg_function_knowledge_library),
                context.getResources().getDrawable(R.drawable.bg_function_evaluation),
                context.getResources().getDrawable(R.drawable.bg_function_session_tag_tips),
                context.getResources().getDrawable(R.drawable.bg_function_transfer)};
        functionName = new String[] {context.getString(R.string.image),
        context.getString(R.string.quickReply), context.getString(R.string.knowledge_library),
        context.getString(R.string.invite_evaluate),context.getString(R.string.session_tag_tips),
                context.getString(R.string.transfer_session)};
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; each case below resets its text and icon, so nothing
        // stale survives for codes 0 to 5.
        if(convertView == null){
            convertView = View.inflate(context, R.layout.chat_function_item, null);
        }
        TextView tvFunction = (TextView) convertView.findViewById(R.id.tv_function);
        // list and context come from BasicAdapter. The Integer unboxes for the switch, and a code
        // outside 0 to 5 falls to default and leaves the cell untouched.
        switch (list.get(position)) {
            case SEND_IMAGE:
                tvFunction.setText(functionName[SEND_IMAGE]);
                Drawable sendImage = functionImages[SEND_IMAGE];
                // setCompoundDrawables draws with the bounds already set on the drawable, so they
                // are fixed here at its minimum size; a 48 by 48 icon gets bounds 0, 0, 48, 48.
                sendImage.setBounds(0, 0, sendImage.getMinimumWidth(), sendImage.getMinimumHeight());
                tvFunction.setCompoundDrawables(null, sendImage, null, null);
                break;
            case QUICK_REPLY:
                tvFunction.setText(functionName[QUICK_REPLY]);
                Drawable quickReply = functionImages[QUICK_REPLY];
                quickReply.setBounds(0, 0, quickReply.getMinimumWidth(), quickReply.getMinimumHeight());
                tvFunction.setCompoundDrawables(null, quickReply, null, null);
                break;
            case KNOWLEDGE_LIBRARY_SEARCH:
                tvFunction.setText(functionName[KNOWLEDGE_LIBRARY_SEARCH]);
                Drawable knowledgeSearch = functionImages[KNOWLEDGE_LIBRARY_SEARCH];
                knowledgeSearch.setBounds(0, 0, knowledgeSearch.getMinimumWidth(), knowledgeSearch.getMinimumHeight());
                tvFunction.setCompoundDrawables(null, knowledgeSearch, null, null);
                break;
            case INVITE_EVALUATE:
                tvFunction.setText(functionName[INVITE_EVALUATE]);
                Drawable evaluation;
                // 已经评价过的话,按钮灰掉
                if (conversation.hasEvaluated()) {
                    evaluation = context.getResources().getDrawable(R.drawable.ic_function_evaluation_off);
                } else {
                    evaluation = functionImages[INVITE_EVALUATE];
                }
                evaluation.setBounds(0, 0, evaluation.getMinimumWidth(), evaluation.getMinimumHeight());
                tvFunction.setCompoundDrawables(null, evaluation, null, null);
                break;
            case SESSION_TAG:
                tvFunction.setText(functionName[SESSION_TAG]);
                Drawable tips = functionImages[SESSION_TAG];
                tips.setBounds(0, 0, tips.getMinimumWidth(), tips.getMinimumHeight());
                tvFunction.setCompoundDrawables(null, tips, null, null);
                break;
            case TRANSFER_SESSION:
                tvFunction.setText(functionName[TRANSFER_SESSION]);
                Drawable transfer = functionImages[TRANSFER_SESSION];
                transfer.setBounds(0, 0, transfer.getMinimumWidth(), transfer.getMinimumHeight());
                tvFunction.setCompoundDrawables(null, transfer, null, null);
                break;
            default:
                break;
        }

        return convertView;
    }
}

package com.quavenia.mcs.agentdemo.chat.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.widget.JXInputMenuLayout;
import com.quavenia.mcs.agentdemo.ui.KnowledgeActivity;
import com.quavenia.mcs.agentdemo.ui.KnowledgeDetailActivity;
import com.quavenia.mcs.agentdemo.ui.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

/** The chat's function panel, quick replies and the knowledge library, with a visitor in a live session. */
public class ChatPanelJobTest extends JobTestBase {

    private Visitor v;
    private AgentChatActivity chat;
    private JXInputMenuLayout menu;

    /** Bob signs in to Sales, visitor v2 queues and is taken; the chat opens from the current conversations. */
    @Before
    public void liveChat() throws Exception {
        LauncherActivity home = signInAndEnter("bob@agents.test", "bob-pw2", "Sales");
        v = new Visitor("v2");
        v.joinQueue("sales");
        chat = openChat(home);
        menu = (JXInputMenuLayout) chat.findViewById(R.id.inputlayout);
        waitFor("visitor in the room", 30, () -> v.room != null);
    }

    @After
    public void leave() {
        v.close();
    }

    /** The quick-reply item loads the personal macros, a tap fills the input; the header adds one (blank and too long refused), a long-press removes it. */
    @Test
    public void quickReplies() throws Exception {
        panelItem(chat, menu, 1);
        View hello = row(menu.quickReplyView, R.id.tv_reply, "Hello, how can I help you?", 30);
        menu.quickReplyView.performItemClick(hello, 1, 0);
        assertEquals("Hello, how can I help you?", menu.contentText.getText().toString());
        addReply(menu, "  ");
        waitForToast(chat.getString(R.string.reply_isBlank), 5);
        addReply(menu, new String(new char[141]).replace('\0', 'x'));
        waitForToast(chat.getString(R.string.reply_over_max), 5);
        addReply(menu, "Thanks for waiting");
        View row = row(menu.quickReplyView, R.id.tv_reply, "Thanks for waiting", 30);
        waitFor("reply kept", 30, () -> String.valueOf(StandIns.macros("bob@agents.test")).contains("Thanks for waiting"));
        menu.quickReplyView.getOnItemLongClickListener().onItemLongClick(menu.quickReplyView, row, 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("reply removed", 30, () -> menu.quickReplyView.getCount() == 2
                && !StandIns.macros("bob@agents.test").contains("Thanks for waiting"));
    }

    /** The knowledge item opens the search ('%' refused); a page is listed, scrolling adds the next, a used answer reaches the visitor. */
    @Test
    public void knowledgeLibrary() throws Exception {
        panelItem(chat, menu, 2);
        final KnowledgeActivity k = next(chat, KnowledgeActivity.class, 10);
        type(k, R.id.edt_title, "50%");
        click(k, R.id.tv_search_tips);
        waitForToast(k.getString(R.string.search_invalid), 5);
        type(k, R.id.edt_title, "?");
        click(k, R.id.tv_search_tips);
        final ListView list = (ListView) k.findViewById(R.id.elv_knowledge);
        row(list, R.id.tv_answer, "Use the tracking link in the shipping mail.", 30);
        assertEquals(10, list.getCount());
        list.setSelection(9);
        waitFor("last row shown", 10, () -> list.getLastVisiblePosition() == 9);
        k.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("next page", 30, () -> list.getCount() == 12);
        row(list, R.id.tv_question, "How do I track my order?", 5).findViewById(R.id.rl_root).performClick();
        KnowledgeDetailActivity detail = next(k, KnowledgeDetailActivity.class, 10);
        click(detail, R.id.tv_right);
        returnResult(detail, k);
        returnResult(k, chat);
        waitFor("visitor gets the answer", 30, () -> v.heard("Use the tracking link in the shipping mail."));
    }

    /** Taps the current conversation on the home screen; its chat opens. */
    private static AgentChatActivity openChat(final LauncherActivity home) throws Exception {
        final ListView[] list = new ListView[1];
        waitFor("current conversation", 30, () -> (list[0] = currentConversations(home)) != null
                && list[0].getAdapter().getCount() > 0);
        list[0].performItemClick(null, 0, 0);
        return next(home, AgentChatActivity.class, 10);
    }

    private static void panelItem(Activity chat, JXInputMenuLayout menu, int position) {
        click(chat, R.id.more_option);
        menu.funcPanelView.performItemClick(null, position, 0);
    }

    /** Taps the list's "add" header and confirms the dialog with the text. */
    private static void addReply(JXInputMenuLayout menu, String text) {
        menu.quickReplyView.performItemClick(null, 0, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edt_value)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}

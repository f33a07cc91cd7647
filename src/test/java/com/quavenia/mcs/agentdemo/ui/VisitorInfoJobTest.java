/*
 * Drives the agent app through sign-in, a visitor's chat and that visitor's record screen. It
 * checks that edited fields show after save, come back on a new look and change the chat title,
 * and that a bad e-mail, a bad mobile number and a number another visitor already holds are
 * refused with toasts. Each test makes its own Visitor, reaches the chat with chat(), the record
 * with info(), changes text fields with edit() or open() and commits with save(). Order matters:
 * info() finds the row of the greeting chat() sent, and edit() and open() need the screen info()
 * returned.
 */
package com.quavenia.mcs.agentdemo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The visitor's CRM record, opened from the avatar in a chat, edited and saved on the stand-in. */
public class VisitorInfoJobTest extends JobTestBase {

    @Test
    public void visitorInfoIsEditedAndSaved() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        Visitor v = new Visitor("v2");
        AgentChatActivity chat = chat(home, v);
        // Looked up before the record screen opens and kept final, so the lambda in the title wait
        // at the end can still read it once control is back in the chat.
        final TextView title = (TextView) chat.findViewById(R.id.tv_title);
        VisitorInfoActivity info = info(chat, v);
        ListView fields = (ListView) info.findViewById(R.id.lv_visitor);
        edit(info, "Nickname", "Vera");
        edit(info, "E-mail", "vera.k@mail-box.example");
        // Sex is a choice field: the tap opens a list dialog, and clicking item 1 sets the value
        // at once, with no button press, so the row then reads 女.
        fields.performItemClick(null, position(fields, R.id.tv_key, "Sex"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        row(fields, R.id.tv_value, "女", 5);
        // Channel differs: clicking item 1 only marks it, and the positive button has to be
        // pressed before the row reads Mail.
        fields.performItemClick(null, position(fields, R.id.tv_key, "Channel"), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(fields, R.id.tv_value, "Mail", 5);
        save(info);
        waitForToast(info.getString(R.string.save_cust_info_success), 30);
        // The title check runs only after the record screen is left with the left icon and its
        // result is handed back to the chat; it expects the new nickname followed by " (" at the
        // start of the title.
        click(info, R.id.iv_left);
        returnResult(info, chat);
        waitFor("title follows the nickname", 10, () -> title.getText().toString().startsWith("Vera ("));

        // A new look reads the record back from the stand-in.
        info = info(chat, v);
        // Looked up again because the reopened record is a new activity with its own list.
        fields = (ListView) info.findViewById(R.id.lv_visitor);
        // The longer wait on the first value covers the fields loading again; the rest are then
        // checked with short waits.
        row(fields, R.id.tv_value, "Vera", 30);
        row(fields, R.id.tv_value, "vera.k@mail-box.example", 5);
        row(fields, R.id.tv_value, "女", 5);
        // Confirming the choice without a click keeps the stored option.
        fields.performItemClick(null, position(fields, R.id.tv_key, "Channel"), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(fields, R.id.tv_value, "Mail", 5);
        v.close();
    }

    @Test
    public void badValuesAndTakenNumberAreRefused() throws Exception {
        LauncherActivity home = signInAndEnter("alice@agents.test", "alice-pw1", "Sales");
        Visitor v1 = new Visitor("v1");
        VisitorInfoActivity info = info(chat(home, v1), v1);
        // The editor itself refuses an address that ends at the @: the toast is awaited on the
        // editor e, and no save is tried.
        EditCustInfoActivity e = open(info, "E-mail");
        type(e, R.id.edt_single, "vera@");
        click(e, R.id.tv_right);
        waitForToast(e.getString(R.string.email_incorrect), 5);
        e = open(info, "Mobile");
        // A ten-digit number starting with 2 is refused; the eleven-digit number beginning with 1
        // used next is accepted.
        type(e, R.id.edt_single, "2345678901");
        click(e, R.id.tv_right);
        waitForToast(e.getString(R.string.mobile_number_incorrect), 5);
        // Unlike the two refused tries, this goes through edit(), which returns the value to the
        // record and checks the row before saving.
        edit(info, "Mobile", "13800000001");
        save(info);
        waitForToast(info.getString(R.string.save_cust_info_success), 30);

        // A second visitor's record may not take the same number.
        Visitor v3 = new Visitor("v3");
        info = info(chat(home, v3), v3);
        edit(info, "Mobile", "13800000001");
        save(info);
        // The refusal comes only at save, after edit() has already shown the taken number on this
        // visitor's row.
        waitForToast(info.getString(R.string.customer_nubmer_has_exist), 30);
        v1.close();
        v3.close();
    }

    /** The visitor queues and speaks; the agent gets the session and opens it from current conversations. */
    private static AgentChatActivity chat(final LauncherActivity home, final Visitor v) throws Exception {
        // The greeting carries the visitor's user name so chat() and info() can find this
        // visitor's row even when others are listed, and it is sent only once the visitor has a
        // room.
        v.joinQueue("sales");
        waitFor("visitor in the room", 30, () -> v.room != null);
        v.say("Hello from " + v.user);
        // A one-slot array lets the lambda keep the list it finds, since a lambda cannot assign a
        // local variable; the wait repeats until currentConversations gives a non-null list.
        final ListView[] list = new ListView[1];
        waitFor("current conversations", 30, () -> (list[0] = currentConversations(home)) != null);
        // The row is awaited first so that position() can find the greeting's index when the click
        // is made.
        row(list[0], R.id.txt_last_message, "Hello from " + v.user, 30);
        list[0].performItemClick(null, position(list[0], R.id.txt_last_message, "Hello from " + v.user), 0);
        return next(home, AgentChatActivity.class, 10);
    }

    /** Taps the visitor's avatar on the visitor's message; the CRM fields load. */
    private static VisitorInfoActivity info(AgentChatActivity chat, Visitor v) throws Exception {
        // The message row is the visitor's greeting, and its iv_photo is the avatar whose tap
        // opens the record.
        View m = row((ListView) chat.findViewById(R.id.messages_view), R.id.tv_message, "Hello from " + v.user, 30);
        m.findViewById(R.id.iv_photo).performClick();
        VisitorInfoActivity info = next(chat, VisitorInfoActivity.class, 10);
        // Waiting for the Nickname row means the fields have loaded before callers read or edit
        // them.
        row((ListView) info.findViewById(R.id.lv_visitor), R.id.tv_key, "Nickname", 30);
        return info;
    }

    /**
     * Taps the row whose key is field and returns the editor it opens; the tests use it on its own
     * where the value should be refused and not brought back.
     */
    private static EditCustInfoActivity open(VisitorInfoActivity info, String field) throws Exception {
        ListView fields = (ListView) info.findViewById(R.id.lv_visitor);
        fields.performItemClick(null, position(fields, R.id.tv_key, field), 0);
        return next(info, EditCustInfoActivity.class, 10);
    }

    /** Edits a field in its editor and brings the value back to the record screen. */
    private static void edit(VisitorInfoActivity info, String field, String value) throws Exception {
        EditCustInfoActivity e = open(info, field);

        // The typed value is confirmed with tv_right and handed back to the record; the last check
        // waits for the row to show it before the next field is edited.
        type(e, R.id.edt_single, value);
        click(e, R.id.tv_right);
        returnResult(e, info);
        row((ListView) info.findViewById(R.id.lv_visitor), R.id.tv_value, value, 5);
    }

    /**
     * tv_right asks for confirmation first; the positive button of the newest alert dialog
     * confirms, and callers then wait for the result toast.
     */
    private static void save(VisitorInfoActivity info) {
        click(info, R.id.tv_right);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}

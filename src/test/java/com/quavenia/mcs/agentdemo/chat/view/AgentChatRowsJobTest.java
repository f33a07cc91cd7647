/*
 * Checks that ChatAdapter builds rows holding the expected view for each message, and that tapping
 * a received text opens WebViewActivity. Each message is parsed from a REST-style JSON string by
 * MessageJsonUtil.getMessageFromRest and given its direction with setDirect. The list is handed to
 * the adapter through refreshMessageList before any getView call. The first test covers five
 * bodies in every direction, both as freshly inflated rows and as reused rows, then two received
 * media bodies whose local files are absent. The second test reads the started Intent from the
 * Robolectric activity shadow.
 */
package com.quavenia.mcs.agentdemo.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.adapter.ChatAdapter;
import com.quavenia.mcs.agentdemo.ui.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** The chat's rows: the row type ChatAdapter picks per message type and direction fits every message; a gif opens in WebViewActivity. */
public class AgentChatRowsJobTest extends JobTestBase {

    @Test
    public void rowTypeFitsEachMessageTypeAndDirection() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A real PNG is written into the cache so that localurl and thumblocalurl point to a file
        // that exists.
        File img = AgentChatJobTest.write(new File(a.getCacheDir(), "p.png"), AgentChatJobTest.png());
        String file = ",\"remoteurl\":\"" + AgentChatJobTest.FILES + "p.png\",\"thumbremoteurl\":\"" + AgentChatJobTest.FILES
                + "p.png\",\"localurl\":\"" + img + "\",\"thumblocalurl\":\"" + img + "\",\"filename\":\"p.png\",\"filesize\":1,\"duration\":2000";
        // The first body has no file fields; the other four share the same remote and local
        // fields.
        String[] bodies = {"\"type\":1,\"msg\":\"hi\"", "\"type\":2" + file, "\"type\":3" + file, "\"type\":4" + file,
            "\"type\":8,\"title\":\"t\",\"content\":\"c\",\"url\":\"example.org\"" + file};
        // shows[j] is the view id expected in the row for bodies[j]. Messages are added body by
        // body inside each direction, so message i uses bodies[i % 5]; for example, message 7 is
        // bodies[2] and must contain tv_voice_message.
        int[] shows = {R.id.tv_message, R.id.iv_img, R.id.tv_voice_message, R.id.iv_img, R.id.tv_title};
        List<JXMessage> messages = new ArrayList<JXMessage>();
        for (JXMessage.Direction d : JXMessage.Direction.values()) {
            for (String b : bodies) {
                // Ids m0, m1, … come from the current list size, so each message gets a distinct
                // id.
                JXMessage m = MessageJsonUtil.getMessageFromRest("m" + messages.size(), "{\"from\":\"acme#shop_v9\",\"to\":\"x\",\"body\":{" + b + "}}");
                m.setDirect(d);
                messages.add(m);
            }
        }
        ListView list = new ListView(a);
        // The adapter starts empty; refreshMessageList supplies the messages.
        ChatAdapter adapter = new ChatAdapter(a, new ArrayList<JXMessage>(), list, "visitor");
        adapter.setIsCustomer(true);
        adapter.refreshMessageList(messages);
        // a row made for one message is reused for the next message of the same row type, as ListView does
        View[] last = new View[adapter.getViewTypeCount()];
        for (int i = 0; i < messages.size(); i++) {
            int type = adapter.getItemViewType(i);
            String what = messages.get(i).getType() + " " + messages.get(i).getDirect();
            // A null convertView forces a fresh inflation for this message.
            assertNotNull(what, adapter.getView(i, null, list).findViewById(shows[i % bodies.length]));
            // The previous row of the same type is passed as convertView, so the check covers
            // rebinding a row built for a different message.
            last[type] = adapter.getView(i, last[type], list);
            assertNotNull(what + " in a reused row", last[type].findViewById(shows[i % bodies.length]));
        }

        // received media not downloaded yet: a video with no local thumbnail, an image whose
        // thumbnail file is not on disk
        String remote = ",\"remoteurl\":\"" + AgentChatJobTest.FILES + "p.png\",\"thumbremoteurl\":\"" + AgentChatJobTest.FILES
                + "p.png\",\"filename\":\"p.png\",\"filesize\":1,\"duration\":2000";
        messages.clear();
        // Neither body has a usable local thumbnail: the first has no local fields, and the second
        // names a cache file that is never written.
        for (String b : new String[] {"\"type\":4" + remote, "\"type\":2" + remote + ",\"thumblocalurl\":\"" + new File(a.getCacheDir(), "none.png") + "\""}) {
            JXMessage m = MessageJsonUtil.getMessageFromRest("r" + messages.size(), "{\"from\":\"acme#shop_v9\",\"to\":\"x\",\"body\":{" + b + "}}");
            m.setDirect(JXMessage.Direction.RECEIVE);
            messages.add(m);
        }
        adapter.refreshMessageList(messages);
        for (int i = 0; i < messages.size(); i++) {
            // Even without a local file, each row must still contain iv_img.
            assertNotNull(messages.get(i).getType() + " not downloaded", adapter.getView(i, null, list).findViewById(R.id.iv_img));
        }
    }

    @Test
    public void tappedGifInATextOpensWebView() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String gif = StandIns.restUrl() + "/files/smile.gif";
        JXMessage m = MessageJsonUtil.getMessageFromRest("g1", "{\"from\":\"acme#shop_v9\",\"to\":\"x\",\"body\":{\"type\":1,"
                + "\"msg\":\"<p>look <img src=\\\"" + gif + "\\\"/></p>\"}}");
        m.setDirect(JXMessage.Direction.RECEIVE);
        List<JXMessage> messages = new ArrayList<JXMessage>();
        messages.add(m);
        ListView list = new ListView(a);
        ChatAdapter adapter = new ChatAdapter(a, new ArrayList<JXMessage>(), list, "visitor");
        adapter.refreshMessageList(messages);
        // The click on the text view must pull the img src out of the message and start the
        // viewer.
        adapter.getView(0, null, list).findViewById(R.id.tv_message).performClick();
        // Robolectric records startActivity calls, so the Intent can be inspected without
        // launching the activity.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The gif URL must arrive unchanged in the gifUrl extra.
        assertEquals(gif, started.getStringExtra("gifUrl"));
    }
}

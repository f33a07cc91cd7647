/*
 * Runs an agent's chat with a visitor in AgentChatActivity. Bob signs in and enters Sales, the
 * SDK's core service is started by hand, and a Visitor joins the sales queue and is invited into a
 * session room. open then finds the customer-service conversation and starts the activity. The
 * single test checks text plus an emoji, the send button's visibility, and receipts for more sends
 * than there are sender threads. It also covers a live incoming text, the upload of a picked
 * image, and downloads of the visitor's image, voice and video, each of which must open. The
 * helpers read JXMessage items from the list adapter, write and compare file bytes, and post
 * SDK-format JSON into the room.
 */
package com.quavenia.mcs.agentdemo.chat.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavenia.im.chat.JXCoreService;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.chat.manager.JXMcsManager;
import com.quavenia.mcs.agent.R;
import com.quavenia.mcs.agentdemo.JobTestBase;
import com.quavenia.mcs.agentdemo.Visitor;
import com.quavenia.mcs.agentdemo.chat.widget.JXInputMenuLayout;
import com.quavenia.mcs.agentdemo.listeners.VoicePlayListener;
import com.quavenia.mcs.agentdemo.ui.PhotoActivity;
import com.quavenia.mcs.agentdemo.ui.VideoActivity;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandIns;

/** An agent chats with a visitor in AgentChatActivity (customer service): text, emoji and media both ways. */
public class AgentChatJobTest extends JobTestBase {
    /**
     * Base of the URLs under which the visitor's files are registered before its messages name
     * them.
     */
    static final String FILES = "http://files.storage.example/acme/shop/v1/";

    @Test
    public void textAndImagesGoBothWays() throws Exception {
        final Visitor v = new Visitor("v1");
        signInAndEnter("bob@agents.test", "bob-pw2", "Sales");
        // Needs the sign-in above, because it starts only the JXCoreService intents the app has
        // already queued.
        startCoreService();
        v.joinQueue("sales");
        // The visitor's invitation listener sets room once it has joined the session room.
        waitFor("visitor in the room", 30, () -> v.room != null);
        // open picks the customer-service conversation whose key ends with this suffix.
        final AgentChatActivity chat = open("_v1");
        final ListView list = (ListView) chat.findViewById(R.id.messages_view);
        JXInputMenuLayout menu = (JXInputMenuLayout) chat.findViewById(R.id.inputlayout);

        // Empty input keeps send hidden; typed text and an emoji reach the visitor, and the receipt ends the sending.
        assertNotEquals(View.VISIBLE, menu.sendMsgView.getVisibility());
        type(chat, R.id.textinput, "Hello ");
        ((ViewGroup) menu.expressionPager.getAdapter().instantiateItem(menu.expressionPager, 0))
                .<android.widget.GridView>findViewById(R.id.gridview).performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, menu.sendMsgView.getVisibility());
        click(chat, R.id.textSendButton);
        waitFor("visitor hears the agent", 30, () -> v.heard("Hello [e1]"));
        assertNotEquals(View.VISIBLE, menu.sendMsgView.getVisibility());
        // The row's sending spinner hides once the send has finished.
        waitFor("sent", 20, () -> row(list, R.id.tv_message, "Hello [e1]", 1).findViewById(R.id.pb_sending).getVisibility() != View.VISIBLE);
        // Six more texts (more than the SDK's five sender threads) all arrive, and each ends SENDED.
        for (int i = 2; i <= 7; i++) {
            type(chat, R.id.textinput, "text " + i);
            click(chat, R.id.textSendButton);
        }
        waitFor("visitor hears all seven", 30, () -> v.heard("text 7"));
        // sentStatuses collects only outgoing text rows, so the list must equal exactly seven
        // SENDED.
        waitFor("each sent row SENDED", 20, () -> sentStatuses(list).equals(Collections.nCopies(7, JXMessage.Status.SENDED)));

        // The visitor's text appears live.
        v.say("I need a refund");
        // row polls the adapter for up to 30 seconds until the text appears.
        row(list, R.id.tv_message, "I need a refund", 30);

        // An image picked from the gallery is uploaded; the visitor gets a URL serving its bytes.
        final byte[] png = png();
        File img = write(new File(chat.getCacheDir(), "pick.png"), png);
        click(chat, R.id.more_option);
        // The first function-panel item starts a pick activity for a result; the test answers it
        // with the file's Uri, as a gallery would.
        menu.funcPanelView.performItemClick(null, 0, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        final String[] url = new String[1];
        // The assignment inside the lambda keeps the uploaded URL for the byte comparison after
        // the wait.
        waitFor("visitor gets the image", 60, () -> (url[0] = imageUrl(v)) != null);
        // The bytes served at that URL must equal the picked file's.
        assertArrayEquals(png, StandIns.file(url[0]));

        // The visitor's image, voice and video are downloaded and shown; each opens.
        byte[] voice = "#!AMR\n voice".getBytes("UTF-8"), video = "....ftypmp42 video".getBytes("UTF-8");
        // Files are registered before the messages that name them, so the SDK's downloads find
        // them. The thumbnail is the same PNG, so received can compare it against png.
        StandIns.putFile(FILES + "photo.png", png);
        StandIns.putFile(FILES + "photo_th.png", png);
        StandIns.putFile(FILES + "hi.amr", voice);
        StandIns.putFile(FILES + "clip.mp4", video);
        send(v, new JSONObject().put("type", 2).put("remoteurl", FILES + "photo.png").put("thumbremoteurl", FILES + "photo_th.png")
                .put("filename", "photo.png").put("filesize", png.length));
        send(v, new JSONObject().put("type", 3).put("remoteurl", FILES + "hi.amr").put("filename", "hi.amr")
                .put("filesize", voice.length).put("duration", 2000));
        send(v, new JSONObject().put("type", 4).put("remoteurl", FILES + "clip.mp4").put("thumbremoteurl", FILES + "photo_th.png")
                .put("filename", "clip.mp4").put("filesize", video.length).put("duration", 3000));
        // The shown image opens PhotoActivity, whose LocalUrl extra must point at the downloaded
        // full image.
        received(list, R.id.iv_img, JXMessage.Type.IMAGE, png).performClick();
        final PhotoActivity photo = next(chat, PhotoActivity.class, 10);
        waitFor("full image", 60, () -> Arrays.equals(png, read(photo.getIntent().getStringExtra("LocalUrl"))));

        View voiceRow = received(list, R.id.tv_voice_message, JXMessage.Type.VOICE, voice);
        // Robolectric's MediaPlayer plays a data source only once media info is registered for it,
        // so the info is keyed by the voice file's local path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((FileMessage) item(list, JXMessage.Type.VOICE)).getLocalUrl()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        voiceRow.findViewById(R.id.tv_voice_message).performClick();
        // VoicePlayListener.isPlaying is a static flag, read right after the click.
        assertTrue(VoicePlayListener.isPlaying);

        // A video row shows its thumbnail in iv_img, so received compares the thumbnail's bytes
        // with png.
        received(list, R.id.iv_img, JXMessage.Type.VIDEO, png).performClick();
        final VideoActivity player = next(chat, VideoActivity.class, 10);
        // VideoActivity gets the downloaded video's path in its path extra.
        waitFor("video", 60, () -> Arrays.equals(video, read(player.getIntent().getStringExtra("path"))));
    }

    /** The row of the visitor's message of that type, once its file (a video's thumbnail) holds those bytes: the view with that id. */
    private static View received(final ListView list, int id, final JXMessage.Type type, final byte[] bytes) throws Exception {
        // Compares the thumbnail for a video or an image and the local file otherwise, so the wait
        // ends only once the download has landed.
        waitFor("visitor's " + type, 60, () -> {
            JXMessage m = item(list, type);
            return m != null && Arrays.equals(bytes, read(m instanceof VideoMessage ? ((VideoMessage) m).getThumbnailUrl()
                    : type == JXMessage.Type.IMAGE ? ((com.quavenia.im.chat.common.message.ImageMessage) m).getThumbnailUrl()
                    : ((FileMessage) m).getLocalUrl()));
        });
        // The loop has no upper bound; the wait above ensures the item is in the adapter, so it
        // stops at that position.
        for (int i = 0; ; i++) {
            // Compared by identity, against the same JXMessage object that item returns.
            if (list.getAdapter().getItem(i) == item(list, type)) {
                return list.getAdapter().getView(i, null, list).findViewById(id);
            }
        }
    }

    /**
     * Returns the first incoming message of the given type, or null when there is none or the
     * adapter is not set yet.
     */
    private static JXMessage item(ListView list, JXMessage.Type type) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            JXMessage m = (JXMessage) list.getAdapter().getItem(i);
            if (m.getType() == type && m.getDirect() == JXMessage.Direction.RECEIVE) {
                return m;
            }
        }
        return null;
    }

    private static List<JXMessage.Status> sentStatuses(ListView list) {
        List<JXMessage.Status> l = new ArrayList<JXMessage.Status>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JXMessage m = (JXMessage) list.getAdapter().getItem(i);
            if (m.getDirect() == JXMessage.Direction.SEND && m.getType() == JXMessage.Type.TEXT) {
                l.add(m.getStatus());
            }
        }
        return l;
    }

    /** Runs the SDK's core service the app started, as Android does, with the sticky connectivity broadcast its receiver gets. */
    private static void startCoreService() {
        // Drains the queued service starts and creates only JXCoreService, starting it with flags
        // 0 and start id 1.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (JXCoreService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(JXCoreService.class, i).create().startCommand(0, 1);
            }
        }
        // Sticky, so a receiver that registers later still gets the connectivity state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Opens the visitor's conversation as the current-conversation list does. */
    static AgentChatActivity open(final String visitor) throws Exception {
        final JXConversation[] c = new JXConversation[1];
        // The loop keeps the last matching conversation, and the wait ends once one exists.
        waitFor("conversation", 30, () -> {
            for (JXConversation x : JXMcsManager.Conversation.getInstance().getAllConversations()) {
                c[0] = x.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE && x.getKey().endsWith(visitor) ? x : c[0];
            }
            return c[0] != null;
        });
        // The activity gets the conversation key and a chat type as extras, as the
        // current-conversation list supplies them.
        Intent i = new Intent().putExtra("username", c[0].getKey()).putExtra("chatType", 1);
        return Robolectric.buildActivity(AgentChatActivity.class, i).setup().get();
    }

    /** The visitor sends a message with this body to the session room, in the SDK's JSON. */
    private static void send(Visitor v, JSONObject body) throws Exception {
        Message m = new Message(v.room.getRoom(), Message.Type.groupchat);
        // from is the visitor's full JID taken from its connection, unlike Visitor.say, which
        // sends only the part of the user name after the underscore.
        m.setBody(new JSONObject().put("from", v.connection.getUser()).put("to", v.room.getRoom()).put("body", body).toString());
        v.room.sendMessage(m);
    }

    private static String imageUrl(Visitor v) throws Exception {
        for (Message m : v.received) {
            // Bodies not starting with { are skipped, so plain-text messages in the room do not
            // make JSONObject throw.
            JSONObject b = m.getBody() != null && m.getBody().startsWith("{") ? new JSONObject(m.getBody()).optJSONObject("body") : null;
            // Returns the remote URL of the first received body whose type is the one the agent's
            // image message carries.
            if (b != null && b.getInt("type") == 2) {
                return b.getString("remoteurl");
            }
        }
        return null;
    }

    static byte[] png() {
        // A solid 8 by 8 bitmap compressed to PNG gives real image bytes that the app can decode
        // and the test can compare.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    /**
     * Writes the bytes to the given file and returns that file, so the call can feed Uri.fromFile
     * directly.
     */
    static File write(File f, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
        return f;
    }

    /**
     * Returns null while the path is null or no regular file exists there yet, so the waits keep
     * polling until a download lands.
     */
    static byte[] read(String path) throws Exception {
        return path != null && new File(path).isFile() ? Files.readAllBytes(new File(path).toPath()) : null;
    }
}

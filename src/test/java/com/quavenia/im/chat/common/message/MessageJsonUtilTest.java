/*
 * Checks that MessageJsonUtil turns each message type into wire JSON and back without losing
 * fields. roundTrip sets the sender, the receiver and the single-chat type, serializes with the
 * given isBurned flag, then parses the result. It asserts that class, type and endpoints match and
 * that the parsed copy is marked RECEIVE, and each test then compares its own type-specific
 * fields. file and assertFile share one set of file values, so a media test can fill and check
 * them in one call. assertFile's local flag says whether the device path should survive: the image
 * test shows it does when isBurned is false and does not when it is true.
 */
package com.quavenia.im.chat.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Wire JSON round trip of the message types the chat jobs send and receive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageJsonUtilTest {

    /**
     * Changes the given message before serializing it, so a second round trip of the same object
     * sends the same endpoints again. The unchecked cast relies on getMessageFromJson returning
     * the same class, which the first assertion checks.
     */
    private static <T extends JXMessage> T roundTrip(T message, boolean isBurned) {
        message.setFrom("ent#app_visitor1");
        message.setTo("agent1");
        message.setChatType(JXMessage.ChatType.SINGLE_CHAT);
        String json = MessageJsonUtil.getJson(message, isBurned);
        @SuppressWarnings("unchecked")
        T back = (T) MessageJsonUtil.getMessageFromJson(JXMessage.ChatType.SINGLE_CHAT, json);
        assertEquals(message.getClass(), back.getClass());
        assertEquals(message.getType(), back.getType());
        assertEquals("ent#app_visitor1", back.getFrom());
        assertEquals("agent1", back.getTo());
        // A message rebuilt from JSON is expected to read as an incoming one.
        assertEquals(JXMessage.Direction.RECEIVE, back.getDirect());
        return back;
    }

    /**
     * Fills the fields that every FileMessage subclass carries with the fixed values assertFile
     * expects, and returns the same instance so the call can wrap a constructor.
     */
    private static <T extends FileMessage> T file(T message) {
        message.setRemoteUrl("http://files.storage.example/vendor/mcs/f/1.bin");
        message.setLocalUrl("/sdcard/1.bin");
        message.setFilename("1.bin");
        message.setFilesize(2048);
        return message;
    }

    /**
     * local is true when serialization kept the device path. It is false when the JSON was written
     * with isBurned set, and then the local URL must come back null.
     */
    private static void assertFile(FileMessage back, boolean local) {
        assertEquals("http://files.storage.example/vendor/mcs/f/1.bin", back.getRemoteUrl());
        assertEquals(local ? "/sdcard/1.bin" : null, back.getLocalUrl());
        assertEquals("1.bin", back.getFilename());
        assertEquals(2048, back.getFilesize());
    }

    @Test
    public void textWithAttributesAndReceipts() {
        TextMessage text = new TextMessage();
        // Quotes, a newline, an emoji tag and HTML all in one content string, so escaping inside
        // the JSON body is exercised.
        text.setContent("hi \"you\"\n[smile]<img src=\"a.gif\">");
        text.setDeliveryRequired(1);
        text.setBarCycle(-1);
        // The test expects the ROBOT and APP_NAME attributes to make the parsed message report
        // isFromMcsAgent. The plain "count" attribute checks that a custom integer attribute
        // survives.
        text.setAttributes(JXMessageAttribute.ROBOT.value(), true);
        text.setAttributes(JXMessageAttribute.APP_NAME.value(), "mcs");
        text.setAttributes("count", 3);
        TextMessage back = roundTrip(text, false);
        assertEquals(text.getContent(), back.getContent());
        assertEquals(1, back.getDeliveryRequired());
        assertEquals(-1, back.getBarCycle());
        assertEquals(3, back.getIntAttribute("count", 0));
        assertTrue(back.isFromMcsAgent());
        // getText reads the text content straight from a JSON string, without building a message.
        assertEquals(text.getContent(), MessageJsonUtil.getText(MessageJsonUtil.getJson(text, false)));
    }

    @Test
    public void imageKeepsUrlsAndDropsLocalPathsWhenSent() {
        ImageMessage image = file(new ImageMessage());
        image.setRemoteThumbnailUrl("http://files.storage.example/vendor/mcs/f/t.bin");
        image.setThumbnailUrl("/sdcard/t.bin");
        ImageMessage back = roundTrip(image, false);
        assertFile(back, true);
        assertEquals("/sdcard/t.bin", back.getThumbnailUrl());
        // Serializing the same object again with isBurned true drops both local paths, while the
        // remote URLs, including the thumbnail's, still come through.
        back = roundTrip(image, true);
        assertFile(back, false);
        assertEquals("http://files.storage.example/vendor/mcs/f/t.bin", back.getRemoteThumbnailUrl());
        assertNull(back.getThumbnailUrl());
    }

    @Test
    public void voiceVideoAndFile() {
        VoiceMessage voice = file(new VoiceMessage());
        voice.setDuration(7);
        VoiceMessage voiceBack = roundTrip(voice, true);
        assertFile(voiceBack, false);
        assertEquals(7, voiceBack.getDuration());

        VideoMessage video = file(new VideoMessage());
        video.setDuration(12);
        video.setRemoteThumbnailUrl("http://files.storage.example/vendor/mcs/f/v.jpg");
        VideoMessage videoBack = roundTrip(video, false);
        assertFile(videoBack, true);
        assertEquals(12, videoBack.getDuration());
        assertEquals("http://files.storage.example/vendor/mcs/f/v.jpg", videoBack.getRemoteThumbnailUrl());

        // A plain FileMessage is checked on the shared file fields alone.
        assertFile(roundTrip(file(new FileMessage()), false), true);
    }

    @Test
    public void richTextFromRestIsCustomerService() {
        RichTextMessage rich = file(new RichTextMessage());
        rich.setTitle("Title");
        rich.setContent("Body");
        rich.setUrl("http://example.invalid/a");
        rich.setRemoteThumbnailUrl("http://files.storage.example/vendor/mcs/f/r.jpg");
        RichTextMessage back = roundTrip(rich, false);
        assertFile(back, true);
        assertEquals("Title", back.getTitle());
        assertEquals("Body", back.getContent());
        assertEquals("http://example.invalid/a", back.getUrl());
        // For rich text, the parsed remote image URL is expected to equal the file's remote URL.
        assertEquals(back.getRemoteUrl(), back.getRemoteImageUrl());

        // getMessageFromRest takes the message id as a separate argument and yields a
        // customer-service message, unlike getMessageFromJson, which was given SINGLE_CHAT.
        JXMessage rest = MessageJsonUtil.getMessageFromRest("m9", MessageJsonUtil.getJson(rich, true));
        assertEquals("m9", rest.getMessageId());
        assertEquals(JXMessage.ChatType.CUSTOMER_SERVICE, rest.getChatType());
        assertTrue(rest instanceof RichTextMessage);
    }
}

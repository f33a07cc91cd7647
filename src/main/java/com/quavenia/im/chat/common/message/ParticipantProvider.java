/*
 * Parses a participant element by taking its whole text content as the username of a new
 * JXConferencePtcptExtension.
 */
package com.quavenia.im.chat.common.message;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * <pre>
 * {@code
 * <ptcpt>user@conference.example</ptcpt>
 * }
 * </pre>
 * 
 */
public final class ParticipantProvider extends ExtensionElementProvider {

    private final String tag = "ptcpt";

    /**
     * nextText reads the text and leaves the parser on the element's end tag. If reading fails,
     * the error is logged and an extension with no username is returned instead of an exception.
     */
    private static JXConferencePtcptExtension parseParticipant(final XmlPullParser parser)
            throws XmlPullParserException, IOException, SmackException {
        JXConferencePtcptExtension participant = new JXConferencePtcptExtension();
        try {
            String from = parser.nextText();
            participant.setUsername(from);
        } catch (Exception e) {
            JXLog.e(Module.conference, "ptcpt", "parse", e.getMessage(), e);
        }
        return participant;
    }

    @Override
    public final Element parse(final XmlPullParser parser, final int initialDepth) throws XmlPullParserException,
            IOException, SmackException {
        // No depth loop is needed here, because nextText already stops at the element's own end
        // tag.
        return parseParticipant(parser);
    }

}

/*
 * Parses a conference termination element into a JXConferenceTerminationExtension, reading the
 * text of its id and reason children and ignoring any other child. Parsing stops at the end tag
 * back at the starting depth, and a child that never appears leaves its field unset.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider for {@link JXConferenceTerminationExtension}
 */
public final class ConferenceTerminationProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        boolean done = false;
        JXConferenceTerminationExtension conferenceTerminationExtension = new JXConferenceTerminationExtension();

        while (!done) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    // A repeated id or reason child overwrites the value read before it.
                    switch (parser.getName()) {
                        case "id": {
                            conferenceTerminationExtension.setConferenceId(parser.nextText());
                            break;
                        }
                        case "reason": {
                            conferenceTerminationExtension.setReason(parser.nextText());
                            break;
                        }
                        default: {
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // End tags of nested unknown children are deeper than initialDepth, so they do
                    // not end the loop.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                    break;
            }
        }

        return conferenceTerminationExtension;
    }
}

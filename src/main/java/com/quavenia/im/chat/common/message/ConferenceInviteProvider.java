/*
 * Parses a conference invitation element into a JXConferenceExtension by walking its child
 * elements with a pull parser until the end tag at the starting depth. Repeated m and p children
 * are gathered into two lists. The id, caller and type children each set a single field, so a
 * later occurrence overwrites an earlier one. The lists are attached only when the closing tag is
 * reached, so the result always carries both lists, empty when no such child appeared.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider for {@link JXConferenceExtension}
 */
public final class ConferenceInviteProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        boolean done = false;
        JXConferenceExtension conferenceExtension = new JXConferenceExtension();

        List<String> membersList = new ArrayList<>();
        List<String> participantsList = new ArrayList<>();
        while (!done) {
            // nextText reads a child's text and moves to that child's end tag, so the END_TAG case
            // below sees only the element's own end and the ends of children that fall to the
            // default branch.
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        case "m": {
                            String member = parser.nextText();
                            membersList.add(member);
                            break;
                        }
                        case "p": {
                            String participants = parser.nextText();
                            participantsList.add(participants);
                            break;
                        }
                        case "id": {
                            conferenceExtension.setConferenceId(parser.nextText());
                            break;
                        }
                        case "caller": {
                            conferenceExtension.setCaller(parser.nextText());
                            break;
                        }
                        case "type": {
                            conferenceExtension.setCallType(parser.nextText());
                            break;
                        }
                        default: {
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    // End tags of skipped unknown children sit deeper than initialDepth, so only
                    // the element's own closing tag stops the loop; for example, in
                    // <participants><x/></participants> the </x> tag is passed over.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                        conferenceExtension.setMembers(membersList);
                        conferenceExtension.setParticipants(participantsList);
                    }
                    break;
            }
        }

        return conferenceExtension;
    }
}

/*
 * Turns a ts element in the leave namespace into a LeaveExtension by reading member from the start
 * tag. It then moves the parser past the element.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LeaveExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser xmlPullParser, int i) throws XmlPullParserException, IOException, SmackException {
        LeaveExtension extension = new LeaveExtension();
        // Read while the parser still sits on the start tag, because next() moves past its
        // attributes. A missing attribute leaves member null.
        extension.setMember(xmlPullParser.getAttributeValue("", "member"));
        while (true) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    // Only the END_TAG at depth i is the element's own closing tag; deeper end
                    // tags are skipped.
                    if (xmlPullParser.getDepth() == i) {
                        return extension;
                    }
                default:
                    break;
            }
        }
    }
}

/*
 * Parses the unsubscribed element into a new, empty UnsubscribedExtension by skipping every event
 * up to the element's own closing tag at depth i.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UnsubscribedExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser xmlPullParser, int i) throws XmlPullParserException, IOException, SmackException {
        UnsubscribedExtension extension = new UnsubscribedExtension();
        // Nothing is read from the element. The loop only moves the parser past it, so parsing of
        // the enclosing stanza resumes after this element.
        while (true) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    // Only the END_TAG at depth i returns; deeper end tags are passed over.
                    if (xmlPullParser.getDepth() == i) {
                        return extension;
                    }
                default:
                    break;
            }
        }
    }
}

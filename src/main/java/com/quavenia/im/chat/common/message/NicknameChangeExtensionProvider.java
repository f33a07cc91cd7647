/*
 * Builds a NicknameChangeExtension from the member, oldNickname and newNickname attributes of the
 * start tag. It then consumes parser events until the element closes.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class NicknameChangeExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser xmlPullParser, int i) throws XmlPullParserException, IOException, SmackException {
        NicknameChangeExtension extension = new NicknameChangeExtension();
        // All three attributes are read before next(), while the parser is on the start tag; any
        // missing one stays null.
        extension.setMember(xmlPullParser.getAttributeValue("", "member"));
        extension.setOldNickname(xmlPullParser.getAttributeValue("", "oldNickname"));
        extension.setNewNickname(xmlPullParser.getAttributeValue("", "newNickname"));
        while (true) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    // Depth i marks the extension's own closing tag; end tags at other depths are
                    // ignored.
                    if (xmlPullParser.getDepth() == i) {
                        return extension;
                    }
                default:
                    break;
            }
        }
    }
}

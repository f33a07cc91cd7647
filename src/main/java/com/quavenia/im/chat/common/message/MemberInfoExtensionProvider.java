/*
 * Reads member and actor attributes from the start tag into a MemberKickExtension. It then skips
 * every event up to the element's closing tag at depth i.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 收到成员信息时
 */
public final class MemberInfoExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser xmlPullParser, int i) throws XmlPullParserException, IOException, SmackException {
        MemberKickExtension extension = new MemberKickExtension();
        extension.setMember(xmlPullParser.getAttributeValue("", "member"));
        // Both attributes are read before next() leaves the start tag. A missing attribute leaves
        // that field null.
        extension.setActor(xmlPullParser.getAttributeValue("", "actor"));
        while (true) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    // Returns at the END_TAG whose depth equals i, so any nested content is
                    // consumed without being read.
                    if (xmlPullParser.getDepth() == i) {
                        return extension;
                    }
                default:
                    break;
            }
        }
    }
}

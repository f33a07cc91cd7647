/*
 * Builds a MemberDestroyExtension from the member attribute of the current start tag. It then
 * advances the parser until the end tag at the starting depth, so the element's content is
 * consumed.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider for {@link MemberDestroyExtension}
 * 
 * @see MemberDestroyExtension
 */
public final class MemberDestroyProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth)
            throws XmlPullParserException, IOException, SmackException {
        MemberDestroyExtension be = new MemberDestroyExtension();
        // The attribute must be read before parser.next(), while the parser still sits on the
        // start tag; a missing attribute gives null.
        String member = parser.getAttributeValue("", "member");
        be.setMember(member);

        while (true) {
            switch (parser.next()) {

            case XmlPullParser.END_TAG:
                // Nested end tags are deeper than initialDepth, so only the element's own end tag
                // returns the result.
                if (parser.getDepth() == initialDepth) {
                    return be;
                }
            }
        }
    }
}

/*
 * Builds a MemberInviteExtension from the member attribute of the current start tag. It skips
 * everything inside the element and returns at the end tag whose depth equals the starting depth.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider for {@link MemberInviteExtension}
 * 
 * @see MemberInviteExtension
 */
public final class MemberInviteProvider extends ExtensionElementProvider {

	public final Element parse(XmlPullParser parser, int initialDepth)
			throws XmlPullParserException, IOException, SmackException {
		MemberInviteExtension be = new MemberInviteExtension();
		// This read happens before the parser moves off the start tag; a missing attribute leaves
		// member null.
		String member = parser.getAttributeValue("", "member");
		be.setMember(member);

		while (true) {
			switch (parser.next()) {

			case XmlPullParser.END_TAG:
				if (parser.getDepth() == initialDepth) {
					return be;
				}
			}
		}
	}
}

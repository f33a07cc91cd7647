/*
 * Stand-in for an addition to Smack's workgroup packets (not in Smack 4.1.9): the offer a session
 * invitation answers, naming the visitor: <offer xmlns="http://jabber.org/protocol/workgroup" jid=".."/>.
 */
package org.jivesoftware.smackx.workgroup.packet;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfferExtension implements ExtensionElement {
    public static final String ELEMENT_NAME = "offer";
    public static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

    private final String userJID;

    public OfferExtension(String userJID) {
        this.userJID = userJID;
    }

    /**
     * The visitor's JID.
     */
    public String getUserJID() {
        return userJID;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public XmlStringBuilder toXML() {
        return new XmlStringBuilder(this).attribute("jid", userJID).closeEmptyElement();
    }

    public static class OfferExtensionProvider extends ExtensionElementProvider<OfferExtension> {

        @Override
        public OfferExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            OfferExtension offer = new OfferExtension(parser.getAttributeValue("", "jid"));
            ParserUtils.forwardToEndTagOfDepth(parser, initialDepth);
            return offer;
        }
    }
}

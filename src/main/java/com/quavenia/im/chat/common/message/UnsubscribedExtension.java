/*
 * Represents an empty ts element in urn:xmpp:xUnSubscribed with no attributes or children. It
 * holds no data, so only its presence on a stanza can be tested.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 无权订阅
 */
public final class UnsubscribedExtension implements ExtensionElement {

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xUnSubscribed";
    }

    @Override
    public final CharSequence toXML() {
        // Writes the opening tag with its namespace, then the matching closing tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.closeElement(this.getElementName());
        return xml;
    }
}

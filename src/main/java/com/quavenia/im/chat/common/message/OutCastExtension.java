/*
 * Represents an outcast notice as an empty ts element in urn:xmpp:xOutCast with a member
 * attribute. OutCastExtensionProvider reads that attribute back.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 放逐
 */
public final class OutCastExtension implements ExtensionElement {

    private String member;

    public final String getMember() {
        return this.member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xOutCast";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute omits member when it is null, so the element is then written with its
        // namespace only.
        xml.optAttribute("member", this.member);
        xml.rightAngleBracket();
        xml.closeElement(this.getElementName());
        return xml;
    }

}

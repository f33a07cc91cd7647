/*
 * Represents an empty ts element in urn:xmpp:xLeave whose member attribute names the leaving
 * member. toXML writes it, and LeaveExtensionProvider reads the attribute back.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 主动退出
 */
public final class LeaveExtension implements ExtensionElement {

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
        return "urn:xmpp:xLeave";
    }

    @Override
    public final CharSequence toXML() {
       XmlStringBuilder xml = new XmlStringBuilder(this);
       // optAttribute skips a null member, which yields a bare ts element with only its namespace.
       xml.optAttribute("member", this.member);
       xml.rightAngleBracket();
       xml.closeElement(this.getElementName());
       return xml;
    }
}

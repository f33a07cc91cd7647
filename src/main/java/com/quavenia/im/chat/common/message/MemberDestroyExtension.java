package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * users have left the chat group
 * 
 * <p>
 * 
 * Contains information for notice users have left the chat group.
 * <p>
 * The member message attribute for the username the former member of the chat
 * group
 * 
 * <blockquote>
 * 
 * <pre>
 * {@code
 * <ts xmlns='urn:xmpp:xDestory' member='...'></ts>
 * }
 * </pre>
 * 
 * </blockquote>
 * 
 * @see ExtensionElement
 * @see ExtensionElementProvider
 */
public final class MemberDestroyExtension implements ExtensionElement {

    private String member;

    public final void setMember(String member) {
        this.member = member;
    }

    /**
     * @return the element name of the extension(ts)
     */
    public final String getElementName() {
        // The name 'ts' is shared with the invite and kick extensions, and only the namespace
        // tells them apart.
        return "ts";
    }

    /**
     * @return the namespace of the extension(urn:xmpp:xDestory)
     */
    public final String getNamespace() {
        return "urn:xmpp:xDestory";
    }

    @Override
    public final CharSequence toXML() {
        // optAttribute leaves 'member' out when it is null, giving an element with no attributes
        // beyond the namespace.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("member", member);
        xml.rightAngleBracket();
        xml.closeElement(getElementName());

        return xml;
    }

}

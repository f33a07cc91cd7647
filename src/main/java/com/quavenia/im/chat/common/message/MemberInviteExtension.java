package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * users have entered chat groups
 * 
 * <p>
 * 
 * Contains information for notice users have entered chat group.
 * <p>
 * The member message attribute for the username the new member of the chat
 * group
 * 
 * <blockquote>
 * 
 * <pre>
 * {@code
 * <ts xmlns='urn:xmpp:xInvite' member='...'></ts>
 * }
 * </pre>
 * 
 * </blockquote>
 * 
 * @see ExtensionElement
 * @see ExtensionElementProvider
 */
public final class MemberInviteExtension implements ExtensionElement {

	private String member;
	
	public final String getMember() {
		return member;
	}

	public final void setMember(String member) {
		this.member = member;
	}

	/**
	 * @return the element name of the extension(ts)
	 */
	public final String getElementName() {
		// 'ts' is shared with other extensions here, so the namespace alone distinguishes this
		// one.
		return "ts";
	}

	/**
	 * @return the namespace of the extension(urn:xmpp:xInvite)
	 */
	public final String getNamespace() {
		return "urn:xmpp:xInvite";
	}

	public final CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// 'member' is written only when not null. The element is always empty, e.g. <ts
		// xmlns='urn:xmpp:xInvite' member='bob'></ts>.
		xml.optAttribute("member", member);
		xml.rightAngleBracket();

		xml.closeElement(getElementName());
		return xml;
	}
}

package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * users have left chat groups
 * 
 * <p>
 * 
 * Contains information for notice users have be kicked from chat group.
 * <p>
 * The member message attribute for the username of departing group members.
 * <p>
 * The actor message attribute for the group members leaving administrators.
 * 
 * <blockquote>
 * 
 * <pre>
 * {@code
 * <ts xmlns='urn:xmpp:xKick' member='...' actor='...'></ts>
 * }
 * </pre>
 * 
 * </blockquote>
 * 
 * @see ExtensionElement
 * @see ExtensionElementProvider
 */
public final class MemberKickExtension implements ExtensionElement {

	private String member;
	private String actor;
	
	public final String getMember() {
		return member;
	}

	public final void setMember(String member) {
		this.member = member;
	}
	
	public final String getActor() {
		return actor;
	}

	public final void setActor(String actor) {
		this.actor = actor;
	}

	/**
	 * @return the element name of the extension(ts)
	 */
	public final String getElementName() {
		// 'ts' is shared with the invite and destroy extensions, and only the namespace
		// distinguishes them.
		return "ts";
	}

	/**
	 * @return the namespace of the extension(urn:xmpp:xKick)
	 */
	public final String getNamespace() {
		return "urn:xmpp:xKick";
	}

	public final CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// Each attribute is written only when not null, so a kick without an actor yields just the
		// member attribute.
		xml.optAttribute("member", member);
		xml.optAttribute("actor", actor);
		xml.rightAngleBracket();

		xml.closeElement(getElementName());
		return xml;
	}

}

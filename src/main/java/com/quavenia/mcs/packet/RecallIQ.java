/*
 * Builds and parses the workgroup recall IQ. The constructor fixes the visitor JID and setters
 * fill the action and channel fields. getIQChildElementBuilder writes all four as attributes of an
 * empty recall element, and Provider reads the same attributes back from an incoming stanza.
 */
package com.quavenia.mcs.packet;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 客服召回历史访客的请求：&lt;recall xmlns="http://jabber.org/protocol/workgroup" jid="访客JID"
 * action="confirm" channelNo="" channelName=""/&gt;，发往工作组。
 */
public class RecallIQ extends IQ {

	public static final String ELEMENT_NAME = "recall";
	public static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

	private final String visitorJid;
	private String action;
	private String channelNo;
	private String channelName;

	public RecallIQ(String visitorJid) {
		super(ELEMENT_NAME, NAMESPACE);
		this.visitorJid = visitorJid;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// optAttribute writes an attribute only when its value is non-null, so unset fields are
		// left out.
		xml.optAttribute("jid", visitorJid);
		xml.optAttribute("action", action);
		xml.optAttribute("channelNo", channelNo);
		xml.optAttribute("channelName", channelName);
		// No child elements: the element closes itself.
		xml.setEmptyElement();
		return xml;
	}

	public static class Provider extends IQProvider<RecallIQ> {
		@Override
		public RecallIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			// Attributes are read while the parser still sits on the recall start tag; an absent
			// attribute comes back null.
			RecallIQ recall = new RecallIQ(parser.getAttributeValue("", "jid"));
			recall.setAction(parser.getAttributeValue("", "action"));
			recall.setChannelNo(parser.getAttributeValue("", "channelNo"));
			recall.setChannelName(parser.getAttributeValue("", "channelName"));
			// skip to the end of the recall element
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
			}
			// Returns only after the loop has consumed the closing tag at the starting depth.
			return recall;
		}
	}
}

/*
 * Carries a stamp string as the only attribute of an empty ts element in urn:xmpp:timestamp. toXML
 * builds the markup by hand. The nested TimestampProvider reads the attribute back into a new
 * instance.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 时间戳扩展，stamp属性保存时间
 */
public final class TimestampExtension implements ExtensionElement {

	private String stamp;
	
	public TimestampExtension(String stamp){
		this.stamp=stamp;
	}
	
	@Override
	public final String getElementName() {
		return "ts";
	}

	@Override
	public final String getNamespace() {
		return "urn:xmpp:timestamp";
	}

	@Override
	public final CharSequence toXML() {
		// The stamp is appended as it is, without escaping. A null stamp is written as the text
		// null, since StringBuffer.append does that.
		StringBuffer buf = new StringBuffer();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        buf.append(" stamp=\"");
        buf.append(this.stamp);
        buf.append("\">");
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	
	
	/**
	 * Parser for the same element. It reads stamp from the start tag before advancing and returns
	 * once the closing tag at the given depth is reached.
	 */
	public static final class TimestampProvider extends ExtensionElementProvider {	
		
		@Override
		public final Element parse(XmlPullParser parser, int depth) throws XmlPullParserException, IOException, SmackException {
			String stamp=parser.getAttributeValue("", "stamp");
			while (true) {
				// Events other than END_TAG, and deeper end tags, just continue the loop; stamp is
				// fixed before the loop starts.
				switch (parser.next()) {
				case XmlPullParser.END_TAG:
					if (parser.getDepth() == depth) {
						return new TimestampExtension(stamp);
					}
					break;
				}
		   }
		}
	}
	
}

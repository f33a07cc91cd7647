/*
 * Defines an extension that holds no data. Serialising writes an empty sp element in its
 * namespace, and the nested Provider returns a new instance without reading anything from the
 * parser.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <pre>
 * {@code
 * <sp xmlns="urn:xmpp:wkg:welcome"></sp>
 * }
 * </pre>
 * 
 * @see ExtensionElement
 * @see ExtensionElementProvider
 */
public final class WelcomeExtension implements ExtensionElement {

    /**
    * Elementname: 'sp'
    * <p>
    * */
    public final String getElementName() {
        return "sp";
    }

    /**
    * Namespace: 'urn:xmpp:wkg:welcome'
    * <p>
    * */
    public final String getNamespace() {
        return "urn:xmpp:wkg:welcome";
    }

    @Override
    public final CharSequence toXML() {
        // The builder opens the element with its namespace; closing it straight after the right
        // angle bracket gives an element with no children.
        XmlStringBuilder xml = new XmlStringBuilder(this);

        xml.rightAngleBracket();
        xml.closeElement(getElementName());

        return xml;
    }

    
    public static final class Provider extends ExtensionElementProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
                IOException, SmackException {
            // Nothing is read from the parser, so every parsed element yields an identical empty
            // instance.
            final WelcomeExtension be = new WelcomeExtension();
            return be;
        }
    }

}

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
 * <robot action="..."></robot>
 * }
 * </pre>
 *
 * @see ExtensionElement
 * @see ExtensionElementProvider
 */
public final class RobotExtension implements ExtensionElement {

    /**
    * Value of the 'action' attribute
    * <p>
    * */
    private String action;

    public final String getElementName() {
        return "robot";
    }

    public final String getNamespace() {
        return "jx:mcs:robot";
    }

    public final String getAction() {
        return action;
    }

    /**
     * The builder opens the element with its namespace and the action attribute (left out when
     * null) and closes it at once, so the output has no child content.
     */
    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);

        xml.optAttribute("action", action);
        xml.rightAngleBracket();
        xml.closeElement(getElementName());

        return xml;
    }

    public static final class Provider extends ExtensionElementProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException,
                IOException, SmackException {
            // Only the 'action' attribute of the start tag is read. A missing attribute leaves
            // action null, and the parser stays on the start tag.
            RobotExtension be = new RobotExtension();
            be.action = parser.getAttributeValue("", "action");

            return be;
        }
    }

}

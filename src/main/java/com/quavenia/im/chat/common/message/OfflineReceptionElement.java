/*
 * Models the offlineReception extension of the jx:mcs:offlineReception namespace, which carries a
 * prompt text for offline reception. The nested provider builds an instance from incoming XML by
 * reading the prompt attribute of the current element. toXML writes the element with its namespace
 * and no content.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OfflineReceptionElement implements ExtensionElement {

    /*
     * <offlineReception prompt="..."/>
     * 离线接待消息EXT
     */
    /**
     * 离线接待消息提示语
     */
    private String prompt;

    
    public static final class OfflineReceptionProvider extends ExtensionElementProvider<OfflineReceptionElement> {

        @Override
        public OfflineReceptionElement parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            OfflineReceptionElement ext = new OfflineReceptionElement();
            // The empty namespace selects the unqualified prompt attribute; XmlPullParser returns
            // null when it is absent, so prompt stays null.
            ext.prompt = parser.getAttributeValue("", "prompt");
            return ext;
        }
    }


    @Override
    public String getElementName() {
        return "offlineReception";
    }

    @Override
    public String getNamespace() {
        return "jx:mcs:offlineReception";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // Ends the start tag and closes the element at once, so the output carries no attributes
        // or children.
        xml.rightAngleBracket();
        xml.closeElement(this.getElementName());
        return xml;
    }

}

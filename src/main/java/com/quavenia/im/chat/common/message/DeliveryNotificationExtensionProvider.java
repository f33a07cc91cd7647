/*
 * Parses a delivery-notification element into a DeliveryNotificationExtension by stepping through
 * parser events. It copies the text of id and status children until the element's own end tag is
 * reached.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DeliveryNotificationExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser xmlPullParser, int i) throws XmlPullParserException, IOException, SmackException {

        DeliveryNotificationExtension extension = new DeliveryNotificationExtension();


        // Loops until the END_TAG at depth i, the depth Smack passes for this element. Unknown
        // children are skipped, and a missing id or status leaves that field null.
        while (true) {

            switch (xmlPullParser.next()) {
                case XmlPullParser.START_TAG:
                    String name = xmlPullParser.getName();
                    switch (name){
                        case "id":
                            extension.setReceiptId(xmlPullParser.nextText());
                            break;
                        case "status":
                            extension.setReceiptStatus(xmlPullParser.nextText());
                            break;

                    }
                    break;
                // nextText already consumes the end tag of an id or status child. Any other deeper
                // end tag fails the depth test, so only the element's own closing tag ends the
                // loop.
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getDepth() == i) {
                        return extension;
                    }
                default:
                    break;
            }
        }
    }
}

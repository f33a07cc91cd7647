/*
 * Stand-in for Smack 4.1.9's QueueDetails (smack-legacy), replaced whole so that its provider keeps
 * every child of a queued <user> for the extended QueueUser.
 */
package org.jivesoftware.smackx.workgroup.packet;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.workgroup.QueueUser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The users waiting in a queue, sent by the workgroup in a presence.
 */
public class QueueDetails implements ExtensionElement {
    public static final String ELEMENT_NAME = "notify-queue-details";
    public static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

    private final Set<QueueUser> users = new HashSet<QueueUser>();

    public Set<QueueUser> getUsers() {
        return users;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
        for (QueueUser user : users) {
            xml.halfOpenElement("user").attribute("jid", user.getUserID()).rightAngleBracket()
                    .optIntElement("position", user.getQueuePosition())
                    .optElement("sessionID", user.getSessionID()).closeElement("user");
        }
        return xml.closeElement(this);
    }

    /**
     * Reads the leaf children of the element the parser stands on into a name-to-text map and
     * leaves the parser on its end tag.
     */
    static Map<String, String> parseChildren(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> values = new HashMap<String, String>();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                values.put(parser.getName(), parser.nextText());
            }
        }
        return values;
    }

    public static class Provider extends ExtensionElementProvider<QueueDetails> {

        @Override
        public QueueDetails parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            QueueDetails details = new QueueDetails();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > initialDepth) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "user".equals(parser.getName())) {
                    String jid = parser.getAttributeValue("", "jid");
                    details.users.add(new QueueUser(jid, parseChildren(parser)));
                }
            }
            return details;
        }
    }
}

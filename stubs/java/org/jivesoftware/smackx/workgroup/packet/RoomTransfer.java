/*
 * Stand-in for Smack 4.1.9's RoomTransfer (smack-legacy), replaced whole to add getType() and
 * getInvitee(); it writes the same <transfer> element, as well-formed XML.
 */
package org.jivesoftware.smackx.workgroup.packet;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A request to hand a session over to a user, queue or workgroup:
 * <transfer xmlns="http://jabber.org/protocol/workgroup" type="user"><session
 * xmlns="http://jivesoftware.com/protocol/workgroup" id=".."/><invitee/><inviter/><room/><reason/></transfer>.
 */
public class RoomTransfer implements ExtensionElement {
    public static final String ELEMENT_NAME = "transfer";
    public static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

    private Type type;
    private String invitee;
    private String inviter;
    private String sessionID;
    private String room;
    private String reason;

    public RoomTransfer(Type type, String invitee, String sessionID, String reason) {
        this.type = type;
        this.invitee = invitee;
        this.sessionID = sessionID;
        this.reason = reason;
    }

    private RoomTransfer() {
    }

    public Type getType() {
        return type;
    }

    public String getInvitee() {
        return invitee;
    }

    public String getInviter() {
        return inviter;
    }

    public String getRoom() {
        return room;
    }

    public String getReason() {
        return reason;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public XmlStringBuilder toXML() {
        return appendContent(new XmlStringBuilder(this)).closeElement(this);
    }

    private XmlStringBuilder appendContent(XmlStringBuilder xml) {
        xml.attribute("type", type.name()).rightAngleBracket();
        xml.halfOpenElement("session").xmlnsAttribute("http://jivesoftware.com/protocol/workgroup")
                .attribute("id", sessionID).closeEmptyElement();
        return xml.optElement("invitee", invitee).optElement("inviter", inviter).optElement("room", room)
                .optElement("reason", reason);
    }

    public static enum Type {
        user, queue, workgroup
    }

    public static class RoomTransferIQ extends IQ {
        private final RoomTransfer roomTransfer;

        public RoomTransferIQ(RoomTransfer roomTransfer) {
            super(ELEMENT_NAME, NAMESPACE);
            this.roomTransfer = roomTransfer;
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            roomTransfer.appendContent(xml);
            return xml;
        }
    }

    public static class Provider extends ExtensionElementProvider<RoomTransfer> {

        @Override
        public RoomTransfer parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            RoomTransfer transfer = new RoomTransfer();
            transfer.type = Type.valueOf(parser.getAttributeValue("", "type"));
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > initialDepth) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("session".equals(name)) {
                    transfer.sessionID = parser.getAttributeValue("", "id");
                } else if ("invitee".equals(name)) {
                    transfer.invitee = parser.nextText();
                } else if ("inviter".equals(name)) {
                    transfer.inviter = parser.nextText();
                } else if ("room".equals(name)) {
                    transfer.room = parser.nextText();
                } else if ("reason".equals(name)) {
                    transfer.reason = parser.nextText();
                }
            }
            return transfer;
        }
    }
}

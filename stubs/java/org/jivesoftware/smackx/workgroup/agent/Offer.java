/*
 * Stand-in for Smack 4.1.9's Offer (smack-legacy), replaced whole to add the visitor's details (read
 * from the offer's metadata), acceptTransferOffer() and a public AcceptPacket.
 */
package org.jivesoftware.smackx.workgroup.agent;

import java.util.List;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.workgroup.packet.OfferRequestProvider.OfferRequestPacket;

/**
 * A visitor offered to this agent by the workgroup. Metadata keys read: ip, ipLocator, sequence,
 * resource.
 */
public class Offer {
    private final XMPPConnection connection;
    private final AgentSession session;
    private final OfferRequestPacket request;
    private boolean accepted = false;

    Offer(XMPPConnection connection, AgentSession session, OfferRequestPacket request) {
        this.connection = connection;
        this.session = session;
        this.request = request;
    }

    /**
     * Sends the acceptance without waiting for the answer, as Smack does.
     */
    public void accept() throws NotConnectedException {
        connection.sendStanza(new AcceptPacket(session.getWorkgroupJID(), getSessionID()));
        accepted = true;
    }

    /**
     * Accepts an offer whose content is a transfer and waits for the workgroup's answer, so a
     * transfer that can no longer be taken fails here.
     */
    public void acceptTransferOffer() throws NoResponseException, XMPPErrorException, NotConnectedException {
        connection.createPacketCollectorAndSend(new AcceptPacket(session.getWorkgroupJID(), getSessionID())).nextResultOrThrow();
        accepted = true;
    }

    public String getUserJID() {
        return request.getUserJID();
    }

    public String getWorkgroupName() {
        return session.getWorkgroupJID();
    }

    public String getSessionID() {
        return request.getSessionID();
    }

    public OfferContent getContent() {
        return request.getContent();
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getIp() {
        return meta("ip");
    }

    public String getIpLocator() {
        return meta("ipLocator");
    }

    public String getSequence() {
        return meta("sequence");
    }

    public String getResource() {
        return meta("resource");
    }

    private String meta(String key) {
        List<String> values = request.getMetaData() == null ? null : request.getMetaData().get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * <offer-accept xmlns="http://jabber.org/protocol/workgroup" id="(session id)"/>, an IQ-set to
     * the workgroup.
     */
    public static class AcceptPacket extends IQ {
        private final String sessionID;

        public AcceptPacket(String workgroup, String sessionID) {
            super("offer-accept", "http://jabber.org/protocol/workgroup");
            this.sessionID = sessionID;
            setTo(workgroup);
            setType(IQ.Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.attribute("id", sessionID);
            xml.setEmptyElement();
            return xml;
        }
    }
}

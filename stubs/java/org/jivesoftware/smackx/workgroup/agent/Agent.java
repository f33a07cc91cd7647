/*
 * Stand-in for Smack 4.1.9's Agent (smack-legacy), replaced whole to add getMaxChats(), which asks
 * the workgroup for the agent's status.
 */
package org.jivesoftware.smackx.workgroup.agent;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.workgroup.packet.AgentInfo;
import org.jivesoftware.smackx.workgroup.packet.AgentStatus;

/**
 * The agent of an AgentSession, as the workgroup knows it.
 */
public class Agent {
    private final XMPPConnection connection;
    private final String workgroupJID;

    Agent(XMPPConnection connection, String workgroupJID) {
        this.connection = connection;
        this.workgroupJID = workgroupJID;
    }

    public String getName() throws NoResponseException, XMPPErrorException, NotConnectedException {
        AgentInfo request = new AgentInfo();
        request.setType(IQ.Type.get);
        request.setTo(workgroupJID);
        AgentInfo response = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
        return response.getName();
    }

    /**
     * Sends an IQ-get <agent-status xmlns="http://jabber.org/protocol/workgroup"/> to the workgroup;
     * the result holds an agent-status element whose max-chats is returned.
     */
    public int getMaxChats() throws SmackException, XMPPErrorException {
        IQ request = new IQ(AgentStatus.ELEMENT_NAME, AgentStatus.NAMESPACE) {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.setEmptyElement();
                return xml;
            }
        };
        request.setTo(workgroupJID);
        UnparsedIQ response = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
        try {
            return new AgentStatus.Provider().parse(PacketParserUtils.getParserFor(response.getContent().toString())).getMaxChats();
        } catch (Exception e) {
            throw new SmackException(e);
        }
    }
}

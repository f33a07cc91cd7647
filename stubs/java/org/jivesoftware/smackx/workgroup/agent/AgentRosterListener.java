/*
 * Stand-in for Smack 4.1.9's AgentRosterListener (smack-legacy), replaced whole to add the events
 * for an agent whose roster item changed and for this agent's own item.
 */
package org.jivesoftware.smackx.workgroup.agent;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;

public interface AgentRosterListener {

    void agentAdded(String jid);

    void agentRemoved(String jid);

    void presenceChanged(Presence presence);

    /**
     * An agent already in the roster was sent again, e.g. with a new name.
     */
    void agentUpdated(AgentStatusRequest.Item item);

    /**
     * This agent's own item was sent.
     */
    void agentSelfUpdated(AgentStatusRequest.Item item);
}

/*
 * Stand-in for an addition to Smack's MUC API (not in Smack 4.1.9): a listener for applications to
 * join a room.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Told of an application to a room; type is "apply" or "unapply".
 */
public interface ApplyListenter {

    void applyReceived(XMPPConnection conn, MultiUserChat room, String fromJid, String type, String reason,
            Message message);
}

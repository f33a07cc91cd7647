/*
 * Stand-in for Smack 4.1.9's QueueUser (smack-legacy), replaced whole to add the visitor's session
 * id, ip, ip locator, sequence and resource, read from the children of its <user> element.
 */
package org.jivesoftware.smackx.workgroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * A user waiting in a workgroup queue, as listed in a notify-queue-details element:
 * <user jid=".."><position/><time/><join-time/><sessionID/><ip/><ipLocator/><sequence/><resource/></user>.
 */
public class QueueUser {
    private final String userID;
    private final Map<String, String> values;

    public QueueUser(String userID, Map<String, String> values) {
        this.userID = userID;
        this.values = values;
    }

    public String getUserID() {
        return userID;
    }

    public int getQueuePosition() {
        String position = values.get("position");
        return position == null ? -1 : Integer.parseInt(position);
    }

    /**
     * The join-time ("yyyyMMdd'T'HH:mm:ss", as Smack writes it), or null when absent or unreadable.
     */
    public Date getQueueJoinTimestamp() {
        try {
            return new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss").parse(values.get("join-time"));
        } catch (Exception e) {
            return null;
        }
    }

    public String getSessionID() {
        return values.get("sessionID");
    }

    public String getIp() {
        return values.get("ip");
    }

    public String getIpLocator() {
        return values.get("ipLocator");
    }

    public String getSequence() {
        return values.get("sequence");
    }

    public String getResource() {
        return values.get("resource");
    }
}

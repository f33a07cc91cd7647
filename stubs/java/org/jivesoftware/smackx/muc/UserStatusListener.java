/*
 * Stand-in for Smack 4.1.9's UserStatusListener (smack-extensions), replaced whole: kicked and
 * banned name the room, so one listener can serve several rooms.
 */
package org.jivesoftware.smackx.muc;

/**
 * Events about this user in a room; room is the bare room JID.
 */
public interface UserStatusListener {

    void kicked(String room, String actor, String reason);

    void banned(String room, String actor, String reason);
}

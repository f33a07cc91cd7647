/*
 * Stand-in for an addition to Smack's MUC packets (not in Smack 4.1.9): the kind of a room
 * invitation, carried beside the muc#user invite as <x xmlns="jx:muc:invite"><type>..</type></x>.
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * type is "publicInvite", "publicInviteAccept" or another kind. No provider is needed: Smack
 * parses the element into a DefaultExtensionElement, which from() reads.
 */
public class MUCInvite extends DefaultExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "jx:muc:invite";

    public MUCInvite(String type) {
        super(ELEMENT, NAMESPACE);
        setValue("type", type);
    }

    public String getType() {
        return getValue("type");
    }

    /**
     * Returns the invitation kind of the stanza, or null if it carries none.
     */
    public static MUCInvite from(Stanza packet) {
        ExtensionElement ext = packet.getExtension(ELEMENT, NAMESPACE);
        if (ext instanceof DefaultExtensionElement) {
            return new MUCInvite(((DefaultExtensionElement) ext).getValue("type"));
        }
        return null;
    }
}

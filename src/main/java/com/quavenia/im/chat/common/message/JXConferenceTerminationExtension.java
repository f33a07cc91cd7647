/*
 * Serializes the end of a group-chat conference as a Smack extension element carrying the
 * conference id and an optional reason. It shares its namespace with the invite extension, so only
 * the element name, termination or participants, tells the two apart on a stanza.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * End of a conference in a group chat; parsed by ConferenceTerminationProvider.
 * <pre>
 * {@code
 * <termination xmlns="jx:groupchat:conference"><id/><reason/></termination>
 * }
 * </pre>
 */
public final class JXConferenceTerminationExtension implements ExtensionElement {

    private String conferenceId;
    private String reason;

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String getElementName() {
        return "termination";
    }

    @Override
    public String getNamespace() {
        return "jx:groupchat:conference";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Each child is written only when non-null; with both null the result is an empty
        // termination element.
        xml.optElement("id", conferenceId);
        xml.optElement("reason", reason);
        xml.closeElement(getElementName());
        return xml;
    }
}

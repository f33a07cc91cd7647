/*
 * Serializes a group-chat conference invite as an XMPP extension element for Smack. The scalar
 * fields become optional child elements, written only when non-null. Each group member becomes one
 * m element and each invited participant one p element, in list order. Smack uses the element name
 * and namespace returned here to find this extension on a stanza.
 */
package com.quavenia.im.chat.common.message;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Conference invite in a group chat; parsed by ConferenceInviteProvider.
 * <pre>
 * {@code
 * <participants xmlns="jx:groupchat:conference"><id/><caller/><type/><m/>*<p/>*</participants>
 * }
 * </pre>
 */
public final class JXConferenceExtension implements ExtensionElement {

    private String conferenceId;
    private String caller;
    private String callType;
    /**群成员*/
    private List<String> members;
    /**被邀请参与者*/
    private List<String> participants;

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public void setParticipants(List<String> participants) {
        this.participants = participants;
    }

    @Override
    public String getElementName() {
        return "participants";
    }

    @Override
    public String getNamespace() {
        return "jx:groupchat:conference";
    }

    @Override
    public CharSequence toXML() {
        // Passing this makes the builder open the element with its own name and namespace;
        // rightAngleBracket then closes the opening tag before the children.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optElement skips null values, so with only the id set the output holds just the id
        // child.
        xml.optElement("id", conferenceId);
        xml.optElement("caller", caller);
        xml.optElement("type", callType);
        // A null list writes no elements, the same as an empty one; members a and b give
        // <m>a</m><m>b</m>.
        if (members != null) {
            for (String member : members) {
                xml.element("m", member);
            }
        }
        // Participants always follow every member, so a reader can rely on the m-then-p order.
        if (participants != null) {
            for (String participant : participants) {
                xml.element("p", participant);
            }
        }
        xml.closeElement(getElementName());
        return xml;
    }
}

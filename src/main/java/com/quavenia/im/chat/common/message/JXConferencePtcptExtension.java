/*
 * Serializes one conference participant as a Smack extension element whose text content is the
 * username.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A conference participant; parsed by ParticipantProvider.
 * <pre>
 * {@code
 * <item xmlns="jx:conference:member">username</item>
 * }
 * </pre>
 */
public final class JXConferencePtcptExtension implements ExtensionElement {

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getElementName() {
        return "item";
    }

    @Override
    public String getNamespace() {
        return "jx:conference:member";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // optAppend writes nothing for a null username, leaving an empty item element.
        xml.optAppend(username);
        xml.closeElement(getElementName());
        return xml;
    }
}

/*
 * Holds a work group's name and display name with plain getters and setters. The nested Provider
 * fills both fields from attributes of the current start tag.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Either field is null when its attribute was absent from the parsed element.
 */
public final class WorkGroupExtension implements ExtensionElement {

    private String workGroupName;
    private String workGroupDisplayName;

    public final String getWorkGroupName() {
        return workGroupName;
    }

    public final void setWorkGroupName(String workGroupName) {
        this.workGroupName = workGroupName;
    }

    public final String getWorkGroupDisplayName() {
        return workGroupDisplayName;
    }

    public final void setWorkGroupDisplayName(String workGroupDisplayName) {
        this.workGroupDisplayName = workGroupDisplayName;
    }

    public final String getElementName() {
        return "ts";
    }

    public final String getNamespace() {
        return "urn:xmpp:xWorkGroupName";
    }

    @Override
    public final CharSequence toXML() {
        return null;
    }

    public static final class Provider extends ExtensionElementProvider {
        @Override
        public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
                SmackException {
            WorkGroupExtension be = new WorkGroupExtension();

            // Attributes are read with an empty namespace, so only unprefixed attributes match.
            // The parser is not advanced past the start tag.
            String workGroupName = parser.getAttributeValue("", "workGroupName");
            String workGroupDisplayName = parser.getAttributeValue("", "workGroupDisplayName");
            be.setWorkGroupName(workGroupName);
            be.setWorkGroupDisplayName(workGroupDisplayName);

            return be;
        }
    }
}

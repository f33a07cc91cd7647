/*
 * Carries a nickname change as three attributes on an empty ts element in urn:xmpp:xNickname: the
 * member, the old nickname and the new one. The getters and setters hold the values. toXML writes
 * each non-null value under the same attribute name that NicknameChangeExtensionProvider reads.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 修改昵称
 */
public final class NicknameChangeExtension implements ExtensionElement {

    private String member;
    private String oldNickname;
    private String newNickname;

    public final String getMember() {
        return member;
    }

    public final void setMember(String member) {
        this.member = member;
    }

    public final String getOldNickname() {
        return oldNickname;
    }

    public final void setOldNickname(String oldNickname) {
        this.oldNickname = oldNickname;
    }

    public final String getNewNickname() {
        return newNickname;
    }

    public final void setNewNickname(String newNickname) {
        this.newNickname = newNickname;
    }

    @Override
    public final String getElementName() {
        return "ts";
    }

    @Override
    public final String getNamespace() {
        return "urn:xmpp:xNickname";
    }

    @Override
    public final CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // These attribute names must stay identical to the ones the provider reads. A null value
        // drops its attribute from the output.
        xml.optAttribute("member", member);
        xml.optAttribute("oldNickname", oldNickname);
        xml.optAttribute("newNickname", newNickname);
        xml.rightAngleBracket();
        xml.closeElement(this.getElementName());
        return xml;
    }
}

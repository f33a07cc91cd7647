/*
 * Serializes a chatroom marker for an outgoing XMPP stanza. toXML opens the element under the name
 * and namespace returned by getElementName and getNamespace, writes one type child holding the
 * enum constant's name, and closes the element.
 */
package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Chatroom XMPP packet extension.<br>
 */
public final class ChatroomElement implements ExtensionElement {

    /**
     * 聊天室id
     */
    private String chatroomId;
    
    /**
     * @return the chatroomId
     */
    public final String getChatroomId() {
        return chatroomId;
    }

    /**
     * @param chatroomId the chatroomId to set
     */
    public final void setChatroomId(String chatroomId) {
        this.chatroomId = chatroomId;
    }

    /**
     * <pre>
     *     <chatroom xmlns="jx:message:chatroom">
     *     <type>chatroom</type>
     * </chatroom>
     * </pre>
     */
    public ChatroomElement(){
    	
    }
    
    /**
     * Class ChatroomType
     */
    public enum ChatroomType {
        chatroom
    }

    @Override
    public String getElementName() {
        return "chatroom";
    }

    @Override
    public String getNamespace() {
        return "jx:message:chatroom";
    }
    
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // XmlStringBuilder(this) has already written the start tag's name and namespace;
        // rightAngleBracket ends that start tag so that a child element can follow.
        xml.rightAngleBracket();

        // optElement writes only non-null values, and an enum constant's name is never null, so
        // this always produces the child type element with the text chatroom.
        xml.optElement("type", ChatroomType.chatroom.name());
        
        xml.closeElement(this.getElementName());
        return xml;
    }
}

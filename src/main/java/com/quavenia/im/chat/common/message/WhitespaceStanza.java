package com.quavenia.im.chat.common.message;

import org.jivesoftware.smack.packet.Stanza;

/**
 * <p>
 * Custom implementation of {@link Stanza} whose XML is a single space.
 * </p>
 * 
 * @see Stanza
 */
public final class WhitespaceStanza extends Stanza {

    /**
     * The serialized form is one space character and no XML element.
     */
    public final CharSequence toXML() {
        return " ";
    }
}

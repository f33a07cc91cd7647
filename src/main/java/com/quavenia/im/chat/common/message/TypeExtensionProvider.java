/*
 * Parses a chatroom element into a ChatroomElement, taking the text of a child named type as the
 * chatroom id. Other children are ignored, and parsing stops at the end tag back at the starting
 * depth.
 */
package com.quavenia.im.chat.common.message;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider for {@link ChatroomElement}
 */
public final class TypeExtensionProvider extends ExtensionElementProvider {

    @Override
    public final Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException,
            SmackException {
        boolean done = false;
        ChatroomElement chatroomElement = new ChatroomElement();

        while (!done) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    switch (parser.getName()) {
                        // Each type child overwrites the id, so with several of them the last one
                        // wins.
                        case "type": {
                            chatroomElement.setChatroomId(parser.nextText());
                            break;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The depth check keeps end tags of nested children from stopping the loop.
                    if (parser.getDepth() == initialDepth) {
                        done = true;
                    }
                    break;
            }
        }
        return chatroomElement;
    }
}

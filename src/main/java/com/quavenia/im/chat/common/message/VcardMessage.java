package com.quavenia.im.chat.common.message;

/**
 * 名片消息; the card itself is the file.
 */
public class VcardMessage extends FileMessage {

    /**名片上的名字*/
    private String name;

    public VcardMessage() {
        setType(Type.VCARD);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

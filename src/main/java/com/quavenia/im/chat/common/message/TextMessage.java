package com.quavenia.im.chat.common.message;

/**
 * 文本消息; also carries evaluation, call and group notification texts (the type says which).
 */
public class TextMessage extends JXMessage {

    /**消息内容*/
    private String content;

    public TextMessage() {
        setType(Type.TEXT);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return super.toString() + "{content:" + content + "}";
    }
}

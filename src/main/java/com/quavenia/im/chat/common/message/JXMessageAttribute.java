package com.quavenia.im.chat.common.message;

/**
 * Keys of the message extension attributes, carried in the "ext" object of the wire JSON.
 */
public enum JXMessageAttribute {

    /**机器人消息*/
    ROBOT("robot"),

    /**发送者昵称*/
    SENDER_NICKNAME("senderNickname"),

    /**接收者昵称*/
    RECEIVER_NICKNAME("receiverNickname"),

    /**发送方所属应用*/
    APP_NAME("appName"),

    /**技能组*/
    SKILLS_ID("skillsId"),

    /**管理员等系统身份发出的消息带有此属性*/
    TYPE("type");

    private final String value;

    JXMessageAttribute(String value) {
        this.value = value;
    }

    public final String value() {
        return value;
    }
}

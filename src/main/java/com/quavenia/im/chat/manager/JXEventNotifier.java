/*
 * Pairs one event type with its data as a single immutable value. JXEventNotifierManager creates
 * one for each event and passes it to every listener that registered for that type. The
 * constructor is package-private, so only code in this package can create one.
 */
package com.quavenia.im.chat.manager;

/**
 * 消息事件通知：事件类型与事件数据(JXMessage)
 */
public final class JXEventNotifier {

    /**
     * 事件类型
     */
    public enum Event {
        /** 新消息 */
        MESSAGE_NEW,
        /** 离线消息 */
        MESSAGE_OFFLINE,
        /** 已送达回执 */
        MESSAGE_DELIVERED,
        /** 已读回执 */
        MESSAGE_DISPLAYED
    }

    private final Event event;
    private final Object data;

    JXEventNotifier(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}

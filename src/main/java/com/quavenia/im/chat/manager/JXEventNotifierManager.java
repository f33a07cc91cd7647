/*
 * Keeps a single, eagerly created registry that maps each message event listener to the set of
 * event types it wants. Each of the four send methods wraps the message in one JXEventNotifier. It
 * passes that notifier to every listener whose set contains the type, synchronously on the
 * caller's thread. The map is a ConcurrentHashMap, so a listener can be added or removed during a
 * notification without a ConcurrentModificationException.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.log.JXLog;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the message event listeners, each with the events it registered for, and hands every
 * event to them on the thread that raised it.
 */
public final class JXEventNotifierManager {

    private static final JXEventNotifierManager instance = new JXEventNotifierManager();
    private final String logTag = "eventmng";

    private final Map<JXEventListner, Set<JXEventNotifier.Event>> listeners =
            new ConcurrentHashMap<JXEventListner, Set<JXEventNotifier.Event>>();

    private JXEventNotifierManager() {
    }

    public static JXEventNotifierManager getInstance() {
        return instance;
    }

    /**
     * Registers for every event.
     */
    public void registerEventListener(JXEventListner listener) {
        if (listener != null) {
            // Registering the same listener again replaces its earlier event set instead of adding
            // to it.
            listeners.put(listener, EnumSet.allOf(JXEventNotifier.Event.class));
        }
    }

    public void registerEventListener(JXEventListner listener, JXEventNotifier.Event[] events) {
        // A null or empty array is ignored, and the listener's earlier registration stays as it
        // was. An empty array is ignored because EnumSet.copyOf throws on an empty plain
        // collection.
        if (listener != null && events != null && events.length > 0) {
            listeners.put(listener, EnumSet.copyOf(Arrays.asList(events)));
        }
    }

    public void removeEventListener(JXEventListner listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void sendNewMessageEvent(JXMessage message) {
        notify(JXEventNotifier.Event.MESSAGE_NEW, message);
    }

    public void sendOfflineMessageEvent(JXMessage message) {
        notify(JXEventNotifier.Event.MESSAGE_OFFLINE, message);
    }

    public void sendMessageDeliveriedEvent(JXMessage message) {
        notify(JXEventNotifier.Event.MESSAGE_DELIVERED, message);
    }

    public void sendMessageDisplayedEvent(JXMessage message) {
        notify(JXEventNotifier.Event.MESSAGE_DISPLAYED, message);
    }

    /**
     * Drops every listener; the session calls this on logout.
     */
    public void onDestroy() {
        listeners.clear();
    }

    private void notify(JXEventNotifier.Event event, Object data) {
        // Creates one notifier that is shared by all listeners receiving this event.
        JXEventNotifier notifier = new JXEventNotifier(event, data);
        for (Map.Entry<JXEventListner, Set<JXEventNotifier.Event>> entry : listeners.entrySet()) {
            if (entry.getValue().contains(event)) {
                // A failing listener is logged and does not keep the others from the event.
                try {
                    entry.getKey().onEvent(notifier);
                } catch (Exception e) {
                    JXLog.e(JXLog.Module.message, logTag, "notify", e.getMessage(), e);
                }
            }
        }
    }
}

package com.quavenia.mcs.agentdemo;

import android.app.Activity;

import com.quavenia.mcs.agentdemo.chat.view.AgentChatActivity;

import java.util.Stack;

/**
 * Keeps the app's live activities in start order and counts the ones in the foreground.
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<Activity>();
    private int forgroundCount = 0;

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Called from onDestroy, so it only takes the activity off the stack.
     */
    public void finishActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public synchronized void addForgroundCount() {
        forgroundCount++;
    }

    public synchronized void deleteForgroundCount() {
        forgroundCount--;
    }

    /**
     * The activity started last, if it is a chat screen; null otherwise.
     */
    public AgentChatActivity topIsChatActivity() {
        synchronized (activityStack) {
            if (activityStack.isEmpty()) {
                return null;
            }
            Activity top = activityStack.lastElement();
            return top instanceof AgentChatActivity ? (AgentChatActivity) top : null;
        }
    }
}

/*
 * Plain holder pairing a resource id with a title string.
 */
package com.quavenia.mcs.agentdemo.model;

/**
 * 底部聊天面板model
 */
public class ChatPanel {

    public int resId;

    public String title;
}

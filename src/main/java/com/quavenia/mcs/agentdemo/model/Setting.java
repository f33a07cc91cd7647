package com.quavenia.mcs.agentdemo.model;

/**
 * One row of the settings list: a label and the value shown beside it.
 */
public class Setting {
    public String key;
    public String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

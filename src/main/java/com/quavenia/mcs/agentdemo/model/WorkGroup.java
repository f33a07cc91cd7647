/*
 * Plain holder pairing an mcsId with a group name.
 */
package com.quavenia.mcs.agentdemo.model;

/**
 * 工作组的category
 */
public class WorkGroup{
    public String mcsId;
    public String groupName;
}

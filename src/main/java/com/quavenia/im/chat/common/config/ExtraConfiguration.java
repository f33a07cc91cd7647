package com.quavenia.im.chat.common.config;

/**
 * Extra settings an application may hand to JXApplication.setExtraConfiguration; none are read
 * by the SDK yet.
 */
public class ExtraConfiguration {
}

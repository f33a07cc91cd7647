/*
 * Two constants naming which feature set a build of the SDK carries.
 */
package com.quavenia.im.chat.common.factory;

/**
 * 工程类型：只有im功能(user)，或有im和mcs功能(agent)
 */
public enum ClientType {
    IM_USER, IM_AGENT
}

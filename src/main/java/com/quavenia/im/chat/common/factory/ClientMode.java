/*
 * Decides once, at class load, whether the program runs as an agent client by probing for an
 * agent-only class.
 */
package com.quavenia.im.chat.common.factory;

import com.quavenia.im.chat.common.config.AppConfig;
import com.quavenia.im.util.log.JXLog;

/**
 * 工程类型，标识当前工程是只有im功能的 还是 有im和mcs功能的。
 *
 */
public final class ClientMode {

    /**
     * im工程类型，默认为user，如果工程依赖了mcs库，表示为agent。
     */
    private static ClientType clientType = ClientType.IM_USER;

    static {
        try {
            // Class.forName throws instead of returning null when the class is missing, so the
            // catch leaves the IM_USER default and clientTag unchanged.
            if (Class.forName("com.quavenia.mcs.config.JXAgentUri") != null) {
                clientType = ClientType.IM_AGENT;

                AppConfig.clientTag = "JX-MCS-A";
            }
        } catch (Exception e) {
            JXLog.e(JXLog.Module.config, "clienttype", "init", "com.quavenia.mcs.config.JXAgentUri not exist");
        }
    }

    /**
     * 判断工程类型是否为im_agent
     *
     * @return
     */
    public static boolean isAgent() {
        return ClientType.IM_AGENT == clientType;
    }

}

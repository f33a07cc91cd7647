/*
 * Supplies two REST paths: a fixed workgroup token path, and a per-user token path built from the
 * configured app key and the current XMPP username.
 */
package com.quavenia.mcs.config;

import com.quavenia.im.chat.common.config.ConfigSource;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;

public class JXAgentUri extends ConfigSource {
    @Override
    public final String getTokenPath() {
        return "/rest/workgroup/token";
    }

    @Override
    public final String getClientId() {
        String str = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
        String urlOfAppKey = JXConfigManager.getInstance().getUrlOfAppKey();
        StringBuilder sb = new StringBuilder();
        // For app key "k1" and user "u1" this yields "/rest/k1/userconfig/u1/stsToken".
        sb.append("/rest/").append(urlOfAppKey).append("/userconfig/").append(str).append("/stsToken");
        return sb.toString();
    }
}

/*
 * Interface for the conference layer. It is bound to an XMPP connection, given ICE servers, told
 * of incoming, missed and ended conferences by conference id, and released through onDestroy.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.chat.common.config.Server;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

public interface JXCall {
    void onMissed(String conferenceId);

    void onTermination(String conferenceId, String description, String user, String extradata);

    void onConferenceIncoming(String conferenceId, String agentId, String agentName, String ownerId, List<String> user);

    void addIceServer(String password, String username, String uri, List<Server.Host> iceHosts);

    void init(XMPPConnection connection);

    void onDestroy();

    boolean isConferenceEnded(String conferenceId);
}

/*
 * Stand-in for Smack 4.1.9's WorkgroupInvitation (smack-legacy), replaced whole to add the
 * invitation kind, the visitor's details (read from the invitation's metadata) and the offer
 * extension the message carries.
 */
package org.jivesoftware.smackx.workgroup;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.workgroup.packet.OfferExtension;

/**
 * An invitation from a workgroup to join a session room. Metadata keys: type ("transfer",
 * "recall" or other), userJID, ip, ipLocator, sequence, resource, sendSatisfySurvey.
 */
public class WorkgroupInvitation {
    private final String groupChatName;
    private final String workgroupName;
    private final Map<String, List<String>> metaData;
    private final OfferExtension offer;

    public WorkgroupInvitation(String jid, String group, String workgroup, String sessionID, String messageBody,
            String from, Map<String, List<String>> metaData) {
        this(jid, group, workgroup, sessionID, messageBody, from, metaData, null);
    }

    public WorkgroupInvitation(String jid, String group, String workgroup, String sessionID, String messageBody,
            String from, Map<String, List<String>> metaData, OfferExtension offer) {
        this.groupChatName = group;
        this.workgroupName = workgroup;
        this.metaData = metaData;
        this.offer = offer;
    }

    public String getGroupChatName() {
        return groupChatName;
    }

    public String getWorkgroupName() {
        return workgroupName;
    }

    public OfferExtension getOffer() {
        return offer;
    }

    public String getType() {
        return meta("type");
    }

    public String getUserJID() {
        return meta("userJID");
    }

    public String getIp() {
        return meta("ip");
    }

    public String getIpLocator() {
        return meta("ipLocator");
    }

    public String getSequence() {
        return meta("sequence");
    }

    public String getResource() {
        return meta("resource");
    }

    public boolean isSendSatisfySurvey() {
        return Boolean.parseBoolean(meta("sendSatisfySurvey"));
    }

    private String meta(String key) {
        List<String> values = metaData == null ? null : metaData.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}

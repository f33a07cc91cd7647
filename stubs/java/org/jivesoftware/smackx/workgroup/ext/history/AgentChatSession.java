/*
 * Stand-in for Smack 4.1.9's AgentChatSession (smack-legacy), replaced whole to add the visitor's
 * ip, ip locator, sequence, resource and whether the session was evaluated.
 */
package org.jivesoftware.smackx.workgroup.ext.history;

import java.util.Date;

/**
 * One chat session of an agent.
 */
public class AgentChatSession {
    public Date startDate;
    public long duration;
    public String visitorsName;
    public String visitorsEmail;
    public String sessionID;
    public String question;
    public String ip;
    public String ipLocator;
    public String sequence;
    public String resource;
    public boolean evaluate;

    public AgentChatSession(Date date, long duration, String visitorsName, String visitorsEmail, String sessionID, String question) {
        this.startDate = date;
        this.duration = duration;
        this.visitorsName = visitorsName;
        this.visitorsEmail = visitorsEmail;
        this.sessionID = sessionID;
        this.question = question;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getIp() {
        return ip;
    }

    public String getIpLocator() {
        return ipLocator;
    }

    public String getSequence() {
        return sequence;
    }

    public String getResource() {
        return resource;
    }

    public boolean isEvaluate() {
        return evaluate;
    }
}

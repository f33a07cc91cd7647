/*
 * Stand-in for an addition to Smack's workgroup packets (not in Smack 4.1.9): an agent's chat
 * sessions, like Smack's AgentChatHistory ("chat-sessions") with the visitor's details added.
 */
package org.jivesoftware.smackx.workgroup.packet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.workgroup.ext.history.AgentChatSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Request: <x-chat-sessions xmlns="http://jivesoftware.com/protocol/workgroup" agentJID=".."
 * maxSessions=".." startDate="(epoch ms, 0 for none)"/>. Answer: the same element holding
 * <chat-session> elements with the children date (epoch ms), duration (ms), visitorsName,
 * visitorsEmail, sessionID, question, ip, ipLocator, sequence, resource, evaluate (true/false).
 */
public class XAgentChatHistory extends IQ {
    public static final String ELEMENT_NAME = "x-chat-sessions";
    public static final String NAMESPACE = "http://jivesoftware.com/protocol/workgroup";

    private String agentJID;
    private int maxSessions;
    private long startDate;
    private final List<AgentChatSession> agentChatSessions = new ArrayList<AgentChatSession>();

    public XAgentChatHistory(String agentJID, int maxSessions, Date startDate) {
        this();
        this.agentJID = agentJID;
        this.maxSessions = maxSessions;
        this.startDate = startDate == null ? 0 : startDate.getTime();
    }

    private XAgentChatHistory() {
        super(ELEMENT_NAME, NAMESPACE);
    }

    public Collection<AgentChatSession> getAgentChatSessions() {
        return agentChatSessions;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("agentJID", agentJID).attribute("maxSessions", Integer.toString(maxSessions))
                .attribute("startDate", Long.toString(startDate));
        xml.setEmptyElement();
        return xml;
    }

    public static class InternalProvider extends IQProvider<XAgentChatHistory> {

        @Override
        public XAgentChatHistory parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            XAgentChatHistory history = new XAgentChatHistory();
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > initialDepth) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "chat-session".equals(parser.getName())) {
                    Map<String, String> v = QueueDetails.parseChildren(parser);
                    AgentChatSession session = new AgentChatSession(v.containsKey("date") ? new Date(Long.parseLong(v.get("date"))) : null,
                            v.containsKey("duration") ? Long.parseLong(v.get("duration")) : 0, v.get("visitorsName"),
                            v.get("visitorsEmail"), v.get("sessionID"), v.get("question"));
                    session.ip = v.get("ip");
                    session.ipLocator = v.get("ipLocator");
                    session.sequence = v.get("sequence");
                    session.resource = v.get("resource");
                    session.evaluate = Boolean.parseBoolean(v.get("evaluate"));
                    history.agentChatSessions.add(session);
                }
            }
            return history;
        }
    }
}

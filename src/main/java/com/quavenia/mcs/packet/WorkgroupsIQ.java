/*
 * Requests and parses the list of workgroups an agent belongs to. Outgoing, it writes only the
 * agent JID on an empty workgroups element. Incoming, Provider walks the children and turns each
 * workgroup start tag into a JXWorkgroup by splitting its JID.
 */
package com.quavenia.mcs.packet;

import com.quavenia.mcs.entity.JXWorkgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 工作组对AgentWorkgroups请求的应答，列出客服所在的企业组：
 * &lt;workgroups xmlns="http://jabber.org/protocol/workgroup" jid="客服JID"&gt;
 * &lt;workgroup jid="企业ID#应用_技能组ID@workgroup.域名" displayName="显示名"/&gt;...&lt;/workgroups&gt;
 */
public class WorkgroupsIQ extends IQ {

	public static final String ELEMENT_NAME = "workgroups";
	public static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

	private final String agentJid;
	/**
	 * Filled only by Provider; the getter returns this list itself.
	 */
	private final List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();

	public WorkgroupsIQ(String agentJid) {
		super(ELEMENT_NAME, NAMESPACE);
		this.agentJid = agentJid;
	}

	public List<JXWorkgroup> getWorkgroups() {
		return workgroups;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.optAttribute("jid", agentJid);
		xml.setEmptyElement();
		return xml;
	}

	public static class Provider extends IQProvider<WorkgroupsIQ> {
		@Override
		public WorkgroupsIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			WorkgroupsIQ result = new WorkgroupsIQ(parser.getAttributeValue("", "jid"));
			// Runs until the end tag at the starting depth, so workgroup tags nested at any depth
			// are collected.
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
				if (parser.getEventType() == XmlPullParser.START_TAG && "workgroup".equals(parser.getName())) {
					// node of the workgroup JID: enterpriseId#appName_skillsId
					String jid = parser.getAttributeValue("", "jid");
					String node = jid.substring(0, jid.indexOf("@"));
					JXWorkgroup workgroup = new JXWorkgroup();
					// The app name ends at the first underscore; with no '#' it starts at index 0.
					workgroup.setAppName(node.substring(node.indexOf("#") + 1, node.indexOf("_")));
					workgroup.setSkillsId(node.substring(node.indexOf("_") + 1));
					workgroup.setDisplayName(parser.getAttributeValue("", "displayName"));
					result.workgroups.add(workgroup);
				}
			}
			return result;
		}
	}
}

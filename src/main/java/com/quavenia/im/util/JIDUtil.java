/*
 * Builds and parses XMPP address strings of the form appKeyBase_username@domain/resource. The
 * prefix and domains come from JXConfigManager. The parsers cut text before the first @, after the
 * first underscore, between a # and the next @, or after the last slash.
 */
package com.quavenia.im.util;

import android.text.TextUtils;

import com.quavenia.im.chat.common.config.AppConfig;
import com.quavenia.im.chat.manager.JXConfigManager;

import org.jivesoftware.smack.packet.Message;

public class JIDUtil {

	public static final String UL = "_";
	public static final String AT = "@";
	public static final String SLASH = "/";
	public static final String MCS = "#mcs_";
	public static final String HASH = "#";

	public static String getJidFromUsername(String username){
		StringBuilder builder = new StringBuilder();
		// Example: app key base k, username alice and domain d give k_alice@d.
		builder.append(JXConfigManager.getInstance().getAppKeyBase()).append(UL).append(username).append(AT).append(JXConfigManager.domain);
		return builder.toString();
	}
	
	public static String getFullJidFromUsername(String username){
		return getJidFromUsername(username)+SLASH+ AppConfig.resource;
	}
	
	/**
	 * Returns the text before the first @, or null when the jid is null or has no @.
	 */
	public static String getSessionId(String jid){
		int index;
		if (jid == null){
			return  null;
		}
		index = jid.indexOf(AT);
		if(index >= 0){
			return jid.substring(0, index);
		}
		return null;
	}
	
	public static String getBareJidFromUsername(String username){
		StringBuilder builder = new StringBuilder();
		builder.append(JXConfigManager.getInstance().getAppKeyBase()).append(UL).append(username);
		return builder.toString();
	}
	
	// enterpriseId#mcs_username@domain
	public static String getAgentJidFromUsername(String username){
		return JXConfigManager.getInstance().getEnterpriseId() + MCS +username + AT + JXConfigManager.domain;
	}
	
	/**
	 * Example: k_alice@d gives k_alice. A jid that begins with @ yields an empty prefix, so the
	 * whole jid is returned.
	 */
	public static String getPrefixUsernameFromJid(String jid){
		int index = jid.indexOf(AT);
		String prefixUsername = jid;
		if(index>=0){
			prefixUsername = jid.substring(0, index);
		}
		if(!TextUtils.isEmpty(prefixUsername)){
			return prefixUsername;
		}
		return jid;
	}
	
	/**
	 * Drops everything up to and including the first underscore. Example: k_alice@d/r gives alice.
	 * With no underscore, indexOf returns -1, so the whole prefix is kept.
	 */
	public static String getUsernameFromJid(String jid){
		int index = jid.indexOf(AT);
		String prefixUsername = jid;
		if(index>=0){
			prefixUsername = jid.substring(0, index);
		}
		if(TextUtils.isEmpty(prefixUsername)){
			prefixUsername = jid;
		}
		return prefixUsername.substring(prefixUsername.indexOf(UL)+1);
	}
	
	/**
	 * Reads the resource after the last slash of the sender. Example: x/e#mcs_bob@d gives the
	 * resource e#mcs_bob@d and then the key mcs_bob. Returns null when the sender has no slash.
	 */
	public static String getKeyFromMessage(Message message){
		String jid = getLastUsernameFromMessage(message);
		if(jid != null){
			int index = jid.indexOf(HASH);
			String username = jid;
			if(index>=0){
				int at = jid.indexOf(AT, index);
				if(at >=0 ){
					username = jid.substring(index + 1, at);
				}else{
					username = jid.substring(index + 1);
				}
			}
			return username;
		}
		return jid;
	}
	
	
	/**
	 * Same # to @ extraction as getKeyFromMessage, applied directly to the given string; a string
	 * without # is returned whole.
	 */
	public static String getKeyFromJid(String jid){
		if(jid != null){
			int index = jid.indexOf(HASH);
			String username = jid;
			if(index>=0){
				int at = jid.indexOf(AT, index);
				if(at >=0 ){
					username = jid.substring(index + 1, at);
				}else{
					username = jid.substring(index + 1);
				}
			}
			return username;
		}
		return jid;
	}
	
	/**
	 * Example: app_key gives app.
	 */
	public static String getAppNameFromKey(String appKey) {
		int index = appKey.indexOf(UL);
		return (index >= 0) ? appKey.substring(0, index) : appKey;
	}

	public static String getLastUsernameFromMessage(Message message){
		String from = null;
		if(message != null){
			from = message.getFrom();
		}else{
			return null;
		}
		return getLastUsernameFromXmpp(from);
	}

	/**
	 * The app key prefix is removed only when it matches the current configuration; any other
	 * prefix is kept.
	 */
	public static String getMUCIdFromJid(String jid){
		int index = jid.indexOf(AT);
		String muc_id = jid;
		if(index>=0){
			muc_id = jid.substring(0, index);
		}
		if(TextUtils.isEmpty(muc_id)){
			muc_id = jid;
		}
		if(muc_id.startsWith(JXConfigManager.getInstance().getAppKeyBase() + UL)) {
			index = (JXConfigManager.getInstance().getAppKeyBase() + UL).length();
			muc_id = muc_id.substring(index);
		}
		return muc_id;
	}

	/**
	 * Example: k_a@d/r gives d. Without an @, index is -1, so the text is taken from the start.
	 */
	public static String getDomainFromJid(String jid){
		String domain = null;
		if (TextUtils.isEmpty(jid)) {
			return domain;
		}
		int index = jid.indexOf(AT);
		int roomIndex = jid.lastIndexOf(SLASH);
		if (roomIndex >= 0) {
			domain = jid.substring(index + 1, roomIndex);
		} else {
			domain = jid.substring(index + 1);
		}
		return domain;
	}
	
	
	/**
	 * Returns the text after the last slash, or null when there is no slash.
	 */
	public static String getLastUsernameFromXmpp(String from) {
		String username = null;
		
		int lastSlashIndex = from.lastIndexOf(SLASH);
		if(lastSlashIndex >= 0){
			username = from.substring(lastSlashIndex + 1);
		}
		return username;
	}

	/**
	 * Ids that already contain @ are treated as full jids and returned as they are.
	 */
	public static String getJidFromGroupId(String groupId) {
		if (groupId != null && groupId.contains(AT)) {
			return  groupId;
		} else {
			return JXConfigManager.getInstance().getAppKeyBase() + JIDUtil.UL + groupId + AT + JXConfigManager.groupChatDomain;
		}
	}

	public static String getGroupIdFromJid(String jid) {
		return getMUCIdFromJid(jid);
	}

	public static String getJidFromChatroomId(String chatRoomId) {
		return JXConfigManager.getInstance().getAppKeyBase() + JIDUtil.UL + chatRoomId + AT + JXConfigManager.chatRoomDomain;

	}

	/**
	 * Drops everything up to and including the first underscore; the whole string is returned when
	 * there is none.
	 */
	public static String getUsernameFromPrefixName(String prefixUsername) {
		return prefixUsername.substring(prefixUsername.indexOf(UL) + 1);
	}
}

/*
 * Converts chat messages to and from the JSON text carried in XMPP message bodies and REST
 * payloads. getJson builds outgoing text by hand in a StringBuffer: a from/to header, then an
 * optional body filled by the add helper chosen by message type, then an optional ext object from
 * addExt. Incoming text takes the reverse path. parseFromXmpp or getMessageFromRest picks a chat
 * type, and getMessageFromJson reads body.type, asks JXMessageUtil for an empty message of that
 * type and hands the whole string to the matching decode method, which fills the fields and then
 * calls decodeExt for attributes. Each decoder reads the chat type already on the message, so that
 * type decides whether single-chat delivery fields are read. All methods are static and share no
 * state apart from the log tag.
 */
package com.quavenia.im.chat.common.message;

import android.text.TextUtils;

import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.util.log.JXLog;

import java.util.Iterator;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member names written by the add helpers must match the keys the decode methods read back,
 * such as remoteurl, thumbremoteurl, filename and filesize; renaming one side alone breaks the
 * round trip.
 */
public class MessageJsonUtil {

	/**
	 * Passed as the class-name argument to every JXLog call in this class.
	 */
	private static final String sClassName = "json";
	
	/**
	 * 添加消息主体的ext扩展，根据消息attribute扩展
	 * @param sb
	 * @param message
	 */
	private static void addExt(StringBuffer sb, JXMessage message){
		// The leading comma is needed because getJson calls this only after the to member or the
		// closing body brace, so ext always follows another member.
		sb.append(",");
		sb.append("\"ext\":{");
		// index counts from 1 so that a comma goes after every entry except the last. With three
		// attributes, commas follow the first and second entries only.
		int index = 1;
		int maxIndex = message.getAttributes().size();
		for (String key : message.getAttributes().keySet()){
			Object obj = (Object)message.getAttributes().get(key);
			// Only string values go through JSONObject.quote, which adds the surrounding quote
			// marks and escapes the contents. Keys are placed raw between plain quote marks.
			// Numbers and booleans use their toString form, so Long 42 becomes 42 and Boolean true
			// becomes true.
			if (obj instanceof String){				
				sb.append("\"").append(key).append("\":").append(JSONObject.quote((String) obj));
			}
			else if (obj instanceof Integer){
				sb.append("\"").append(key).append("\":").append((Integer)obj);
			}
			else if (obj instanceof Long){
				sb.append("\"").append(key).append("\":").append((Long)obj);
			}
			else if (obj instanceof Boolean){
				sb.append("\"").append(key).append("\":").append((Boolean)obj);
			}
			else if (obj instanceof Short){
				sb.append("\"").append(key).append("\":").append((Short)obj);
			}
			else if (obj instanceof Double){
				sb.append("\"").append(key).append("\":").append((Double)obj);
			}
			else {
				JXLog.e(JXLog.Module.message, sClassName, "addext", "class not defined "+obj.getClass().getName());
			}
			
			if (index < maxIndex) {
				sb.append(",");
			}
			index++;
		}
		
		sb.append("}");
	}
	
	/**
	 * Writes the body members of a file message, and the caller must pass a FileMessage or the
	 * cast fails. When isBurned is true the local path is left out, so only remote data is sent.
	 * filesize comes last with no trailing comma because getJson closes the body brace right
	 * after.
	 */
	private static void addFile(StringBuffer sb, JXMessage message,boolean isBurned){
		FileMessage fmess = (FileMessage)message;
		sb.append("\"type\":").append(fmess.getType().value()).append(",");
		sb.append("\"remoteurl\":").append(JSONObject.quote(fmess.getRemoteUrl())).append(",");
		if(!isBurned)
			sb.append("\"localurl\":").append(JSONObject.quote(fmess.getLocalUrl())).append(",");
		sb.append("\"filename\":").append(JSONObject.quote(fmess.getFilename())).append(",");
		sb.append("\"filesize\":").append(fmess.getFilesize());
	}
	
	/**
	 * A notification body carries only type and msg. getJson never writes delivery fields before
	 * it, whatever the chat type.
	 */
	private static void addGroupChatNotification(StringBuffer sb, JXMessage message){
		TextMessage nmess = (TextMessage)message;
		String notice = JSONObject.quote(nmess.getContent());
		sb.append("\"type\":").append(nmess.getType().value()).append(",");
		sb.append("\"msg\":").append(notice);
	}
	
	/**
	 * Same layout as addFile plus thumbnail URLs. The main and thumbnail local paths are dropped
	 * together when isBurned is true, and decodeImage then sets both to null.
	 */
	private static void addImage(StringBuffer sb, JXMessage message,boolean isBurned){
		ImageMessage imess = (ImageMessage)message;
		sb.append("\"type\":").append(imess.getType().value()).append(",");
		sb.append("\"remoteurl\":").append(JSONObject.quote(imess.getRemoteUrl())).append(",");
		sb.append("\"thumbremoteurl\":").append(JSONObject.quote(imess.getRemoteThumbnailUrl())).append(",");
		if(!isBurned){
			sb.append("\"localurl\":").append(JSONObject.quote(imess.getLocalUrl())).append(",");
			sb.append("\"thumblocalurl\":").append(JSONObject.quote(imess.getThumbnailUrl())).append(",");
		}
		sb.append("\"filename\":").append(JSONObject.quote(imess.getFilename())).append(",");
		sb.append("\"filesize\":").append(imess.getFilesize());
	}
	
	/**
	 * Latitude and longitude are appended as raw doubles. A location has no local file, so this
	 * helper takes no isBurned flag.
	 */
	private static void addLocation(StringBuffer sb, JXMessage message){
		LocationMessage lcmess = (LocationMessage)message;
		sb.append("\"type\":").append(lcmess.getType().value()).append(",");
		sb.append("\"label\":").append(JSONObject.quote(lcmess.getLabel())).append(",");
		sb.append("\"lat\":").append(lcmess.getLatitude()).append(",");
		sb.append("\"lng\":").append(lcmess.getLongitude());
	}
	
	/**
	 * title, content and the link url are quoted strings. The image URL is written under the key
	 * remoteurl, which is the key decodeRichText reads back into setRemoteImageUrl. The thumbnail
	 * follows the same remote/local split as addImage.
	 */
	private static void addRichText(StringBuffer sb, JXMessage message,boolean isBurned){
		RichTextMessage imess = (RichTextMessage)message;
		sb.append("\"type\":").append(imess.getType().value()).append(",");
		sb.append("\"title\":").append(JSONObject.quote(imess.getTitle())).append(",");
		sb.append("\"content\":").append(JSONObject.quote(imess.getContent())).append(",");
		sb.append("\"url\":").append(JSONObject.quote(imess.getUrl())).append(",");
		sb.append("\"remoteurl\":").append(JSONObject.quote(imess.getRemoteImageUrl())).append(",");
		sb.append("\"thumbremoteurl\":").append(JSONObject.quote(imess.getRemoteThumbnailUrl())).append(",");
		if(!isBurned){
			sb.append("\"localurl\":").append(JSONObject.quote(imess.getLocalImageUrl())).append(",");
			sb.append("\"thumblocalurl\":").append(JSONObject.quote(imess.getLocalThumbnailUrl())).append(",");
		}
		sb.append("\"filename\":").append(JSONObject.quote(imess.getFilename())).append(",");
		sb.append("\"filesize\":").append(imess.getFilesize());
	}
	
	/**
	 * getJson also uses this for voice call, video call and evaluation types, so all of them are
	 * serialized as a TextMessage with a single msg member.
	 */
	private static void addText(StringBuffer sb, JXMessage message){
		TextMessage tmess = (TextMessage)message;
		String content = JSONObject.quote(tmess.getContent());
		sb.append("\"type\":").append(tmess.getType().value()).append(",");
		sb.append("\"msg\":").append(content);
	}
	
	/**
	 * A vcard adds name to the file members; decodeVCard requires name, filename and filesize to
	 * be present.
	 */
	private static void addVcard(StringBuffer sb, JXMessage message,boolean isBurned){
		VcardMessage imess = (VcardMessage)message;
		sb.append("\"type\":").append(imess.getType().value()).append(",");
		sb.append("\"remoteurl\":").append(JSONObject.quote(imess.getRemoteUrl())).append(",");
		if(!isBurned)
			sb.append("\"localurl\":").append(JSONObject.quote(imess.getLocalUrl())).append(",");
		sb.append("\"name\":").append(JSONObject.quote(imess.getName())).append(",");
		sb.append("\"filename\":").append(JSONObject.quote(imess.getFilename())).append(",");
		sb.append("\"filesize\":").append(imess.getFilesize());
	}
	
	/**
	 * Video writes duration last, so filesize here keeps its trailing comma, unlike the other
	 * file-style helpers.
	 */
	private static void addVideo(StringBuffer sb, JXMessage message,boolean isBurned){
		VideoMessage vmess = (VideoMessage)message;
		sb.append("\"type\":").append(vmess.getType().value()).append(",");
		sb.append("\"remoteurl\":").append(JSONObject.quote(vmess.getRemoteUrl())).append(",");
		sb.append("\"thumbremoteurl\":").append(JSONObject.quote(vmess.getRemoteThumbnailUrl())).append(",");
		if(!isBurned){
			sb.append("\"localurl\":").append(JSONObject.quote(vmess.getLocalUrl())).append(",");
			sb.append("\"thumblocalurl\":").append(JSONObject.quote(vmess.getThumbnailUrl())).append(",");	
		}
		sb.append("\"filename\":").append(JSONObject.quote(vmess.getFilename())).append(",");
		sb.append("\"filesize\":").append(vmess.getFilesize()).append(",");
		sb.append("\"duration\":").append(vmess.getDuration());
	}
	
	/**
	 * Voice places duration before filename. The decoders look members up by key, so the order
	 * inside the body does not matter to them.
	 */
	private static void addVoice(StringBuffer sb, JXMessage message,boolean isBurned){
		VoiceMessage voiceMessage = (VoiceMessage)message;
		sb.append("\"type\":").append(voiceMessage.getType().value()).append(",");
		sb.append("\"remoteurl\":").append(JSONObject.quote(voiceMessage.getRemoteUrl())).append(",");
		if(!isBurned)
			sb.append("\"localurl\":").append(JSONObject.quote(voiceMessage.getLocalUrl())).append(",");
		sb.append("\"duration\":").append(voiceMessage.getDuration()).append(",");
		sb.append("\"filename\":").append(JSONObject.quote(voiceMessage.getFilename())).append(",");
		sb.append("\"filesize\":").append(voiceMessage.getFilesize());
	}
	
	/**
	 * 展开消息主体的扩展，以键值对方式
	 * @param message
	 * @param ext
	 */
	private static void decodeExt(JXMessage message,JSONObject ext){
		// Copies each top-level ext member into the message attributes, using the setAttributes
		// overload that matches the boxed class org.json returns. The class is chosen by the
		// parsed value, not by what was sent: a small integral number such as 7 comes back as an
		// Integer even if the sender stored it as a Long.
		try {
			if(ext!=null){
				Iterator<String> it = ext.keys();
				while (it.hasNext()){
					String key = it.next();
					Object obj = ext.get(key);
					if (obj instanceof String){	
						message.setAttributes(key, (String)obj);
					}
					else if (obj instanceof Integer){
						message.setAttributes(key, ((Integer)obj).intValue());
					}
					else if (obj instanceof Long){
						message.setAttributes(key, ((Long)obj).longValue());
					}
					else if (obj instanceof Boolean){
						message.setAttributes(key, ((Boolean)obj).booleanValue());
					}
					else if (obj instanceof Short){
						message.setAttributes(key, ((Short)obj).shortValue());
					}
					else if (obj instanceof Double){
						message.setAttributes(key, ((Double)obj).doubleValue());
					}
					else {
						JXLog.e(JXLog.Module.message, sClassName, "deext", "attribute class not defined, class="+obj.getClass().getName());
					}
				}
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "deext", "json="+(null==ext ? "" : ext.toString()));
			JXLog.e(JXLog.Module.message, sClassName, "deext", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开文件类消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeFile(FileMessage message, String json){
		// from and to are required and are set before the body is read. If a required body member
		// such as filename is missing, the JSONException is logged and the message keeps whatever
		// had been set before the failure.
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String remoteurl = mbody.getString("remoteurl");
				// localurl is optional because getJson leaves it out when isBurned is true; in
				// that case it becomes null.
				String localurl = mbody.has("localurl") ? mbody.getString("localurl") : null;
				String filename = mbody.getString("filename");
				long filesize = mbody.getLong("filesize");	
				message.setFilename(filename);
				message.setFilesize(filesize);
				message.setRemoteUrl(remoteurl);
				message.setLocalUrl(localurl);
				// Delivery fields are read only for single chat, mirroring getJson. Missing ones
				// default to delivery 0, display 1 and barcycle 0.
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}	
			}			
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "defile", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "defile", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开群组通知消息
	 */
	public static void decodeGroupChatNotification(TextMessage message, String json){
		// Unlike the other decoders, this one reads no from or to, because getJson writes both as
		// empty strings for notifications. Only body.msg and ext are copied.
		try {
			JSONObject jsonObject = new JSONObject(json);		
			if (jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				message.setContent(mbody.getString("msg"));
			}
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "denotify", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "denotify", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开图片消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeImage(ImageMessage message, String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String remoteurl = mbody.getString("remoteurl");
				String localurl = mbody.has("localurl") ? mbody.getString("localurl") : null;
				String filename = mbody.getString("filename");
				long filesize = mbody.getLong("filesize");	
				// thumbremoteurl is required, while both local paths are optional and become null
				// when absent.
				String thumbremoteurl = mbody.getString("thumbremoteurl");
				String thumblocalurl = mbody.has("thumblocalurl") ? mbody.getString("thumblocalurl") : null;
				message.setFilename(filename);
				message.setFilesize(filesize);
				message.setRemoteUrl(remoteurl);
				message.setLocalUrl(localurl);
				message.setRemoteThumbnailUrl(thumbremoteurl);
				message.setThumbnailUrl(thumblocalurl);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}	
			}		
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "deimg", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "deimg", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开地图消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeLocation(LocationMessage message, String json){
		// label, lat and lng are all required. lat and lng are read as doubles, matching the raw
		// numbers addLocation writes.
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String label = mbody.getString("label");
				double lat = mbody.getDouble("lat");
				double lng = mbody.getDouble("lng");	
				message.setLabel(label);;
				message.setLatitude(lat);
				message.setLongitude(lng);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}	
			}	
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "delct", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "delct", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开图文消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeRichText(RichTextMessage message, String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String remoteurl = mbody.getString("remoteurl");
				String localurl = mbody.has("localurl") ? mbody.getString("localurl") : null;
				String filename = mbody.getString("filename");
				long filesize = mbody.getLong("filesize");
				String remotethumburl = mbody.getString("thumbremoteurl");		
				String localthumburl = mbody.has("thumblocalurl") ? mbody.getString("thumblocalurl") : null;
				String title = mbody.getString("title");
				String content = mbody.getString("content");	
				// url is the only optional member here that defaults to an empty string; the local
				// image and thumbnail paths default to null instead.
				String url = mbody.has("url") ? mbody.getString("url") : "";
				message.setFilename(filename);
				message.setFilesize(filesize);
				message.setRemoteImageUrl(remoteurl);
				message.setLocalImageUrl(localurl);
				message.setRemoteThumbnailUrl(remotethumburl);
				message.setLocalThumbnailUrl(localthumburl);
				message.setTitle(title);
				message.setContent(content);
				message.setUrl(url);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}
			}	
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "derich", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "derich", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开文本消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeText(TextMessage message, String json){
		// getMessageFromJson also sends evaluation messages here, since they share the text body
		// layout.
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String content = mbody.getString("msg");
				message.setContent(content);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					// Text messages default barcycle to -1 when it is absent, whereas every other
					// decoder in this class defaults it to 0.
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : -1;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}					
			}	
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "detext", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "detext", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开名片消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeVCard(VcardMessage message, String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String remoteurl = mbody.getString("remoteurl");
				String localurl = mbody.has("localurl") ? mbody.getString("localurl") : null;
				String filename = mbody.getString("filename");
				long filesize = mbody.getLong("filesize");	
				// name is required; a vcard body without it throws here, after from, to and
				// nothing else from the body have been set.
				String name = mbody.getString("name");
				message.setFilename(filename);
				message.setFilesize(filesize);
				message.setRemoteUrl(remoteurl);
				message.setLocalUrl(localurl);
				message.setName(name);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}					
			}				
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "devcd", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "devcd", e.getMessage(), e);
		}
	}
	
	/**
	 * 展开视频消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeVideo(VideoMessage message, String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String remoteurl = mbody.getString("remoteurl");
				String localurl = mbody.has("localurl") ? mbody.getString("localurl") : null;
				String filename = mbody.getString("filename");
				long filesize = mbody.getLong("filesize");	
				String thumbremoteurl = mbody.getString("thumbremoteurl");
				String thumblocalurl = mbody.has("thumblocalurl") ? mbody.getString("thumblocalurl") : null;
				// duration is read with getInt and is required, matching the last member addVideo
				// writes.
				int duration = mbody.getInt("duration");
				message.setFilename(filename);
				message.setFilesize(filesize);
				message.setRemoteUrl(remoteurl);
				message.setLocalUrl(localurl);
				message.setRemoteThumbnailUrl(thumbremoteurl);			
				message.setThumbnailUrl(thumblocalurl);
				message.setDuration(duration);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}					
			}	
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "devideo", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "devideo", e.getMessage(), e);
		}
	}
		
	/**
	 * 展开语音消息，包括from、to、body、ext等字段
	 * @param message
	 * @param json
	 */
	public static void decodeVoice(VoiceMessage message, String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String from = jsonObject.getString("from");
			String to = jsonObject.getString("to");
			message.setFrom(from);
			message.setTo(to);
			if(jsonObject.has("body")){
				JSONObject mbody = jsonObject.getJSONObject("body");		
				String remoteurl = mbody.getString("remoteurl");
				String localurl = mbody.has("localurl") ? mbody.getString("localurl") : null;
				String filename = mbody.getString("filename");
				long filesize = mbody.getLong("filesize");
				// duration is required for voice too; the remaining members mirror decodeFile.
				int duration = mbody.getInt("duration");
				message.setFilename(filename);
				message.setFilesize(filesize);
				message.setRemoteUrl(remoteurl);
				message.setLocalUrl(localurl);
				message.setDuration(duration);
				if(ChatType.SINGLE_CHAT == message.getChatType()) {
					int delivery = mbody.has("delivery") ? mbody.getInt("delivery") : 0;
					int isDisplay = mbody.has("display") ? mbody.getInt("display") : 1;
					int barCycle = mbody.has("barcycle") ? mbody.getInt("barcycle") : 0;
					message.setDeliveryRequired(delivery);
					message.setDisplayRequired(isDisplay);
					message.setBarCycle(barCycle);
				}					
			}				
			// ext 
			if (jsonObject.has("ext")){
				JSONObject jext = jsonObject.getJSONObject("ext");
				decodeExt(message,jext);
			}
		} catch (JSONException e) {
			JXLog.e(JXLog.Module.message, sClassName, "devoice", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "devoice", e.getMessage(), e);
		}
	}
	
	/**
	 * 包装为发送json消息，包含from、to、body及ext字段
	 * @param message
	 * @param isBurned
	 * @return
	 */
	public static String getJson(JXMessage message,boolean isBurned){
		// Builds the text by concatenation rather than through JSONObject, so the member order is
		// fixed: from, to, body, ext. For example, a single-chat text message with a null
		// attributes map gives
		// {"from":"a","to":"b","body":{"delivery":1,"display":1,"barcycle":0,"type":V,"msg":"hi"}},
		// where V is the value of the TEXT type.
		StringBuffer sb = new StringBuffer();
		Type type = message.getType();
		sb.append("{");
		// Notifications always carry empty from and to. Other types write the addresses verbatim
		// between quote marks.
		if(Type.NOTIFICATION != type){
			sb.append("\"from\":\"").append(message.getFrom()).append("\",");
			sb.append("\"to\":\"").append(message.getTo()).append("\"");
		}else{
			sb.append("\"from\":\"").append("").append("\",");
			sb.append("\"to\":\"").append("").append("\"");
		}	
		// 闪信不需要处理整个消息体
		if (!message.hasBeenBurned()){
			sb.append(",\"body\":{");
			// 只有单聊才添加delivery、display、barcycle字段
			if(ChatType.SINGLE_CHAT == message.getChatType() && type != Type.NOTIFICATION){
				sb.append("\"delivery\":").append(message.getDeliveryRequired()).append(",");
				sb.append("\"display\":").append(message.getDisplayRequired()).append(",");
				sb.append("\"barcycle\":").append(message.getBarCycle()).append(",");
			}
			// The case chosen here must agree with the cast inside the helper; for example, an
			// IMAGE message that is not an ImageMessage fails in addImage.
			switch (type) {
			case TEXT:
			case VOICE_CALL:
			case VIDEO_CALL:
			case EVALUATION:
				addText(sb, message);
				break;
			case IMAGE:
				addImage(sb, message,isBurned);
				break;
			case VOICE:
				addVoice(sb, message,isBurned);
				break;
			case VIDEO:
				addVideo(sb, message,isBurned);
				break;
			case LOCATION:
				addLocation(sb, message);
				break;
			case VCARD:
				addVcard(sb, message,isBurned);
				break;
			case FILE:
				addFile(sb, message,isBurned);
				break;
			case RICHTEXT:
				addRichText(sb, message,isBurned);
				break;
			case NOTIFICATION:
				addGroupChatNotification(sb, message);
				break;
			default:
				break;
			}
			sb.append("}");
		}
		// ext
		if (message.getAttributes()!=null)
			addExt(sb, message);
		
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * 根据接收到json消息，解析为ChatMessage，只包括from、to、body、ext字段
	 * @param chattype
	 * @param json
	 * @return ChatMessage
	 */
	static JXMessage getMessageFromJson(JXMessage.ChatType chattype,String json){
		// Returns null when the text has no body object or no body.type, which is the case for
		// burned messages whose body getJson dropped. The string is parsed here only to find the
		// type; the chosen decode method parses it again in full.
		JXMessage chatMessage = null;
		
		try {
			JSONObject jobject = new JSONObject(json);
			JSONObject mbody = jobject.getJSONObject("body");
			int itype = mbody.getInt("type");
			Type type = Type.valueOf(itype);
			
			// The result is cast below to the subclass for its type, so createReceiveMessage must
			// return the matching subclass for each case listed.
			chatMessage = JXMessageUtil.createReceiveMessage(chattype, type);
			
			switch (type) {
			case TEXT:
			case EVALUATION:
				decodeText((TextMessage)chatMessage, json);
				break;
			case IMAGE:
				decodeImage((ImageMessage)chatMessage, json);
				break;
			case VOICE:
				decodeVoice((VoiceMessage)chatMessage, json);
				break;
			case VIDEO:
				decodeVideo((VideoMessage)chatMessage, json);
				break;
			case LOCATION:
				decodeLocation((LocationMessage)chatMessage, json);
				break;
			case VCARD:
				decodeVCard((VcardMessage)chatMessage, json);
				break;
			case FILE:
				decodeFile((FileMessage)chatMessage, json);
				break;
			case RICHTEXT:
				decodeRichText((RichTextMessage)chatMessage, json);
				break;
			// Types that getJson can write but this switch does not read, such as VOICE_CALL,
			// VIDEO_CALL and NOTIFICATION, end here and give null.
			default:
				JXLog.e(JXLog.Module.message, sClassName, "getfrom", "message type not defined "+type.name());
				chatMessage = null;
				break;
			}
		} catch (JSONException e) {
			// The decoders catch their own JSONException, so errors caught here come from the
			// parse and the body/type lookups before the switch; they yield null.
			chatMessage = null;
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", e.getMessage(), e);
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "getMessageFromJson", e.getMessage(),e);
		}

		return chatMessage;
	}
	
	/**
	 * 根据接收到的request，解析为ChatMessage
	 * @param messageId
	 * @param data
	 * @return ChatMessage
	 */
	public static JXMessage getMessageFromRest(String messageId,String data){
		// REST payloads are always decoded as customer-service messages, so the single-chat
		// delivery fields are never read. The id passed in is set only when decoding succeeded.
		JXMessage chatMessage = getMessageFromJson(JXMessage.ChatType.CUSTOMER_SERVICE, data);
		if(null != chatMessage){
			chatMessage.setMessageId(messageId);
		}
		
		return chatMessage;
	}
	
	/**
	 * 获取文本消息的内容
	 * @param json
	 * @return 文本内容，解析失败时为空字符串
	 */
	public static String getText(String json){
		// Reads only body.msg. Null or empty input, and any parse or lookup failure, returns an
		// empty string instead of throwing.
		String text = "";
		try {
			if(!TextUtils.isEmpty(json)){
				JSONObject jsonObject = new JSONObject(json);
				text = jsonObject.getJSONObject("body").getString("msg");
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.message, sClassName, "gettext", "json="+json);
			JXLog.e(JXLog.Module.message, sClassName, "gettext", e.getMessage(), e);
		}
		return text;
	}
	
	/**
	 * 解析xmpp格式消息转换为ChatMessage
	 * @param xmppMessage
	 * @return
	 */
	public static JXMessage parseFromXmpp(Message xmppMessage){
        // Maps the XMPP stanza type to a chat type. A chat stanza becomes customer service for
        // robot messages and single chat otherwise. A groupchat stanza is checked for chatroom
        // first, then for a customer-service sender, and otherwise becomes group chat. Any other
        // stanza type leaves chatType null, and that null is passed on unchanged.
        JXMessage message = null;
        String from = xmppMessage.getFrom();
        String body = xmppMessage.getBody();
        String mid = xmppMessage.getStanzaId();
        ChatType chatType = null;
        if(Message.Type.chat == xmppMessage.getType()){
        	if(JXMessageUtil.isRobotMessage(xmppMessage)){
        		chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
        	}else{
        		chatType = JXMessage.ChatType.SINGLE_CHAT;
        	}
        }else if(Message.Type.groupchat == xmppMessage.getType()){
        	if(JXMessageUtil.isChatroom(xmppMessage)){
        		chatType = JXMessage.ChatType.CHATROOM;
        	}else{
        		if(JXMessageUtil.isCustomerService(from)){
        			chatType = JXMessage.ChatType.CUSTOMER_SERVICE;
        		}else{
        			chatType = JXMessage.ChatType.GROUP_CHAT;
        		}
        	}
        }
        
        // The stanza body is expected to be the JSON built by getJson on the sending side. The
        // stanza id becomes the message id only when decoding produced a message.
        message = getMessageFromJson(chatType, body);
        if(null == message){
        	return null;
        }
        message.setMessageId(mid);
        
        return message;
	}
}

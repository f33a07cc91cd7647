/*
 * Resolves the server configuration once per process and keeps it in a singleton. getDms tries
 * three sources in turn: an HTTPS request to the fixed endpoint, a Base64 copy of an earlier reply
 * stored under the app's files directory, and a Base64 value from ConfigProperties. The first
 * source that parses wins and stays cached. A successful fetch rewrites the local copy unless
 * validity is -1, and readConfigFile reads that same format back. parseDms gives each JSON section
 * to its own parser, and parseFileRestrictions also copies the file limits into SettingsCache's
 * map and preferences.
 */
package com.quavenia.im.chat.common.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.quavenia.im.chat.JXApplication;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.util.ConfigUtil;
import com.quavenia.im.util.log.JXLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器配置，唯一入口
 */
public final class Server {

	/* 模块名称 */
	private static final String moduleName = "server";
	/* 接口服务 */
	private Endpoint endpoint = new Endpoint();
	/* 配置 */
	private DmsConfig dmsCache = null;
	/* 配置文件名称 */
	private String configName = "config";
	/* 单例 */
	private static Server instance;

	/**
	 * 获取Server实例
	 */
	public static synchronized Server getInstance() {
		// The method is static and synchronized, so concurrent first callers still share one
		// instance.
		if (instance == null) {
			instance = new Server();
		}
		return instance;
	}

	/**
	 * 获取dms配置信息，如果dms配置为空，会从服务器获取配置，并更新缓存，保存到本地文件
	 */
	public synchronized DmsConfig getDms() {
		// Once a config is cached it is returned on every later call. Validity and timestamp are
		// not checked here, so nothing refreshes it for the life of the singleton.
		if (dmsCache != null) {
			JXLog.w(JXLog.Module.config, moduleName, "getdms", "dms has already got");
			return dmsCache;
		}

		DmsConfig dme = null;
		// The network comes first, and a null result moves on to the local file.
		dme = fetchDms();
		if (dme == null) {
			// readConfigFile returns an empty string when no file exists, and an empty string
			// skips parsing.
			String jsonStr = readConfigFile();// 如果获取不到配置，从本地获取
			if (TextUtils.isEmpty(jsonStr)) {
				dme = null;
			} else {
				dme = parseDms(jsonStr);
			}
		}
		if (dme == null) {
			// This is the last resort, and it carries its own built-in string, so it can still
			// produce a config when both the network and the file fail.
			dme = loadDmsFromProperties();// 从配置文件获取配置
		}
		if (dme != null) {
			dmsCache = dme;
			// A zero timestamp means the JSON had none, so the load time in milliseconds is stored
			// instead; a cached config therefore always has a non-zero timestamp.
			if (dmsCache.timestamp == 0) {
				dmsCache.timestamp = System.currentTimeMillis();
			}
		} else {
			// dmsCache stays null, so this call returns null and the next call repeats all three
			// attempts.
			JXLog.e(JXLog.Module.config, moduleName, "getdms", "dms get failed");
		}
		return dmsCache;
	}

	/**
	 * 从服务器获取服务器配置信息，有效时保存到本地文件
	 * <p>
	 * 请求失败时返回null
	 * </p>
	 */
	private DmsConfig fetchDms() {
		DmsConfig dme = null;
		try {
			Map<String, String> headers = new HashMap<String, String>();
			// 30 * 1000 is sent as the string "30000".
			headers.put("jxtimeout", String.valueOf(30 * 1000));
			StringBuffer sb = new StringBuffer();

			sb.append("https://").append(endpoint.host).append(":").append(endpoint.port);
			JXEntityFactory.getInstance().getUri();
			sb.append("/rest/").append(JXConfigManager.getInstance().getUrlOfAppKey()).append("/userconfig/configInfo");
			String url = sb.toString();
			JXResponseEntity entity = JXHttpClient.getInstance().execute(url, headers, null, "GET");
			int code = entity.getCode();
			// Only HTTP status 200 is accepted here, and parseDms then also requires the body's
			// own code field to fall within 200–299.
			if (code == 200) {

				String jsonStr = entity.getContent();

				// 对服务器配置进行解析
				dme = parseDms(jsonStr);
				if (dme != null) {
					// A validity of -1 returns the parsed config without saving it, so any local
					// copy that already exists is left untouched.
					if (-1L == dme.validity) {
						return dme;
					}
					String path = getConfigFilePath();
					BufferedWriter writer = null;
					try {
						// Flag 0 is Base64.DEFAULT, which wraps the output into lines, and
						// readConfigFile joins them again. The raw reply is stored rather than the
						// parsed object, so on reload it goes back through parseDms.
						String bs64encode = new String(android.util.Base64.encode(jsonStr.getBytes(), 0));
						File file = new File(path);
						// The first save creates the parent directories and an empty file.
						if (!file.exists()) {
							File dir = new File(file.getParent());
							if (!dir.exists()) {
								dir.mkdirs();
							}
							file.createNewFile();
						}
						// FileWriter without append truncates the file, so each saved fetch
						// replaces the previous copy completely.
						writer = new BufferedWriter(new FileWriter(path));
						writer.write(bs64encode);
						writer.flush();
					} catch (Exception e2) {
						JXLog.e(JXLog.Module.config, moduleName, "save", "save config failed");
						JXLog.e(JXLog.Module.config, moduleName, "save", e2.getMessage(), e2);
					} finally {
						try {
							if (writer != null) {
								writer.close();
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				dme = null;
				JXLog.e(JXLog.Module.config, moduleName, "fetch", "fetch dms http response code=" + code + " error");
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, moduleName, "fetch", "fetch dms exception");
			JXLog.e(JXLog.Module.config, moduleName, "fetch", e.getMessage(), e);
		}
		return dme;
	}

	/**
	 * 对服务器配置进行解析
	 * 
	 * @param jsonStr
	 *            -json字符串
	 */
	private static DmsConfig parseDms(String jsonStr) {
		DmsConfig dme = null;

		try {
			// A null or empty string returns null without logging.
			if (!TextUtils.isEmpty(jsonStr)) {
				JSONObject jsonObj = new JSONObject(jsonStr);
				int code = -1;
				String message = "";
				// A body without a code field also returns null silently. Once code is present,
				// message is required, and if it is missing the exception goes to the catch below.
				if (jsonObj.has("code")) {
					code = jsonObj.getInt("code");
					message = jsonObj.getString("message");
					// code在200到299之间为成功
					if (code >= 200 && code <= 299) {
						// For example, code 200 or 204 builds a config, while 300 or 404 logs a
						// warning and returns null.
						dme = new DmsConfig();
						if (jsonObj.has("version")) {
							dme.version = jsonObj.getString("version");
						}
						if (jsonObj.has("validity")) {
							// org.json's getLong also accepts a numeric string such as "120", so
							// validity may arrive quoted.
							dme.validity = jsonObj.getLong("validity");
						}
						if (jsonObj.has("timestamp")) {
							dme.timestamp = jsonObj.getLong("timestamp");
						}
						// Each container is created before its parser runs, so after this point
						// the lists and objects are not null. They are only empty or partly filled
						// when a section is missing or malformed.
						dme.imHosts = new ArrayList<Host>();
						parseImHosts(jsonObj, dme.imHosts);
						dme.oss = new OssConfig();
						parseOss(jsonObj, dme.oss);
						dme.restHosts = new ArrayList<Host>();
						parseRestHosts(jsonObj, dme.restHosts);
						dme.iceHosts = new ArrayList<>();
						parseIceHosts(jsonObj, dme.iceHosts);
						dme.fileRestrictions = new FileRestrictions();
						parseFileRestrictions(jsonObj, dme.fileRestrictions);
					} else {
						dme = null;
						JXLog.w(JXLog.Module.config, moduleName, "parse", "request server info response code=" + code + "," + message);
					}
				}
			}

		} catch (Exception e2) {
			// The full input is logged. dme keeps whatever it was assigned before the exception,
			// so a failure after construction can still return a partly filled config.
			JXLog.e(JXLog.Module.config, moduleName, "parse", "parse json exception content=" + jsonStr);
			JXLog.e(JXLog.Module.config, moduleName, "parse", e2.getMessage(), e2);
		}
		return dme;
	}

	/**
	 * 解析im配置信息
	 * 
	 * @param jsonObj
	 *            -json
	 * @param hosts
	 *            -config host list
	 */
	private static void parseImHosts(JSONObject jsonObj, List<Host> hosts) {
		// Each entry needs domain, ip and port. The first bad entry throws and ends the loop, so
		// earlier entries stay in hosts and later ones are dropped. For example, with three
		// entries where the second lacks ip, only the first is kept.
		try {
			if (jsonObj.has("im")) {
				JSONArray arr = jsonObj.getJSONArray("im");
				int size = arr.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = arr.getJSONObject(i);
					Host hc = new Host();
					hc.domain = obj.getString("domain");
					hc.ip = obj.getString("ip");
					hc.port = obj.getInt("port");
					if (obj.has("protocol")) {
						hc.protocol = obj.getString("protocol");
					}
					hosts.add(hc);
				}
			}
		} catch (Exception e2) {
			JXLog.e(JXLog.Module.config, moduleName, "parse", "parse im json exception");
			JXLog.e(JXLog.Module.config, moduleName, "parse", e2.getMessage(), e2);
		}
	}

	/**
	 * 解析rest配置信息
	 * 
	 * @param jsonObj
	 *            -json
	 * @param hosts
	 *            -config host list
	 */
	private static void parseRestHosts(JSONObject jsonObj, List<Host> hosts) {
		// The same rules as parseImHosts apply to the rest array: domain, ip and port are
		// required, and the first bad entry ends the loop.
		try {
			if (jsonObj.has("rest")) {
				JSONArray arr = jsonObj.getJSONArray("rest");
				int size = arr.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = arr.getJSONObject(i);
					Host hc = new Host();
					hc.domain = obj.getString("domain");
					hc.ip = obj.getString("ip");
					hc.port = obj.getInt("port");
					if (obj.has("protocol")) {
						hc.protocol = obj.getString("protocol");
					}
					hosts.add(hc);
				}
			}
		} catch (Exception e2) {
			JXLog.e(JXLog.Module.config, moduleName, "parse", "parse rest json exception");
			JXLog.e(JXLog.Module.config, moduleName, "parse", e2.getMessage(), e2);
		}
	}

	/**
	 * Unlike im and rest, domain is optional here and extend is read, so only ip and port are
	 * required. Only JSONException is caught, so any other exception reaches parseDms's catch
	 * instead.
	 */
	private static void parseIceHosts(JSONObject jsonObj, List<Host> hosts)   {
		try {
			if (jsonObj.has("ice")) {
				JSONArray arr = jsonObj.getJSONArray("ice");
				int size = arr.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = arr.getJSONObject(i);
					Host hc = new Host();
					if (obj.has("domain")) {
						hc.domain = obj.getString("domain");
					}
					hc.ip = obj.getString("ip");
					hc.port = obj.getInt("port");
					if (obj.has("protocol")) {
						hc.protocol = obj.getString("protocol");
					}
					if (obj.has("extend")) {
						hc.extend = obj.getString("extend");
					}
					hosts.add(hc);
				}
			}
		} catch (JSONException e2) {
			JXLog.e(JXLog.Module.config, moduleName, "parse", "parse ice json exception");
			JXLog.e(JXLog.Module.config, moduleName, "parse", e2.getMessage(), e2);
		}
	}

	/**
	 * 解析oss配置
	 * 
	 * @param jsonObj
	 *            -json
	 * @param fc
	 *            -config oss
	 */
	private static void parseOss(JSONObject jsonObj, OssConfig fc) {
		try {
			if (jsonObj.has("oss")) {
				// The parameter is reused to hold the nested oss object. url is set before secret
				// is read, so a missing secret leaves url filled and secret null.
				jsonObj = jsonObj.getJSONObject("oss");
				fc.url = jsonObj.getString("url");
				fc.secret = jsonObj.getString("secret");
			}
		} catch (Exception e2) {
			JXLog.e(JXLog.Module.config, moduleName, "parse", "parse oss json exception");
			JXLog.e(JXLog.Module.config, moduleName, "parse", e2.getMessage(), e2);
		}
	}

	/**
	 * 解析FileRestrictions配置
	 * 
	 * @param jsonObj
	 * @param fileRestrictions
	 */
	private static void parseFileRestrictions(JSONObject jsonObj, FileRestrictions fileRestrictions) {
		try {
			if (jsonObj.has("ft")) {
				JSONObject ftJsonObj = jsonObj.getJSONObject("ft");
				// All seven keys are read before anything is saved. One missing key throws before
				// the caches are touched, although fields read before the failure stay set on the
				// object.
				fileRestrictions.imageMaxSize = ftJsonObj.getInt("ImageMaxSize");
				fileRestrictions.imageSuffix = ftJsonObj.getString("ImageSuffix");
				fileRestrictions.fileMaxSize = ftJsonObj.getInt("FileMaxSize");
				fileRestrictions.voiceSuffix = ftJsonObj.getString("VoiceSuffix");
				fileRestrictions.voiceDuration = ftJsonObj.getInt("VoiceDuration");
				fileRestrictions.videoSuffix = ftJsonObj.getString("VideoSuffix");
				fileRestrictions.videoDuration = ftJsonObj.getInt("VideoDuration");
				// 保存图片限制
				SettingsCache.getInstance().cache.put("image_max_size", String.valueOf(fileRestrictions.imageMaxSize));
				// Each limit goes into the in-memory map as a string and into preferences through
				// ConfigUtil, so SettingsCache getters such as getImageSuffix return the server
				// value instead of their defaults.
				ConfigUtil.put(SettingsCache.getInstance().context, "image_max_size", fileRestrictions.imageMaxSize);
				// 保存图片后缀
				SettingsCache.getInstance().cache.put("image_suffix", String.valueOf(fileRestrictions.imageSuffix));
				ConfigUtil.put(SettingsCache.getInstance().context, "image_suffix", fileRestrictions.imageSuffix);
				// 保存文件限制
				SettingsCache.getInstance().cache.put("file_max_size", String.valueOf(fileRestrictions.fileMaxSize));
				ConfigUtil.put(SettingsCache.getInstance().context, "file_max_size", fileRestrictions.fileMaxSize);
				// 保存语音后缀
				SettingsCache.getInstance().cache.put("voice_suffix", String.valueOf(fileRestrictions.voiceSuffix));
				ConfigUtil.put(SettingsCache.getInstance().context, "voice_suffix", fileRestrictions.voiceSuffix);
				// 保存语音时长
				SettingsCache.getInstance().cache.put("voice_duration", String.valueOf(fileRestrictions.voiceDuration));
				ConfigUtil.put(SettingsCache.getInstance().context, "voice_duration", fileRestrictions.voiceDuration);
				// 视频后缀
				SettingsCache.getInstance().cache.put("video_suffix", String.valueOf(fileRestrictions.videoSuffix));
				ConfigUtil.put(SettingsCache.getInstance().context, "video_suffix", fileRestrictions.videoSuffix);
				// 视频时长
				SettingsCache.getInstance().cache.put("video_duration", String.valueOf(fileRestrictions.videoDuration));
				ConfigUtil.put(SettingsCache.getInstance().context, "video_duration", fileRestrictions.videoDuration);
			}
		} catch (JSONException e2) {
			JXLog.e(JXLog.Module.config, moduleName, "parse", "parse ft json exception");
			JXLog.e(JXLog.Module.config, moduleName, "parse", e2.getMessage(), e2);
		}
	}

	/**
	 * 从配置文件中加载dms配置，如果配置文件中有数据，解析该数据，失败返回空
	 */
	private static DmsConfig loadDmsFromProperties() {
		DmsConfig dme = null;

		ConfigProperties dmeProperties = ConfigProperties.getInstance();
		final String valueName = "dms.configuration";
		// The long literal is passed to getProperty along with the key. The returned string is
		// Base64-decoded and parsed like a server reply, so it must carry a code within 200–299 to
		// yield a config.
		String dmsConfiguration = dmeProperties.getProperty(valueName,
				"ewogICJjb2RlIiA6IDIwMCwKICAibWVzc2FnZSIgOiAic3VjY2VzcyIsCiAgInRpbWVzdGFtcCIgOiAxNDQ2NTk5OTAzNDI3LAogICJpbSIgOiBbIHsKICAgICJwb3J0IiA6IDUyMjIsCiAgICAicHJvdG9jb2wiIDogInhtcHAiLAogICAgImRvbWFpbiIgOiAiamlheGluY2xvdWQuY29tIiwKICAgICJpcCIgOiAiMTEyLjc0LjEzOS4xMTYiCiAgfSBdLAogICJyZXN0IiA6IFsgewogICAgInBvcnQiIDogNDQzLAogICAgInByb3RvY29sIiA6ICJodHRwcyIsCiAgICAiZG9tYWluIiA6ICJqaWF4aW5jbG91ZC5jbyIsCiAgICAiaXAiIDogIjEyMC4yNS4xMjguMjQwIgogIH0gXSwKICAiaWNlIiA6IFsgewogICAgInBvcnQiIDogMzQ3OCwKICAgICJwcm90b2NvbCIgOiAidGNwL3VkcCIsCiAgICAiZG9tYWluIiA6ICJqaWF4aW5jbG91ZC5jb20iLAogICAgImlwIiA6ICIxMTIuNzQuNjQuMTgzIgogIH0gXSwKICAiZnQiIDogewogICAgIlZvaWNlRHVyYXRpb24iIDogNjAsCiAgICAiRmlsZU1heFNpemUiIDogNTEyMDAsCiAgICAiVm9pY2VTdWZmaXgiIDogIm1wMyxtNGEsYWNjLGFtciwzZ3AiLAogICAgIkltYWdlTWF4U2l6ZSIgOiAxMDI0MCwKICAgICJWaWRlb1N1ZmZpeCIgOiAibXA0LDNncCIsCiAgICAiSW1hZ2VTdWZmaXgiIDogImpwZyxwbmcsZ2lmLGJtcCIsCiAgICAiVmlkZW9EdXJhdGlvbiIgOiA2MAogIH0sCiAgInZlcnNpb24iIDogIjEuMCIsCiAgInZhbGlkaXR5IiA6ICIzNjAwIgp9");
		try {
			if (!TextUtils.isEmpty(dmsConfiguration)) {
				// Flag 0 is Base64.DEFAULT. Input that cannot be decoded throws, is caught below,
				// and leaves the result null.
				String dmeJsonStr = new String(Base64.decode(dmsConfiguration, 0));
				dme = parseDms(dmeJsonStr);
			}
		} catch (Exception e) {
			JXLog.e(JXLog.Module.config, moduleName, "load", "load dms configuration error");
			JXLog.e(JXLog.Module.config, moduleName, "load", e.getMessage(), e);
		}
		return dme;
	}

	/**
	 * This is the one path used by both the save in fetchDms and readConfigFile, and it needs
	 * JXApplication's context to be available.
	 */
	private static String getConfigFilePath() {
		Context context = JXApplication.getInstance().getContext();
		String path = context.getFilesDir() + "/" + "config";
		return path;
	}

	/**
	 * read config file from local
	 */
	private static String readConfigFile() {
		BufferedReader reader = null;
		String ret = "";
		File configFile = new File(getConfigFilePath());
		try {
			if (configFile.exists()) {
				reader = new BufferedReader(new FileReader(configFile));
				String tempString = null;
				ret = "";
				// readLine drops the line breaks inserted by Base64.DEFAULT when saving, so ret
				// ends up as one continuous Base64 text.
				while ((tempString = reader.readLine()) != null) {
					ret += tempString;
				}
				ret = new String(Base64.decode(new String(ret), 0));
				tempString = null;
			}

		} catch (Exception ex) {
			// On failure the log names the path, and ret keeps its last assignment, which can be
			// the undecoded text if decoding threw.
			JXLog.e(JXLog.Module.config, moduleName, "get",
					"get config exception filepath=" + (configFile == null ? "null" : configFile.getAbsolutePath()));
			JXLog.e(JXLog.Module.config, moduleName, "get", ex.getMessage(), ex);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}

		}
		// Returns an empty string when the file does not exist.
		return ret;
	}

	/**
	 * dme配置信息类
	 * 
	 */
	public static final class DmsConfig {

		/* 版本号 */
		public String version = "";
		/* 失效时间 */
		public long validity = 0;
		/* 时间戳 */
		public long timestamp = 0;
		/* im配置 */
		public List<Host> imHosts;
		/* oss配置 */
		public OssConfig oss;
		/* rest配置 */
		public List<Host> restHosts;
		/* ice配置 */
		public List<Host> iceHosts;
		/**
		 * Filled from the "ft" section. When that section is absent, the ints stay 0 and the
		 * strings stay null.
		 */
		public FileRestrictions fileRestrictions;

		/**
		 * 重载虚表，用作对象比较
		 */
		@Override
		public final boolean equals(Object object) {
			// Only version, validity and imHosts are compared; timestamp, oss, restHosts, iceHosts
			// and fileRestrictions are ignored. For example, two configs that differ only in
			// timestamp are equal.
			if (object == this) {
				return true;
			} else {
				if (object == null) {
					return false;
				} else if (object instanceof DmsConfig) {
					DmsConfig ex = (DmsConfig) object;
					if (version.equals(ex.version) && validity == ex.validity) {
						if (imHosts == null) {
							if (ex.imHosts != null) {
								return false;
							}
							return true;
						} else {
							if (ex.imHosts == null) {
								return false;
							} else {
								return imHosts.equals(ex.imHosts);
							}
						}
					}
				}
				return false;
			}
		}

		// Matches equals, which compares the version first.
		@Override
		public final int hashCode() {
			// Configs with the same version but different hosts share a hash, which the hashCode
			// contract allows.
			return version.hashCode();
		}

		/**
		 * override mehtod
		 * 
		 * @return string of the object
		 */
		@Override
		public final String toString() {
			// Null sections are skipped, and every entry ends with \r\n.
			StringBuffer sb = new StringBuffer();
			sb.append("version:").append(version).append("\r\n");
			sb.append("validity:").append(validity).append("\r\n");
			sb.append("timestamp:").append(timestamp).append("\r\n");
			if (imHosts != null) {
				sb.append("im:").append(imHosts.toString()).append("\r\n");
			}
			if (oss != null) {
				sb.append("oss:").append(oss.toString()).append("\r\n");
			}
			if (restHosts != null) {
				sb.append("rest:").append(restHosts.toString()).append("\r\n");
			}
			if (iceHosts != null) {
				sb.append("ice:").append(iceHosts.toString()).append("\r\n");
			}
			if(fileRestrictions != null){
				sb.append("fileRestrictions:").append(fileRestrictions.toString()).append("\r\n");
			}
			return sb.toString();
		}
	}

	/**
	 * One server address from the im, rest or ice list. The string fields default to empty, so
	 * equals and hashCode work on entries whose optional keys were absent.
	 */
	public static class Host {
		/* 域名 */
		public String domain = "";
		/* ip */
		public String ip = "";
		/* 端口 */
		public int port = 0;
		/* 协议 */
		public String protocol = "";
		/* 扩展属性 */
		public String extend = "";

		/**
		 * Two hosts are equal when domain, ip and port match; protocol and extend are ignored, so
		 * the same address listed with two protocols counts as one host.
		 */
		@Override
		public boolean equals(Object object) {
			if (object == this) {
				return true;
			} else {
				if (object == null) {
					return false;
				} else if (object instanceof Host) {
					Host ex = (Host) object;
					if (domain.equals(ex.domain) && ip.equals(ex.ip) && port == ex.port) {
						return domain.equals(ex.domain);
					}
				}
				return false;
			}
		}

		// Matches equals: equal hosts share domain and port.
		@Override
		public int hashCode() {
			// For example, domain "a" (hash 97) with port 443 gives 97 * 31 + 443 = 3450.
			return domain.hashCode() * 31 + port;
		}

		/**
		 * override method 获取描述字符串
		 * 
		 * @return String of the object
		 */
		@Override
		public String toString() {
			// Fields print one per \r\n-terminated line, so each entry in a host list's toString
			// spans several lines inside the brackets.
			StringBuffer sb = new StringBuffer();
			sb.append("doamin:").append(domain).append("\r\n");
			sb.append("ip:").append(ip).append("\r\n");
			sb.append("port:").append(port).append("\r\n");
			sb.append("protocol:").append(protocol).append("\r\n");
			sb.append("extend:").append(extend).append("\r\n");
			return sb.toString();
		}
	}

	/**
	 * oss配置类
	 * 
	 */
	public static final class OssConfig {
		/* 上传文件url */
		public String url;
		/* 文件密钥 */
		public String secret;

		/**
		 * 重载虚表，用作对象比较
		 */
		@Override
		public final boolean equals(Object object) {
			// Two objects are equal only when both url and secret match.
			if (object == this) {
				return true;
			} else {
				if (object == null) {
					return false;
				} else {
					if (object instanceof OssConfig) {
						OssConfig ex = (OssConfig) object;
						return url.equals(ex.url) && secret.equals(ex.secret);
					}
				}
				return false;
			}
		}

		// Matches equals, which compares the url first.
		@Override
		public final int hashCode() {
			return url.hashCode();
		}

		/**
		 * override mehtod
		 * 
		 * @return string of the object
		 */
		@Override
		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("url:").append(url).append("\r\n");
			sb.append("secret:").append(secret).append("\r\n");
			return sb.toString();
		}
	}

	/**
	 * Holds the "ft" limits. parseFileRestrictions also stores them in SettingsCache under
	 * image_max_size, image_suffix, file_max_size, voice_suffix, voice_duration, video_suffix and
	 * video_duration.
	 */
	public static final class FileRestrictions {
		public int imageMaxSize;
		public String imageSuffix;
		public int fileMaxSize;
		public String voiceSuffix;
		public int voiceDuration;
		public String videoSuffix;
		public int videoDuration;

		/**
		 * override mehtod
		 * 
		 * @return string of the object
		 */
		@Override
		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("imageMaxSize:").append(imageMaxSize).append("\r\n");
			sb.append("imageSuffix:").append(imageSuffix).append("\r\n");
			sb.append("fileMaxSize:").append(fileMaxSize).append("\r\n");
			sb.append("voiceSuffix:").append(voiceSuffix).append("\r\n");
			sb.append("voiceDuration:").append(voiceDuration).append("\r\n");
			sb.append("videoSuffix:").append(videoSuffix).append("\r\n");
			sb.append("videoDuration:").append(videoDuration).append("\r\n");
			return sb.toString();
		}
	}

	/**
	 * 目标服务器配置类
	 * 
	 */
	public static final class Endpoint {
		/* 接口地址 */
		public String host;
		/* 端口号 */
		public int port;

		/**
		 * override mehtod
		 * 
		 * @return string of the object
		 */
		@Override
		public final String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("ip:").append(host).append(",port:").append(port);
			return sb.toString();
		}
	}

	/**
	 * 构造函数
	 */
	private Server() {
		// SettingsCache is created here because parseFileRestrictions later writes through its
		// context. Creating it requires JXApplication's context.
		super();

		// 确保设置缓存已初始化
		SettingsCache.getInstance();
		// Host and port are fixed here, and fetchDms is their only reader in this class.
		endpoint.host = "api.im-cloud.example";
		SettingsCache.getInstance();
		endpoint.port = 443;
	}
}

/*
 * Defines the SDK's numeric result codes as int constants: general codes at the top level, and
 * area-specific codes in nested interfaces such as Login, Contact, Message, GroupChat, ChatRoom,
 * Call and Mcs. Each area takes its own numeric band: Login 1100s, Contact 1200s, Message 1300s,
 * GroupChat 1400s, Call 1600s, Mcs 1700/1800s and ChatRoom 1900s. No two constants in the file
 * share a value, so a bare int identifies one condition. Some names repeat across groups, for
 * example CONNECTION_DISCONNECTED (1010 and 1614) and FORBIDDEN (1400 and 1900), so callers must
 * qualify them. parseError is the one method; it turns a Smack XMPPError into one of these codes.
 */
package com.quavenia.im;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * Holds only static constants and one static method, so it is used without creating an instance.
 */
public class JXErrorCode {
	
	/* 默认 */
	public static final int OTHER                           = 9999;

	/**
	 * Zero marks success, apart from every failure code, which are all four digits.
	 */
	public static final int SUCCESS							= 0;
	/**
	 * The top-level failure codes run contiguously from 1001 to 1018 and cover connection, server,
	 * account and naming-limit failures shared by every area.
	 */
	public static final int NETWORK_DISCONNECTED			=1001;
	public static final int NETWORK_TIMEOUT         		=1002;
	public static final int SDK_INTERNAL                	=1003;
    public static final int LOGIN_CONFLICT                  =1004;
    public static final int SERVER_INTERNAL                 =1005;
    public static final int SERVER_SHUTDOWN                 =1006;
    public static final int PASSWORD_MODIFIED               =1007;
    public static final int USER_REMOVED                    =1008;
    public static final int NO_CONNECTION                   =1009;
    public static final int CONNECTION_DISCONNECTED         =1010;
    public static final int USERNAME_EXIST                  =1011;
    public static final int USERNAME_ILLEGAL_CHARACTER      =1012;
    public static final int APPKEY_NOT_EXIST                =1013;
    public static final int ORGNAME_NOT_EXIST               =1014;
    public static final int GROUPSUBJECT_ILLEGAL_CHARACTER  =1015;
    public static final int GROUP_MEMBER_OVER_MAX           =1016;
    public static final int GROUP_SUBJECT_OVER_20_CHARACTER =1017;
    public static final int USER_NICKNAME_OVER_15_CHARACTER =1018;

    /* 将XMPP错误转换为错误码，服务不可用视为对方拒收 */
    public static int parseError(XMPPError error) {
        // Starts from OTHER (9999) so that any condition without a case below still yields a
        // defined code.
        int code = OTHER;
        // A null error throws NullPointerException here, before any code is chosen.
        switch (error.getCondition()) {
            // Only service_unavailable is mapped. It becomes Message.RECEIVER_REJECTED (1317), so
            // a send refused because the peer's service is unavailable is reported as the receiver
            // rejecting it.
            case service_unavailable:
                code = Message.RECEIVER_REJECTED;
                break;
            // Every other condition keeps the 9999 set above, so callers cannot tell those
            // conditions apart by this code.
            default:
                break;
        }
        return code;
    }
	
	/**
	 * Login-stage validation and credential failures, numbered 1100 to 1106.
	 */
	public static interface Login{
		/* 用户名为空 */
		public static final int USERNAME_EMPTY  = 1100;

		/* 密码为空 */
		public static final int PASSWORD_EMPTY  = 1101;
		
		/* 用户名不存在 */
		public static final int USERNAME_NOT_EXIST  = 1102;
		
		/* 密码错误，未匹配到正确用户 */
		public static final int PASSWORD_ERROR  = 1103;
		
		/* 用户名或密码错误 */
		public static final int INVALID_USERNAME_OR_PASSWORD  = 1104;
		
		/* 邮箱为空 */
		public static final int EMAIL_EMPTY  = 1105;

		/*座席超过限制*/
		public static final int AGENT_LIMITED = 1106;
		
	}
	
	/**
	 * Contact-list conflicts, numbered 1200 to 1202.
	 */
	public static interface Contact{
		/* 添加联系人冲突 */
		public static final int ADD_FRIEND_CONFLICT     = 1200;
		/* 不是你的好友 */
		public static final int NOT_YOUR_FRIEND         = 1201;
		/* 拉黑与设置为好友冲突 */
		public static final int BLACKLIST_CONFLICT      = 1202;
	}
	
	/**
	 * Group-chat failures, numbered 1400 to 1405. FORBIDDEN here is 1400, distinct from
	 * ChatRoom.FORBIDDEN (1900).
	 */
	public static interface GroupChat{
		/* 禁止群组操作 */
		public static final int FORBIDDEN	            = 1400;
		/* 用户不存在该群组 */
		public static final int USER_NOTEXIST_INROOM    = 1401;
		/* 已经存在相同昵称 */
		public static final int SAME_NICKNAME           = 1402;
		/* 私有群组禁止申请加入 */
		public static final int PRIVATE_GROUP_BAN_APPLY = 1403;
		/* 群组不存在 */
		public static final int ROOM_NOT_EXIST          = 1404;
		/* 群主昵称超过20字符 */
               public static final int NICKNAME_LENGTH_OVER_20_CHARACTER = 1405;
		
	}
	
	/**
	 * Chat-room failures, numbered 1900 and 1901.
	 */
	public static interface ChatRoom{
		/* 禁止聊天室操作 */
		public static final int FORBIDDEN	            = 1900;
		/* 不允许该操作 */
		public static final int NOT_ALLOWED				= 1901;
	}
	
	/**
	 * Declares no constants, so JXErrorCode.Conference names no code.
	 */
	public static interface Conference{
	    
	}
	
	/**
	 * Call failures: 1600 for an unreachable callee, then 1610 to 1615 for the ways a call ends.
	 * This CONNECTION_DISCONNECTED is 1614, not the top-level 1010.
	 */
	public static interface Call{
		/* 被叫方的 userId 不在线、不存在，无法建立 push 通道 */
		public static final int CALLEE_OFFLINE = 1600;
		/* 被叫方拒绝 */
		public static final int CALLEE_DECLINED = 1610;
		/* acd/callthrough 挂机 */
		public static final int HANGUP = 1611;
		/* 拨打方主动取消呼叫 */
		public static final int CALLER_CANCEL = 1612;
		/* 呼叫超时 */
		public static final int TIMEOUT = 1613;
		/* 长时间未接收心跳包，连接可能已断开 */
		public static final int CONNECTION_DISCONNECTED = 1614;
		/* 呼叫时长超限，呼叫被强制挂机 */
		public static final int Be_Block_Out = 1615;

	}
	
	/**
	 * Message send and file-transfer failures, numbered 1300 to 1321 with no gaps. The constants
	 * are not declared in numeric order; 1314 sits last as CONVERSATION_NOT_FOUND.
	 */
	public static interface Message{
		/* 发送消息类型未定义 */
		public static final int TYPE_NOT_DEFINED = 1300;
		/* 发送消息类型与消息对象不匹配 */
		public static final int MESSAGE_OBJECT_MISMATCH = 1303;
		/* 消息体内容为空 */
		public static final int TEXT_EMPTY = 1305;
		/* 发送消息无标题 */
		public static final int TITLE_EMPTY = 1304;
		/* 发送消息的聊天类型未定义 */
		public static final int CHAT_TYPE_NOT_DEFINED = 1301;
		/* 发送消息的聊天类型不被允许，如空闲排队不能聊天，漫游消息可以不能发送 */
        public static final int CHAT_TYPE_NOT_ALLOWED = 1302; 
        /* 文件不存在 */
        public static final int FILE_NOT_EXIST = 1306;
        /* 文件大小为0 */
        public static final int FILE_EMPTY = 1307;
        /* 错误的文件类型 */
        public static final int FILE_TYPE_MISMATCH = 1308;
        /* 文件大小超过限制 */
        public static final int FILE_SIZE_EXCEEDED = 1309;
        /* 音频时长超过限制 */
        public static final int RECORD_DURATION_EXCEEDED = 1310;
        /* 缩略图不存在 */
        public static final int THUMB_NOT_EXIST = 1311;
        /* 缩略图内容为空 */
        public static final int THUMB_EMPTY = 1312;
        /* 缩略图处理失败 */
        public static final int THUMB_FAILED = 1313;
        /*上传文件失败 */
        public static final int UPLOAD_FAILED = 1315;
        /*下载文件失败 */
        public static final int DOWNLOAD_FAILED = 1316;
        /* 对方拒收 */
        public static final int RECEIVER_REJECTED = 1317;
        /* 不允许发送 */
        public static final int NOT_ALLOWED = 1318;
        /* 不是联系人 */
        public static final int NOT_CONTACT = 1319;
        /* 不是群成员 */
        public static final int NOT_MEMBER = 1320;
        /* 双方在黑名单中 */
        public static final int CONTACT_BLACKLIST = 1321;
        /* Conversation in imdb is not found */
        public static final int CONVERSATION_NOT_FOUND = 1314;
    
    }
	
	/**
	 * @ClassName: Mcs
	 * @Description: 该类的多个常量表示由于客服的一些非常规原因导致客服服务不能被正常使用
	 */
	public static interface Mcs {
    	/* 不在服务中 */
        public static final int NOT_INSERVICE = 1700;
        /* 咨询技能组id为空 */
        public static final int SKILLS_ID_EMPTY = 1803;
        /* 咨询技能组id不存在 */
        public static final int SKILLS_ID_NOT_EXIST = 1701;
        /* 同时接入超过限制 */
        public static final int OVER_MAX_ACCESS = 1801;
        /* 无效的接入行为 */
        public static final int INVALID_ACCESS = 1802;
        /* 恢复接入人工，接入人工已经在其他渠道上 */
        public static final int RECALL_OFFLINE = 1804;
        /* 用户初始化成功 */
        public static final int MCS_USER_INIT_SUCCESS = 1805;
        /* 多端登录不允许客服和群聊 */
        public static final int ENTER_GROUP_IN_OTHER = 1806;
        /* 拒绝恢复接入人工服务 */
        public static final int RECALL_REJECT = 1807;
        /* 转接人工，不在线 */
        public static final int TRANSFER_CUSTOMER_OFFLINE = 1808;
        /* 转接人工，人工技能组不存在或者没有在线的成员 */
        public static final int TRANSFER_GROUP_OFFLINE = 1809;
        /* 客服未上线 */
        public static final int CUSTOMER_SERVICE_NOTONLINE = 1810;
        /* 客服未接起 */
        public static final int NOT_INWAITING = 1811;
        /* 不是机器人服务 */
        public static final int NOT_INSERVICE_WITH_ROBOT = 1812;
        /* 超过可服务客服坐席数 */
        public static final int OVER_ONLINE_AGENT = 1813;
        /* 客服未接起，可留言 */
        public static final int NOT_INSERVICE_WITH_LEAVE = 1814;
        /* 机器人未接起，可留言 */
        public static final int NOT_INSERVICE_WITH_LEAVE_ROBOT = 1815;
        /* 恢复接入需要确认 */
        public static final int RECALL_CONFIRM = 1816;
        /* 留言内容为空 */
        public static final int LEAVE_MSG_EMPTY = 1817;
        /* 留言内容超过限制 */
        public static final int LEAVE_MSG_OVER_LIMIT = 1818;
        /* 转接失败，客服繁忙 */
        public static final int TRANSFER_BUSY = 1819;
        /* 结束异常 */
        public static final int END_EXCEPTION = 1820;
        /* 正常结束 */
        public static final int END_NORMAL = 1821;
        /* 取消结束 */
        public static final int END_CANCEL = 1822;
        /* 超时结束 */
        public static final int END_TIMEOUT = 1823;
        /* 转接后结束 */
        public static final int END_TRANSFERED = 1824;
        /* 非法重复恢复接入 */
        public static final int RECALL_CONFLICT = 1826;
        /* 恢复人工时，排队还没有结束 */
        public static final int RECALL_INQUEUE = 1827;
        /* 同一评价内提交多次反馈 */
        public static final int HAS_EVALUATED = 1825;
        /* 后置处理不允许 */
        public static final int AFTER_WORK_NOT_ACCEPT = 1832;
        /* 排队超时 */
        public static final int TRANSFER_TIMEOUT = 1828;
        /* 获取未结束会话列表失败 */
        public static final int GET_UNCLOSE_CONVERSATION_FAILED = 1829;
        /* 获取客服昵称失败*/
        public static final int GET_CS_NICKNAME_FAILED = 1830;
    	/* 无技能组*/
        public static final int NO_SKILL_DATA = 1831;
        /* 客服结束会话*/
        public static final int CUSTOMER_CLOSE_SESSION = 1833;

    }
   
}

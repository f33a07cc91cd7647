/*
 * Shared string keys and int codes for intent extras, the preference file and its entries, and
 * message-content prefixes, kept as static constants with no behaviour.
 */
package com.quavenia.mcs.agentdemo;

/**
 * 常量
 */

public class DemoConstant {

    /** intent传递的变量 */
    public static final String INTENT_EXTRA_ANSWER = "answer";
    public static final String INTENT_EXTRA_USERNAME = "username";
    public static final String INTENT_EXTRA_CONVERSATION_ID = "conversationId";
    public static final String INTENT_EXTRA_CHANNEL = "channel";
    public static final String INTENT_EXTRA_SWITCH_WOKRGOUP = "switch_group";
    public static final String INTENT_EXTRA_NOTIFY = "notify";
    /**
     * These ints are extra values rather than keys, since intent extra keys are strings: 0 and 1
     * separate the SINGLECAHT and MCSCAHT chat kinds.
     */
    public static final int INTENT_EXTRA_SINGLECAHT = 0;
    public static final int INTENT_EXTRA_MCSCAHT = 1;
    public static final String INTENT_EXTRA_MESSAGE = "message";
    /**
     * The int constants in this class take 0 to 5 with no value repeated, so any two of them can
     * be compared in one switch without clashing.
     */
    public static final int INTENT_EXTRA_MESSAGE_HISTORY = 2;
    public static final String INTENT_EXTRA_VISITOR = "visitor";
    public static final String INTENT_EXTRA_CHATTYPE = "chatType";
    public static final int INTENT_EXTRA_TRANSFER_GROUP = 3;
    public static final int INTENT_EXTRA_TRANSFER_CUSTOMERSERVICE = 4;
    public static final int KNOWLEDGE_RESULT_CODE = 5;
    public static final String INTENT_EXTRA_CONFLICT = "conflict";
    public static final String INTENT_EXTRA_REMOVE = "userRemove";
    public static final String INTENT_EXTRA_TRANSFER_TYPE = "transferType";
    public static final String INTENT_EXTRA_SESSIONID = "sessionID";
    public static final String INTENT_EXTRA_HISTORY_VISITOR = "history_visitor";
    public static final String INTENT_EXTRA_HISTORY_CONVERSATION = "history_conversation";
    public static final String INTENT_EXTRA_PASSWORD_MODIFY = "password_modify";
    public static final String INTENT_EXTRA_ENTER_ERROR = "enter_error";
    public static final String INTENT_EXTRA_NICKNAME = "nickname";
    public static final String INTENT_EXTRA_ONLY_HISTORY = "onlyHistory";

    /**
     * SharedPreference
     */
    public static final String CONFIG = "jx_config";
    /**
     * Entry keys inside the preference file named by CONFIG; only the names are fixed here.
     */
    public static final String SP_USERNAME="jx_username";
    public static final String SP_PASSWORD="jx_password";
    public static final String SP_AUTO_LOGIN="isAutoLogin";

    /**
     * 表情
     */
    public static final String EXPRESSION_PREFIX = "expression_";

    /**
     * 微信消息
     */
    public static final String WECAHT_PREFIX = "wechat_";
    /**
     * WECAHT_PREFIX is this word followed by an underscore, so a prefixed string and the bare word
     * can be told apart.
     */
    public static final String WECAHT = "wechat";
}

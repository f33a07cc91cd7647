/*
 * Holds the state of one chat message: local and server ids, sender and receiver contacts, type,
 * direction, send status, chat type, read, burn and receipt flags, timestamp and a Hashtable of
 * extension attributes. It moves that state between memory, Android Parcels and the local
 * database. Type-specific work (deleting attachments, download and record checks) casts this to
 * FileMessage, ImageMessage, VideoMessage, VoiceMessage or RichTextMessage according to getType,
 * so the type must match the concrete class. writeToParcel and readFromParcel must keep the same
 * field order. setAsRead and setEvaluated change the in-memory flag first and then persist it
 * through MessageDao.
 */
package com.quavenia.im.chat.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.quavenia.im.chat.common.dao.MessageDao;
import com.quavenia.im.chat.common.entity.Contact;
import com.quavenia.im.chat.common.factory.ClientMode;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.util.FileUtils;
import com.quavenia.im.util.MediaDirectories;
import com.quavenia.im.util.cache.CachedSizeable;
import com.quavenia.im.util.cache.CachedSizeException;
import com.quavenia.im.util.cache.SizeCalculator;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JXMessage implements Parcelable, CachedSizeable {

    /**
     * 消息状态
     */
    public enum Status {

        /**
         * 发送中
         */
        SENDING(1),

        /**
         * 已发送
         */
        SENDED(2),

        /**
         * 已送达
         */
        DELIVERED(3),

        /**
         * 发送失败
         */
        FAILED(4),

        /**
         * 消息被拒绝
         */
        REJECTED(5),

        /**
         * 正在下载
         */
        DOWNLOADING(6);

        /**
         * Stored numeric code; it starts at 1 and differs from ordinal(), so SENDING has ordinal 0
         * but value 1.
         */
        private int value = 0;

        private Status(int value) {
            this.value = value;
        }

        /**
         * Maps a stored numeric code back to a constant; any code outside 1..6 gives null. This
         * overloads the generated valueOf(String), which works on names and is the one
         * readFromParcel uses.
         */
        public static Status valueOf(int value) {
            switch (value) {
                case 1:
                    return SENDING;
                case 2:
                    return SENDED;
                case 3:
                    return DELIVERED;
                case 4:
                    return FAILED;
                case 5:
                    return REJECTED;
                case 6:
                    return DOWNLOADING;
                default:
                    return null;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * 消息类型
     */
    public enum Type {

        /**
         * 文字消息
         */
        TEXT(1),

        /**
         * 图片消息
         */
        IMAGE(2),

        /**
         * 语音消息
         */
        VOICE(3),

        /**
         * 视频消息
         */
        VIDEO(4),

        /**
         * 位置消息
         */
        LOCATION(5),

        /**
         * 名片消息
         */
        VCARD(6),

        /**
         * 文件消息
         */
        FILE(7),

        /**
         * 富文本消息
         */
        RICHTEXT(8),

        /**
         * 系统通知消息
         */
        NOTIFICATION(9),

        /**
         * 语音通话消息
         */
        VOICE_CALL(10),

        /**
         * 视频通话消息
         */
        VIDEO_CALL(11),

        /**
         * 满意度评价消息
         */
        EVALUATION(12);

        private int value = 0;

        private Type(int value) {
            this.value = value;
        }

        /**
         * Unlike the other code lookups here, an unknown code falls back to TEXT instead of null,
         * so 0 or 13 both come back as TEXT.
         */
        public static Type valueOf(int value) {
            switch (value) {
                case 1:
                    return TEXT;
                case 2:
                    return IMAGE;
                case 3:
                    return VOICE;
                case 4:
                    return VIDEO;
                case 5:
                    return LOCATION;
                case 6:
                    return VCARD;
                case 7:
                    return FILE;
                case 8:
                    return RICHTEXT;
                case 9:
                    return NOTIFICATION;
                case 10:
                    return VOICE_CALL;
                case 11:
                    return VIDEO_CALL;
                case 12:
                    return EVALUATION;
                default:
                    return TEXT;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * 消息流方向
     */
    public enum Direction {

        /**
         * 接收到的消息
         */
        RECEIVE(1),

        /**
         * 发出的消息
         */
        SEND(2),

        /**
         * 草稿
         */
        DRAFT(3);

        private int value = 0;

        private Direction(int value) {
            this.value = value;
        }

        /**
         * Any code outside 1..3 gives null, so callers must handle a missing direction.
         */
        public static Direction valueOf(int value) {
            switch (value) {
                case 1:
                    return RECEIVE;
                case 2:
                    return SEND;
                case 3:
                    return DRAFT;
                default:
                    return null;
            }
        }

        public final int value() {
            return this.value;
        }
    }

    /**
     * 会话类型
     */
    public enum ChatType {

        /**
         * 单聊消息
         */
        SINGLE_CHAT(1),

        /**
         * 多人消息
         */
        GROUP_CHAT(2),

        /**
         * 聊天室消息
         */
        CHATROOM(3),

        /**
         * 客服消息
         */
        CUSTOMER_SERVICE(4);

        private int value = 0;

        private ChatType(int value) {
            this.value = value;
        }

        /**
         * Any code outside 1..4 gives null.
         */
        public static ChatType valueOf(int value) {
            switch (value) {
                case 1:
                    return ChatType.SINGLE_CHAT;

                case 2:
                    return ChatType.GROUP_CHAT;

                case 3:
                    return ChatType.CHATROOM;

                case 4:
                    return ChatType.CUSTOMER_SERVICE;

                default:
                    return null;
            }
        }

        public final int value() {
            return this.value;
        }
    }


    /**
     * Database table name for stored messages; the Columns class below holds its column names.
     */
    public static final String TABLE_NAME="message";

    /**
     * Tag passed to JXLog calls from this class.
     */
    private final String mClassName = "message";


    /**自增序号*/
    private long id;

    /**所属会话的Id*/
    private long conversationId;

    /**消息来源*/
    private Contact from;

    /**消息目的地*/
    private Contact to;

    /**消息的类型*/
    private Type type;

    /**消息的方向*/
    private Direction direct;

    /**如果是发送的消息,表示消息的发送状态*/
    private Status status;

    /**会话类型*/
    private ChatType chatType;

    /**是否已读*/
    private int displayedFlag;

    /**1:已阅后即焚 0:未阅后即焚*/
    private int hasBeenBurned;

    /**阅后即焚值；-1:非阅后即焚消息*/
    private int barCycle = -1;

    /**消息ID*/
    private String messageId;

    /**是否需要送达回执*/
    private int deliveryRequired;

    /**是否需要已读回执*/
    private int displayRequired;

    /**消息时间*/
    private long date = System.currentTimeMillis();

    /**扩展消息属性*/
    Hashtable<String, Object> attributes = new Hashtable<String, Object>();

    /**消息进度*/
    private int progress = 0;

    /**消息所属会话的Id*/
    private String sessionId;


    /**
     * Package-private; a new message starts with barCycle -1 (not burn-after-read), date set to
     * the construction time and an empty attribute table.
     */
    JXMessage(){

    }

    /**
     * Used by CREATOR; every field comes from readFromParcel.
     */
    protected JXMessage(Parcel in){
        readFromParcel(in);
    }

    /**
     * Only the messageId is handed to the chat manager, so it must be set before calling.
     */
    public void burn() {
        JXChatManager.getInstance().burnMessage(this.messageId);
    }

    /**
     * Image-bearing types go through deleteImage, which deletes the thumbnail and then calls
     * deleteFile; VOICE, FILE and VCARD go straight to deleteFile; other types delete nothing.
     * type must be non-null, because a switch on a null enum throws NullPointerException.
     */
    void deleteAttachment() {
        switch (getType()) {
            case IMAGE:
            case VIDEO:
            case RICHTEXT:
                deleteImage();
                break;

            case VOICE:
            case FILE:
            case VCARD:
                deleteFile();
                break;
        }
    }

    /**
     * Casts this to FileMessage, so it may only run on such messages. The local file is removed
     * only when isRecord ends up true: received messages always; sent VOICE or VIDEO according to
     * their own record flag; any other sent type keeps its file. For example, a sent FILE message
     * keeps its local copy, while a received one has it deleted.
     */
    void deleteFile() {

        String fileUrl = ((FileMessage)this).getLocalUrl();

        boolean isRecord = false;

        if(isReceive()){
            isRecord = true;
        }

        else{
            switch (getType()) {
                case VOICE:
                    isRecord = ((VoiceMessage)this).isRecord();
                    break;
                case VIDEO:
                    isRecord = ((VideoMessage)this).isRecord();
                    break;
            }
        }

        if(isRecord){
            FileUtils.deleteFile(fileUrl);
        }

    }

    /**
     * Picks the thumbnail path by type (RICHTEXT uses its local thumbnail), deletes that file and
     * then runs deleteFile for the main attachment under the same rules as above.
     */
    void deleteImage() {

        String thumbImgUrl = null;

        switch (getType()) {
            case IMAGE:
                thumbImgUrl = ((ImageMessage)this).getThumbnailUrl();
                break;

            case VIDEO:
                thumbImgUrl = ((VideoMessage)this).getThumbnailUrl();
                break;

            case RICHTEXT:
                thumbImgUrl = ((RichTextMessage)this).getLocalThumbnailUrl();
                break;

        }

        FileUtils.deleteFile(thumbImgUrl);
        deleteFile();

    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0x0;
    }

    /**
     * When messageId is set, equality is by messageId alone and obj is cast to JXMessage; without
     * a messageId it falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }

        if(this.messageId != null){
            return this.messageId.equals(((JXMessage)obj).messageId);
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Matches equals: messages with the same messageId share a hash; otherwise identity.
        if(this.messageId != null){
            return this.messageId.hashCode();
        }

        return super.hashCode();
    }

    /**
     * Only customer-service messages can come from a robot; for those the ROBOT attribute must be
     * stored as a Boolean true, and a missing or differently typed value reads as false.
     */
    public boolean fromRobot() {

        if (ChatType.CUSTOMER_SERVICE != getChatType()) {
            return false;
        } else {
            return getBooleanAttribute(
                    JXMessageAttribute.ROBOT.value(),
                    false);
        }
    }


    /**
     * Returns the live table, not a copy, so changes made by callers change this message and what
     * gets parceled.
     */
    public Hashtable<String, Object> getAttributes() {
        return this.attributes;
    }

    public int getBarCycle() {
        return barCycle;
    }

    /**
     * 获取boolean类型的属性值
     * @param attrKey         属性Key
     * @param defaultValue   默认值
     * @return  属性的值;没有属性则返回默认值
     */
    public boolean getBooleanAttribute(String attrKey,
                                       boolean defaultValue) {

        // The stored object must be a Boolean. Any other type, or a missing key, yields
        // defaultValue.
        Object propertyObj = getAttributes().get(attrKey);

        if (propertyObj == null || !(propertyObj instanceof Boolean)) {
            return defaultValue;
        } else {
            return (Boolean) propertyObj;
        }
    }

    public int getBurned() {
        return hasBeenBurned;
    }

    /**
     * Adds fixed byte counts for the primitive fields to SizeCalculator's estimates for the
     * reference fields (from, to, messageId, attributes, sessionId). A CachedSizeException from
     * SizeCalculator is not caught and reaches the caller.
     */
    @Override
    public int getCachedSize() throws CachedSizeException {
        int size = 0;

        size += 44;

        size += SizeCalculator.sizeOf(this.from);

        size += SizeCalculator.sizeOf(this.to);

        size += SizeCalculator.sizeOf(this.messageId);

        size += 4;

        size += 4;

        size += 8;

        size += SizeCalculator.sizeOf(this.attributes);

        size += SizeCalculator.sizeOf(this.sessionId);

        return size;
    }

    public ChatType getChatType(){
        return chatType;
    }

    public long getConversationId() {
        return conversationId;
    }


    public long getDate() {
        return this.date;
    }

    public int getDeliveryRequired() {
        return deliveryRequired;
    }

    public Direction getDirect() {
        return this.direct;
    }

    public int getDisplayRequired() {
        return displayRequired;
    }

    /**
     * 获取消息是否已读状态。 0：未读； 1：已读
     */
    public int getDisplayed() {
        return displayedFlag;
    }


    /**
     * 获取double类型的属性值
     * @param attrKey         属性Key
     * @param defaultValue   默认值
     * @return  属性的值(double);没有属性则返回默认值
     */
    public double getDoubleAttribute(String attrKey,
                                     double defaultValue) {

        Object propertyObj = getAttributes().get(attrKey);

        if (propertyObj == null || !(propertyObj instanceof Double)) {
            return defaultValue;
        } else {
            return (Double) propertyObj;
        }
    }

    /**
     * Returns null when no sender contact is set; otherwise only the username part of the Contact.
     */
    public String getFrom() {
        return this.from == null ? null : this.from.getUsername();
    }

    /**
     * In agent client mode, single chats show the SENDER_NICKNAME attribute instead of the
     * account. That value is cast to String and is null when the attribute is missing. Every other
     * case shows the sender username.
     */
    public String getFromDisplay() {

        if (ClientMode.isAgent()
                && ChatType.SINGLE_CHAT == chatType) {
            return (String)getAttributes()
                    .get(JXMessageAttribute.SENDER_NICKNAME.value());
        }else {
            return getFrom();
        }

    }

    /**
     * 获取消息在本地数据库上的Id
     */
    public long getId() {
        return this.id;
    }

    /**
     * 获取int类型的属性值
     * @param attrKey         属性Key
     * @param defaultValue   默认值
     * @return  属性的值(int);没有属性则返回默认值
     */
    public int getIntAttribute(String attrKey,
                               int defaultValue) {

        // Needs an Integer exactly; a value put with setAttributes(key, long) is a Long and so
        // yields defaultValue here.
        Object propertyObj = getAttributes().get(attrKey);

        if (propertyObj == null || !(propertyObj instanceof Integer)) {
            return defaultValue;
        } else {
            return (Integer) propertyObj;
        }
    }

    /**
     * 获取long类型的属性值
     * @param attrKey         属性Key
     * @param defaultValue   默认值
     * @return  属性的值(long);没有属性则返回默认值
     */
    public long getLongAttribute(String attrKey,
                                 long defaultValue) {

        // Matching is by exact boxed type: setAttributes(key, 5) picks the int overload and stores
        // an Integer, so getLongAttribute(key, 0L) then returns 0L, not 5.
        Object propertyObj = getAttributes().get(attrKey);

        if (propertyObj == null || !(propertyObj instanceof Long)) {
            return defaultValue;
        } else {
            return (Long) propertyObj;
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public int getProgress() {
        return progress;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * 获取short类型的属性值
     * @param attrKey         属性Key
     * @param defaultValue   默认值
     * @return  属性的值(short);没有属性则返回默认值
     */
    public short getShortAttribute(String attrKey,
                                   short defaultValue) {

        // Only values stored through the short overload are Shorts; a literal passed without a
        // cast goes in as an Integer and is not found here.
        Object propertyObj = getAttributes().get(attrKey);

        if (propertyObj == null || !(propertyObj instanceof Short)) {
            return defaultValue;
        } else {
            return (Short) propertyObj;
        }
    }

    public Status getStatus() {
        // An unset status reads as SENDING. writeToParcel also goes through this method, so this
        // default applies there too.
        return status==null?Status.SENDING:status;
    }

    /**
     * 获取String类型的属性值
     * @param attrKey         属性Key
     * @param defaultValue   默认值
     * @return  属性的值;没有属性则返回默认值
     */
    public String getStringAttribute(String attrKey,
                                     String defaultValue) {

        Object propertyObj = getAttributes().get(attrKey);

        // A null passed to setAttributes(String, String) was stored as the text "null", so it
        // comes back as "null" here rather than as defaultValue.
        if (propertyObj == null || !(propertyObj instanceof String)) {
            return defaultValue;
        } else {
            return (String)propertyObj;
        }
    }

    /**
     * Null when no receiver contact is set.
     */
    public String getTo(){
        return to==null?null:to.getUsername();
    }

    public Type getType() {
        return this.type;
    }

    /**
     * 若消息的hasBeenBurned为1；则表示已被阅后即焚
     */
    public boolean hasBeenBurned() {
        return 1 == this.hasBeenBurned;
    }

    /**
     * Evaluation messages reuse the hasBeenBurned flag as their "already evaluated" marker; every
     * other type reports false.
     */
    public boolean hasEvaluated() {
        return isEvaluation() ? hasBeenBurned() : false;
    }

    /**
     * 判断是否为阅后即焚消息
     */
    public boolean isBurnAfterRead() {
        // -1 (NO_BURN_AFTER_READ) marks an ordinary message; any value from 0 upward, including 0,
        // counts as burn-after-read.
        return barCycle >= 0;
    }

    public boolean isDeliveryRequired() {
        return 1 == deliveryRequired;
    }

    public boolean isDisplayRequired() {
        return 1 == displayRequired;
    }

    public boolean isDisplayed() {
        return 1 == displayedFlag;
    }

    /**
     * 判断消息的下载状态。<br>
     *
     * 注意:目前只有图片和视频消息需要做下载;其它类型的消息暂时都返回true.<p>
     * 详见:{@link ImageMessage} {@link VideoMessage}
     *
     * @return true：已被下载；false：未被下载
     */
    public boolean isDownload(){

        // Never changed below, so reaching the end of the method means "not downloaded".
        boolean isDownload = false;

        try{

            long filesize = 0;

            String directoryPath = null;
            String remoteUrl = null;

            switch (getType()) {
                case IMAGE:
                    remoteUrl = ((ImageMessage)this).getRemoteUrl();
                    filesize = ((ImageMessage)this).getFilesize();
                    directoryPath = MediaDirectories.getInstance().imageDir.getAbsolutePath();
                    break;

                case VIDEO:
                    remoteUrl = ((VideoMessage)this).getRemoteUrl();
                    filesize = ((VideoMessage)this).getFilesize();
                    directoryPath = MediaDirectories.getInstance().videoDir.getAbsolutePath();
                    break;

                // Other types need no download and report true.
                default:
                    return true;
            }


            // With no remote URL there is nothing to fetch, so the message counts as downloaded.
            if(TextUtils.isEmpty(remoteUrl)){
                JXLog.w(JXLog.Module.message, mClassName, "download", "message remote url is empty");
                return true;
            }


            // The remote URL string is used as the file name inside the image or video media
            // directory.
            String filepath = directoryPath + "/" + remoteUrl;
            File destFile = new File(filepath);

            // Counts as downloaded only when the file exists and its length equals the expected
            // size exactly; a 500-byte partial file for a 1000-byte image returns false.
            if(destFile.exists() && destFile.length() == filesize){

                JXLog.i(JXLog.Module.message, mClassName, "download", "download file success, has download alread.");

                return true;
            }

        }catch (Exception e){
            JXLog.e(JXLog.Module.message, mClassName, "download", "id=" + getMessageId());
            JXLog.e(JXLog.Module.message, mClassName, "download", e.getMessage(), e);
            return true;
        }

        return isDownload;
    }

    /**
     * 判断消息的类型是否为满意度评价消息类型
     */
    public boolean isEvaluation() {
        return Type.EVALUATION == getType();
    }

    /**
     * A missing APP_NAME attribute reads as "" and gives false; only the exact text mcs gives
     * true.
     */
    public boolean isFromMcsAgent(){
        return "mcs".equals(getStringAttribute(JXMessageAttribute.APP_NAME.value(), ""));
    }

    /**是否已读*/
    public boolean isRead() {
        return 1 == displayedFlag;
    }


    /**
     * 判断消息是否是接收到的消息。
     *
     * @return 返回true表示接收到的消息；false：表示不是接收到的消息
     */
    public boolean isReceive(){
        return Direction.RECEIVE == direct;
    }

    /** 录音消息是否录制完成；
     * 录音消息为接收方向时：一定为录制完成；为发送方向时：取决于{isRecord}项的值
     *
     * 其它类型消息返回false.<br>
     *
     * @return	true:录制完成； false 录制中
     */
    public boolean isRecord(){

        boolean isRecord = false;

        if(Type.VOICE == getType()){
            // Received voice messages count as complete; for sent ones the VoiceMessage's own flag
            // decides.
            isRecord = isReceive() ? true : ((VoiceMessage)this).isRecord();
        }

        else if(Type.VIDEO == getType()){
            isRecord = isReceive() ? true : ((VideoMessage)this).isRecord();
        }

        return isRecord;
    }

    /**
     * 判断消息的方向是否为发出去的;{@link Direction#SEND}
     *
     * @return 返回true表示发送的消息；false：表示不是发送的消息
     */
    public boolean isSend(){
        return Direction.SEND == direct;
    }

    /**
     * 判断消息是否为文本消息;
     * @return  返回true文本消息
     */
    public boolean isTextMessage() {
        return Type.TEXT == type;
    }

    /**
     * Must read in exactly the order writeToParcel writes. Enum fields are restored by name
     * through the generated valueOf(String), which throws IllegalArgumentException for an unknown
     * name. The attribute table is then rebuilt from three sections: JSON objects, JSON arrays and
     * the plain-value map.
     */
    public void readFromParcel(Parcel in){
        id = in.readLong();
        conversationId = in.readLong();
        type = Type.valueOf(in.readString());
        direct = Direction.valueOf(in.readString());
        status = Status.valueOf(in.readString());
        chatType = ChatType.valueOf(in.readString());
        displayedFlag = in.readInt();
        hasBeenBurned = in.readInt();
        barCycle = in.readInt();
        messageId = in.readString();
        deliveryRequired = in.readInt();
        displayRequired = in.readInt();
        date = in.readLong();
        from = in.readParcelable(Contact.class.getClassLoader());
        to = in.readParcelable(Contact.class.getClassLoader());
        // Replaces any existing table, so attributes set before this call are dropped.
        attributes = new Hashtable<String, Object>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            JSONObject value = null;
            try {
                // A string that fails to parse is reported through printStackTrace and leaves
                // value null.
                value = new JSONObject(in.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributes.put(key, value);
        }
        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            JSONArray value = null;
            try {
                value = new JSONArray(in.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attributes.put(key, value);
        }
        Hashtable<String, Object> temp = new Hashtable<String, Object>();
        // readMap with a null class loader fills the plain values; putAll then merges them over
        // the JSON entries already read.
        in.readMap(temp, null);
        attributes.putAll(temp);
    }

    /**
     * 改变消息的已读状态为已读.
     */
    public void setAsRead() {
        // The database is updated only on the first call, while the displayed receipt is sent for
        // every received message, even one that is already read. Any exception is logged and
        // swallowed, so the in-memory flag may already be 1 when persisting fails.
        try {

            if (!isRead()) {

                setDisplayed(1);

                JXEntityFactory.getInstance().getMessageDao();
                MessageDao.markAsRead(getId());
            }

            if (isReceive()) {
                JXChatManager.getInstance().sendDisplayedReceipt(this);
            }

        } catch (Exception e) {
            JXLog.e(JXLog.Module.message, mClassName, "setread", e.getMessage(), e);
        }

    }

    /**
     * 设置扩展属性值
     * @param property 属性Key的值
     * @param value     扩展属性值
     */
    public void setAttributes(String property,
                              double value) {
        // Creates a fresh table if the field is null before storing the Double.
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(property, value);
    }

    /**
     * 设置扩展属性值
     * @param property 属性Key的值
     * @param value     扩展属性值
     */
    public void setAttributes(String property,
                              int value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        // Stored as an Integer, so it is read back only by getIntAttribute.
        attributes.put(property, value);
    }

    /**
     * 设置扩展属性值
     * @param property 属性Key的值
     * @param value     扩展属性值
     */
    public void setAttributes(String property,
                              long value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(property, value);
    }

    /**
     * 设置扩展属性值
     * @param property 属性Key的值
     * @param value     扩展属性值
     */
    public void setAttributes(String property,
                              String value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        // Hashtable does not accept null values, so a null string is stored as the text "null"
        // instead.
        if (value == null){
            value = "null";
        }
        attributes.put(property, value);
    }

    /**
     * 设置扩展属性值
     * @param property 属性Key的值
     * @param value     扩展属性值
     */
    public void setAttributes(String property,
                              short value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        // Stored as a Short; it is readable only through getShortAttribute.
        attributes.put(property, value);
    }

    /**
     * 设置扩展属性值
     * @param property 属性Key的值
     * @param value     扩展属性值
     */
    public void setAttributes(String property,
                              boolean value) {
        if (attributes == null) {
            attributes = new Hashtable<String, Object>();
        }
        // Stored as a Boolean, the form getBooleanAttribute and fromRobot expect.
        attributes.put(property, value);
    }

    public void setBarCycle(int barCycle) {
        this.barCycle = barCycle;
    }

    public void setBurned(int hasBeenBurned) {
        this.hasBeenBurned = hasBeenBurned;
    }

    public void setChatType(ChatType type) {
        this.chatType = type;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDeliveryRequired(int deliveryRequired) {
        this.deliveryRequired = deliveryRequired;
    }

    /**
     * 设置消息的方向
     */
    public void setDirect(Direction direction){
        this.direct = direction;
    }

    public void setDisplayRequired(int displayRequired) {
        this.displayRequired = displayRequired;
    }

    /**
     * 设置消息是否已读
     * @param displayed 1：已读；0：未读
     */
    public void setDisplayed(int displayed) {
        displayedFlag = displayed;
    }

    /**
     * 改变消息评价标识为已评价
     */
    public void setEvaluated() {
        // Runs only once per evaluation message: the flag goes to 1 in memory and then
        // MessageDao.updateBurned persists it; a second call does nothing.
        if (isEvaluation() && !hasEvaluated()) {
            hasBeenBurned = 1;
            JXEntityFactory.getInstance().getMessageDao();
            MessageDao.updateBurned(this);
        }
    }

    public void setFrom(String from) {
        // Replaces any previous sender with a new Contact that carries only the username.
        Contact contact = new Contact();
        contact.setUsername(from);
        this.from = contact;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * 设置消息服务器端的Id
     */
    void setMessageId(String messageId) {
        // messageId drives equals and hashCode, so changing it while the message is a key in a
        // hash-based collection makes that entry unreachable.
        this.messageId = messageId;
    }

    /**不是阅后即焚消息*/
    public void setNotBurnAfterRead(){
        // -1 is the same value as NO_BURN_AFTER_READ and the initial barCycle.
        barCycle = -1;
    }

    /**
     * 设置多媒体消息的进度
     */
    public void setProgress(int progress){
        this.progress = progress;
    }

    /**
     * 设置消息接收者的ID帐号
     * @param user       用户id
     */
    public void setReceiver(String user){
        // Alias for setTo; it also builds a new Contact that carries only the username.
        setTo(user);
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 设置消息的发送状态
     * @param status    消息的发送状态
     * @see JXMessage.Status
     */
    public void setStatus(Status status){
        this.status = status;
    }

    public void setTo(String to) {
        // Replaces any previous receiver with a new Contact that carries only the username.
        Contact contact = new Contact();
        contact.setUsername(to);
        this.to = contact;
    }

    public void setType(Type type){
        this.type = type;
    }

    @Override
    public String toString() {
        // Reads the raw status field, so an unset status prints as null here even though getStatus
        // reports SENDING.
        StringBuffer stringBuffer = new StringBuffer(64);
        stringBuffer.append("JXMessage{")
                .append("id:").append(id)
                .append(",conversationId:").append(conversationId)
                .append(",from:").append(from==null?"null":from.getUsername())
                .append(",to:").append(to==null?"null":to.getUsername())
                .append(",type:").append(type==null?"null":type.name())
                .append(",direct:").append(direct==null?"null":direct.name())
                .append(",status:").append(status==null?"null":status.name())
                .append(",displayed:").append(displayedFlag)
                .append(",chatType:").append(chatType==null?"null":chatType.name())
                .append(",messageId:").append(messageId)
                .append(",barCycle:").append(barCycle)
                .append(",sessionId:").append(sessionId)
                .append("}");

        return stringBuffer.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(conversationId);
        // type, direct and chatType must be set before parceling, since name() is called on each.
        // Status is written through getStatus, so an unset status is written as SENDING.
        dest.writeString(type.name());
        dest.writeString(direct.name());
        dest.writeString(getStatus().name());
        dest.writeString(chatType.name());
        dest.writeInt(displayedFlag);
        dest.writeInt(hasBeenBurned);
        dest.writeInt(barCycle);
        dest.writeString(messageId);
        dest.writeInt(deliveryRequired);
        dest.writeInt(displayRequired);
        dest.writeLong(date);
        dest.writeParcelable(from, flags);
        dest.writeParcelable(to, flags);
        // Attributes are split into JSON objects, JSON arrays and other values, because Parcel
        // cannot marshal JSONObject or JSONArray directly; those two are written as strings.
        // Entries with null values are skipped.
        Hashtable<String, Object> baseValues = new Hashtable<String, Object>();
        Iterator<Map.Entry<String, Object>> iterator = attributes.entrySet().iterator();
        List<Pair<String, JSONObject>> json = new ArrayList<Pair<String, JSONObject>>();
        List<Pair<String, JSONArray>> jsonArray = new ArrayList<Pair<String, JSONArray>>();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            if (item.getValue() != null) {
                if (item.getValue() instanceof JSONObject) {
                    json.add(Pair.create(item.getKey(), (JSONObject) item.getValue()));
                } else if (item.getValue() instanceof JSONArray) {
                    jsonArray.add(Pair.create(item.getKey(), (JSONArray) item.getValue()));
                } else {
                    baseValues.put(item.getKey(), item.getValue());
                }
            }
        }
        // Each JSON section is written as a count followed by key and string pairs, in the order
        // readFromParcel expects: objects, then arrays, then the map.
        dest.writeInt(json.size());
        for (Pair<String, JSONObject> item : json) {
            dest.writeString(item.first);
            dest.writeString(item.second.toString());
        }
        dest.writeInt(jsonArray.size());
        for (Pair<String, JSONArray> item : jsonArray) {
            dest.writeString(item.first);
            dest.writeString(item.second.toString());
        }
        // Holds the remaining values (strings, numbers, booleans), which writeMap marshals by
        // type.
        dest.writeMap(baseValues);
    }

    /**
     * createFromParcel builds a plain JXMessage through the Parcel constructor; newArray returns
     * an array of the requested length filled with nulls.
     */
    public static final Creator<JXMessage> CREATOR = new Creator<JXMessage>() {

        @Override
        public JXMessage createFromParcel(Parcel source) {
            return new JXMessage(source);
        }

        @Override
        public JXMessage[] newArray(int size) {
            return new JXMessage[size];
        }

    };


    /**消息的字段名*/
    public static class Columns {

        /** 表字段：主键Id */
        public static final String ID = "_id";

        /** 表字段：会话唯一标识 */
        public static final String CONVERSATION_ID = "conversation_id";

        /** 表字段：对方帐号 */
        public static final String USERNAME = "username";

        /** 表字段：消息类型 */
        public static final String MESSAGE_TYPE = "msg_type";

        /** 表字段：消息方向 */
        public static final String DIRECTION = "direction";

        /** 表字段：消息状态 */
        public static final String STATUS = "status";

        /** 表字段：会话类型 */
        public static final String CHAT_TYPE = "chat_type";

        /** 表字段：消息内容 */
        public static final String CONTENT = "content";

        /** 表字段：消息ID */
        public static final String MESSAGE_ID = "message_id";

        /** 表字段：消息阅后即焚值  */
        public static final String BARCYCLE = "burn";

        /** 表字段：消息是否送达回执 */
        public static final String DELIVERY_REQUIRED = "delivery_required";

        /** 表字段：消息是否需要已读回执 */
        public static final String DISPLAY_REQUIRED = "display_required";

        /** 表字段：消息是否已读 */
        public static final String DISPLAYED = "displayed";

        /** 表字段：消息是否已阅后即焚 0:否 1:是 */
        public static final String BURNED = "burned";

        /** 表字段：是否录制完成；发送方向的录音消息需要录制结束后才进行发送 */
        public static final String IS_RECORD = "record";

        /** 表字段：消息发送时间 */
        public static final String DATE = "date";

        /** 表字段：聊天消息所属会话的ID */
        public static final String SESSION_ID = "session_id";
    }


    /**
     * 消息阅后即焚类型
     */
    public static final int BURN_AFTER_READ = 1;
    /**
     * Value of barCycle for an ordinary message; isBurnAfterRead treats anything from 0 upward as
     * burn-after-read.
     */
    public static final int NO_BURN_AFTER_READ = -1;

    /**
     *    是否已阅后即焚
     */
    public static final int HAS_BEEN_BURNED = 1;
    /**
     * Values of the hasBeenBurned flag, which evaluation messages also use as their "evaluated"
     * marker.
     */
    public static final int NOT_HAS_BEEN_BURNED = 0;

    /**
     *    是否需要送达回执
     */
    public static final int DELIVERY_REQUIRED = 1;
    /**
     * Values for deliveryRequired; isDeliveryRequired checks for 1.
     */
    public static final int DELIVERY_NOT_REQUIRED = 0;

    /**
     *    是否需要已读回执
     */
    public static final int DISPLAY_REQUIRED = 1;
    /**
     * Values for displayRequired; isDisplayRequired checks for 1.
     */
    public static final int DISPLAY_NOT_REQUIRED = 0;

    /**
     * 是否已读
     */
    public static final int DISPLAYED = 1;
    /**
     * Values for displayedFlag; isRead and isDisplayed both check for 1.
     */
    public static final int NOT_DISPLAYED = 0;

    /**
     * 表示是否录制完成；发送方向的录音消息需要录制结束后才进行发送；其它类型的消息暂时为录制
     */
    public static final int RECORDED = 1;
    /**
     * Values stored in the record column; sent voice messages are sent only after recording has
     * finished.
     */
    public static final int NOT_RECORDED = 0;

}

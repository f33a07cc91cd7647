/*
 * Holds a video message. The video is the inherited file, and this class adds two thumbnail urls,
 * a length in seconds and a recorded flag. The constructor sets the VIDEO type.
 */
package com.quavenia.im.chat.common.message;

/**
 * 视频消息
 */
public class VideoMessage extends FileMessage {

    private String remoteThumbnailUrl;

    private String thumbnailUrl;

    /**时长(秒)*/
    private int duration;

    /**发送方向的视频是否录制完成*/
    private boolean record;

    /**
     * The type is set here, so code that reads the type sees VIDEO right after construction.
     */
    public VideoMessage() {
        setType(Type.VIDEO);
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Gives whole seconds, and 0 until it is set, because int fields start at 0.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Overrides JXMessage.isRecord, which casts to this class for sent video messages.
     */
    @Override
    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }
}

package com.quavenia.im.chat.common.message;

/**
 * 语音消息
 */
public class VoiceMessage extends FileMessage {

    /**时长(秒)*/
    private int duration;

    /**发送方向的录音是否录制完成*/
    private boolean record;

    public VoiceMessage() {
        setType(Type.VOICE);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Overrides JXMessage.isRecord, which casts to this class for sent voice messages.
     */
    @Override
    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }
}

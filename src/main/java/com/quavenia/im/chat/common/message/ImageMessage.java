package com.quavenia.im.chat.common.message;

/**
 * 图片消息
 */
public class ImageMessage extends FileMessage {

    /**服务器上的缩略图地址*/
    private String remoteThumbnailUrl;

    /**本地缩略图路径*/
    private String thumbnailUrl;

    /**是否发送原图; a sent image is compressed unless this is set*/
    private boolean original;

    public ImageMessage() {
        setType(Type.IMAGE);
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

    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    /**
     * A gif is told by the extension of its file name, or of its remote url when the name is unset.
     */
    public boolean isGif() {
        String name = getFilename() != null ? getFilename() : getRemoteUrl();
        return name != null && name.toLowerCase().endsWith(".gif");
    }
}

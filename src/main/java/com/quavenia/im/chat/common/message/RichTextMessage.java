/*
 * Holds a rich-text message made of a title, body text, a link and an image with its thumbnail.
 * The constructor sets the RICHTEXT type. The image has no fields of its own. Its accessors read
 * and write the remote and local urls inherited from FileMessage, so setting the image url through
 * either name changes the other. The thumbnail urls are separate fields.
 */
package com.quavenia.im.chat.common.message;

/**
 * 图文消息: title, text, link and an image. The image is the message's file, so the image urls are
 * the remote and local urls of FileMessage.
 */
public class RichTextMessage extends FileMessage {

    private String title;

    private String content;

    /**点击后打开的链接*/
    private String url;

    /**
     * Kept apart from the inherited urls, so setting the image does not also set its thumbnail.
     */
    private String remoteThumbnailUrl;

    private String localThumbnailUrl;

    public RichTextMessage() {
        setType(Type.RICHTEXT);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the same value as getRemoteUrl, so there is no second image field to keep in sync.
     */
    public String getRemoteImageUrl() {
        return getRemoteUrl();
    }

    public void setRemoteImageUrl(String remoteImageUrl) {
        setRemoteUrl(remoteImageUrl);
    }

    public String getLocalImageUrl() {
        return getLocalUrl();
    }

    public void setLocalImageUrl(String localImageUrl) {
        setLocalUrl(localImageUrl);
    }

    public String getRemoteThumbnailUrl() {
        return remoteThumbnailUrl;
    }

    public void setRemoteThumbnailUrl(String remoteThumbnailUrl) {
        this.remoteThumbnailUrl = remoteThumbnailUrl;
    }

    public String getLocalThumbnailUrl() {
        return localThumbnailUrl;
    }

    public void setLocalThumbnailUrl(String localThumbnailUrl) {
        this.localThumbnailUrl = localThumbnailUrl;
    }
}

/*
 * Holds the file fields shared by messages that carry a file: its server and local locations, its
 * name, and its size in bytes (the send path fills it from File.length()).
 */
package com.quavenia.im.chat.common.message;

/**
 * 文件消息; the base of every message that carries an uploaded file.
 */
public class FileMessage extends JXMessage {

    /**服务器上的文件地址*/
    private String remoteUrl;

    /**本地文件路径*/
    private String localUrl;

    private String filename;

    private long filesize;

    /**
     * Subclasses such as ImageMessage call setType again after this constructor runs, so their own
     * type replaces FILE.
     */
    public FileMessage() {
        setType(Type.FILE);
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }
}

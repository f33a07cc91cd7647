package com.quavenia.im.chat.common.file;

/**
 * 文件传输异常
 */
public final class FileException extends Exception {
}

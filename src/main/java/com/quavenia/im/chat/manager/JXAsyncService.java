/*
 * Runs message callbacks and other work off the caller's thread, on one process-wide cached thread
 * pool. The pool is reached through a singleton that the holder class creates lazily. Each notify
 * method wraps a single callback call in a task and returns at once. A null callback is skipped.
 */
package com.quavenia.im.chat.manager;

import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.chat.common.message.JXMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步服务
 * <p>提供异步任务与回调的执行功能</p>
 */
public class JXAsyncService {
    /**
     * A cached pool starts a new thread whenever no idle one is free, so several notifications for
     * the same message can run at the same time and finish in any order.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    private static final class SingletonHolder {
        private static final JXAsyncService INSTANCE = new JXAsyncService();
    }

    private JXAsyncService() {

    }

    public static JXAsyncService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private so that other managers, such as JXConfigManager, can submit Callables here
     * and wait on their Futures.
     */
    final ExecutorService getExecutor() {
        return executor;
    }

    final void notifySuccess(final JXMessageCallback callback,
                             final JXMessage message) {
        if (callback != null) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    callback.onSuccess(message);
                }
            });
        }
    }

    final void notifyError(final JXMessageCallback callback, final JXMessage message, final int
            code, final String error) {
        if (callback != null) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    callback.onError(message, code, error);
                }
            });
        }
    }

    final void notifyTransfered(final JXMessageCallback callback, final JXMessage message, final
    long chunk, final long total) {
        if (callback != null) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    callback.onTransfered(message, chunk, total);
                }
            });
        }
    }

    void asyncExecute(Runnable runnable) {
        executor.execute(runnable);
    }
}

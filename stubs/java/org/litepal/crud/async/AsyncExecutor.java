/*
 * Stand-in for org.litepal.crud.async.AsyncExecutor (LitePal, not served here): runs LitePal's
 * asynchronous operations on one worker thread, in the order they were asked for, and hands each
 * result to the main thread, where the listener set by listen() gets it. A failed operation throws
 * its error on the main thread.
 */
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public abstract class AsyncExecutor {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "litepal");
        thread.setDaemon(true);
        return thread;
    });

    protected static <R> void submit(Callable<R> work, Consumer<R> onResult) {
        Handler main = new Handler(Looper.getMainLooper());
        // One shared worker thread serves all operations here; LitePal starts a new thread for
        // each.
        WORKER.execute(() -> {
            try {
                R result = work.call();
                main.post(() -> onResult.accept(result));
            } catch (Exception e) {
                main.post(() -> {
                    throw new RuntimeException(e);
                });
            }
        });
    }
}

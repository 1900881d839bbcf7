/*
 * Stand-in for org.litepal.crud.async.SaveExecutor (LitePal, not served here): an asynchronous save;
 * listen() names who hears whether it succeeded.
 */
package org.litepal.crud.async;

import org.litepal.crud.callback.SaveCallback;

import java.util.concurrent.Callable;

public class SaveExecutor extends AsyncExecutor {
    private volatile SaveCallback callback;

    public SaveExecutor(Callable<Boolean> save) {
        // Starts at once here; LitePal waits for listen().
        submit(save, success -> {
            if (callback != null) callback.onFinish(success);
        });
    }

    public void listen(SaveCallback callback) {
        this.callback = callback;
    }
}

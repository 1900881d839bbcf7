/*
 * Stand-in for org.litepal.crud.async.FindMultiExecutor (LitePal, not served here): an asynchronous
 * query for many rows; listen() names who gets them.
 */
package org.litepal.crud.async;

import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;
import java.util.concurrent.Callable;

public class FindMultiExecutor<T> extends AsyncExecutor {
    private volatile FindMultiCallback<T> callback;

    public FindMultiExecutor(Callable<List<T>> find) {
        // Starts at once here; LitePal waits for listen().
        submit(find, list -> {
            if (callback != null) callback.onFinish(list);
        });
    }

    public void listen(FindMultiCallback<T> callback) {
        this.callback = callback;
    }
}

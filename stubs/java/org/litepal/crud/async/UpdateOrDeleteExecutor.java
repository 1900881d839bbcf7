/*
 * Stand-in for org.litepal.crud.async.UpdateOrDeleteExecutor (LitePal, not served here): an
 * asynchronous update or delete; listen() names who hears how many rows it changed.
 */
package org.litepal.crud.async;

import org.litepal.crud.callback.UpdateOrDeleteCallback;

import java.util.concurrent.Callable;

public class UpdateOrDeleteExecutor extends AsyncExecutor {
    private volatile UpdateOrDeleteCallback callback;

    public UpdateOrDeleteExecutor(Callable<Integer> change) {
        // Submitted at construction; LitePal starts the task only when listen() is called. Here a
        // result that comes before listen() reaches no callback.
        submit(change, rows -> {
            if (callback != null) callback.onFinish(rows);
        });
    }

    public void listen(UpdateOrDeleteCallback callback) {
        this.callback = callback;
    }
}

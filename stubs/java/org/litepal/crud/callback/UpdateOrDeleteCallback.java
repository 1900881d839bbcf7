/*
 * Stand-in for org.litepal.crud.callback.UpdateOrDeleteCallback (LitePal, not served here): the
 * number of rows an asynchronous update or delete changed, delivered on the main thread.
 */
package org.litepal.crud.callback;

public interface UpdateOrDeleteCallback {
    void onFinish(int rowsAffected);
}

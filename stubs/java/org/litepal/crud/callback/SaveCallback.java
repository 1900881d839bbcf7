/*
 * Stand-in for org.litepal.crud.callback.SaveCallback (LitePal, not served here): whether an
 * asynchronous save stored every model, delivered on the main thread.
 */
package org.litepal.crud.callback;

public interface SaveCallback {
    void onFinish(boolean success);
}

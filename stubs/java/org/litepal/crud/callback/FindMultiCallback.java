/*
 * Stand-in for org.litepal.crud.callback.FindMultiCallback (LitePal, not served here): the rows an
 * asynchronous query found, delivered on the main thread.
 */
package org.litepal.crud.callback;

import java.util.List;

public interface FindMultiCallback<T> {
    void onFinish(List<T> list);
}

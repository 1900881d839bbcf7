/*
 * Stand-in for org.litepal.FluentQuery (LitePal, not served here): a query being put together by
 * LitePal.where(), run by findAsync().
 */
package org.litepal;

import org.litepal.crud.DataHandler;
import org.litepal.crud.async.FindMultiExecutor;

public class FluentQuery {
    private final String[] mConditions;

    FluentQuery(String[] conditions) {
        mConditions = conditions;
    }

    /** The rows of the model's table that meet the where conditions, found on LitePal's worker thread. */
    public <T> FindMultiExecutor<T> findAsync(Class<T> modelClass) {
        return new FindMultiExecutor<>(() -> DataHandler.find(modelClass, mConditions));
    }
}

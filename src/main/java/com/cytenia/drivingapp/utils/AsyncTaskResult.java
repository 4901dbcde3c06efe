/*
 * Holds the outcome of a background task: either a result value or a CommonException, depending on
 * which constructor was used, with the other left null.
 */
package com.cytenia.drivingapp.utils;

public class AsyncTaskResult<T> {
    private int errorCode;
    private T result;
    private CommonException error;

    public T getResult() {
        return result;
    }

    public CommonException getError() {
        return error;
    }

    public AsyncTaskResult(T result)
    {
        this.result = result;
    }

    public AsyncTaskResult(CommonException error)
    {
        this.error = error;
    }
}

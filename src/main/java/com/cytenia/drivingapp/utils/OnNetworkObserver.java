/*
 * Callbacks for a network task: start, result, error message and error text lookup.
 */
package com.cytenia.drivingapp.utils;

public interface OnNetworkObserver {
    void startSending();
    void onTaskDone(Object result);
    void onNetworkError(String error);
    String getDisplayString(int errorCode);
}

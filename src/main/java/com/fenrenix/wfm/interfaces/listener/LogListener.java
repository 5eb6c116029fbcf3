/*
 * Callbacks receiving informational messages and error messages, each as a plain string.
 */
package com.fenrenix.wfm.interfaces.listener;

public interface LogListener {
    void onInfo(String info);
    void onError(String error);
}

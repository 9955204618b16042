package com.app.devlib.listeners;

/**
 * Result of a request: code 0 is success, msg the server's message, data the parsed result.
 */
public interface OnHttpRequestListener<T> {
    /**
     * Any nonzero code is a failure, so check code before using data.
     */
    void onResult(int code, String msg, T data);
}

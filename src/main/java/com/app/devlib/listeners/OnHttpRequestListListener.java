package com.app.devlib.listeners;

import java.util.List;

/**
 * Result of a request returning a list: code 0 is success.
 */
public interface OnHttpRequestListListener<T> {
    /**
     * msg carries the server's message; data is the parsed list.
     */
    void onResult(int code, String msg, List<T> data);
}

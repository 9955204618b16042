/*
 * Callback with no-op defaults, so implementers override only what they need.
 */
package com.app.devlib.service;

public interface LocalControlCallback {
    default void onOpenStatusCallback(boolean isOpen) {

    }
    default void onControlCallback(boolean isSuccess, String errMsg) {

    }
}

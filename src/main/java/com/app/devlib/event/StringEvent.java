/*
 * Holds one mutable title; setTitle returns the same instance, so an event can be created and
 * titled in one chained expression.
 */
package com.app.devlib.event;

/**
 * EventBus event named by its title.
 */
public class StringEvent {
    public static final String FOREGROUND = "foreground";
    public static final String BACKGROUND = "background";
    public static final String RECONNECT = "reconnect";

    private String title;

    public StringEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}

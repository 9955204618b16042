/*
 * Keeps one app-wide AppConfBean in a public static field; it stays null until some code assigns
 * it.
 */
package com.app.ral.utils;

import com.app.devlib.models.AppConfBean;

public class AppData {
    public AppData() {
    }

    public static AppConfBean appConf;
}

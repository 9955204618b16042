/*
 * Each constant is a one-element permission array, passed whole as the permissions argument of a
 * check-and-request call.
 */
package com.app.devlib.util;

import android.Manifest;

/**
 * Permission groups asked for with Utils.checkPermession.
 */
public class ConstData {
    public static final String[] PERMESSION_WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMESSION_CAMERA = {Manifest.permission.CAMERA};
}

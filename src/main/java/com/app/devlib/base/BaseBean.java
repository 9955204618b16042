package com.app.devlib.base;

/**
 * Common base of the beans shown in BaseViewAdapter lists.
 */
public class BaseBean {
}

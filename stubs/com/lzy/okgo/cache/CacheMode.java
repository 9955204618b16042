// Stands in for OkGo 2.x's CacheMode: the global cache mode setting.
package com.lzy.okgo.cache;

public enum CacheMode {
    /**
     * The library also has DEFAULT, NO_CACHE and further modes.
     */
    REQUEST_FAILED_READ_CACHE
}

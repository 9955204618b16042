// Stands in for OkGo 2.x's PersistentCookieStore: cookies kept per host in SharedPreferences until they expire.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.lzy.okgo.OkGo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Implements OkHttp's CookieJar itself and is handed straight to the client builder, whereas
 * OkGo's store implements OkGo's own CookieStore and is wrapped in a CookieJarImpl.
 */
public class PersistentCookieStore implements CookieJar {
    private final SharedPreferences prefs;

    public PersistentCookieStore() {
        prefs = OkGo.getContext().getSharedPreferences("okgo_cookie", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        Map<String, Cookie> all = load(url);
        for (Cookie c : cookies) {
            all.put(c.name() + "@" + c.domain() + c.path(), c);
        }
        Set<String> kept = new HashSet<>();
        for (Cookie c : all.values()) {
            if (c.expiresAt() > System.currentTimeMillis()) {
                kept.add(c.toString());
            }
        }
        prefs.edit().putStringSet(url.host(), kept).apply();
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> out = new ArrayList<>();
        for (Cookie c : load(url).values()) {
            if (c.expiresAt() > System.currentTimeMillis() && c.matches(url)) {
                out.add(c);
            }
        }
        return out;
    }

    private Map<String, Cookie> load(HttpUrl url) {
        Map<String, Cookie> all = new LinkedHashMap<>();
        for (String s : prefs.getStringSet(url.host(), Collections.<String>emptySet())) {
            Cookie c = Cookie.parse(url, s);
            if (c != null) {
                all.put(c.name() + "@" + c.domain() + c.path(), c);
            }
        }
        return all;
    }
}

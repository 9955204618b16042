package com.app.devlib.util.retrofit.config;

import android.content.Context;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * The key store for client keys of the TLS setup: the platform's default type, not yet loaded.
 */
public class KeyStoreUtil {

    /**
     * The context is not used. The store must be loaded before any entry is read or set.
     */
    public static KeyStore getKeyStore(Context context) throws KeyStoreException {
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }
}

/*
 * Builds the TLS socket factory and hostname verifier that ApiRequest installs on its OkHttp
 * client. Certificate trust comes from the platform's default trust store, and hostname checks go
 * to the default HTTPS verifier.
 */
package com.app.devlib.util.retrofit.config;

import android.content.Context;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLSocketClient {

    //获取这个SSLSocketFactory
    public static SSLSocketFactory getSSLSocketFactory(Context context) {
        // Any exception from loading the key store through initializing the context is swallowed,
        // so the caller then receives null instead of a factory.
        try {
            KeyStore keyStore = KeyStoreUtil.getKeyStore(context);
            keyStore.load(null, null);

            // The TLS context uses a fresh SecureRandom and the default trust managers chosen
            // below.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // 使用系统默认的证书校验
            trustManagerFactory.init((KeyStore) null);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, null);

            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            return null;
        }

    }

    public static HostnameVerifier getHostnameVerifier() {
        //用于设置允许访问的server，这里使用系统默认的主机名校验
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Looks up the platform default verifier on each check, so a host is accepted
                // exactly when HttpsURLConnection's own verifier would accept it.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }
}

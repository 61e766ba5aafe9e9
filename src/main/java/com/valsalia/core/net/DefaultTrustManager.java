/*
 * Wraps the JVM's default X509 trust manager so that certificate checks follow the platform's
 * standard trust store. The delegate is looked up once per instance, when the object is
 * constructed. Each check forwards to it, and a rejected chain's CertificateException is rethrown
 * unchecked, so the overriding methods declare no checked exceptions.
 */
package com.valsalia.core.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class DefaultTrustManager implements X509TrustManager {

    private final X509TrustManager delegate = defaultTrustManager();

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store.
            tmf.init((KeyStore) null);
            // The first X509TrustManager returned wins. If the factory returns none, construction
            // fails with IllegalStateException.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            delegate.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            // sneakyThrow rethrows the original CertificateException without wrapping, so callers
            // still receive that exact exception type.
            throw lombok.Lombok.sneakyThrow(e);
        }
    }
    public final void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            delegate.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw lombok.Lombok.sneakyThrow(e);
        }
    }
    public final X509Certificate[] getAcceptedIssuers() { return delegate.getAcceptedIssuers(); }

}

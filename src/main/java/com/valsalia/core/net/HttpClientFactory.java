package com.valsalia.core.net;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Creates HTTP clients that several threads can share, with the certificate and host name checks
 * and the interceptors of this package.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    /**
     * Returns a new client with a pooled connection manager for http (port 80) and https (port 443).
     */
    public static DefaultHttpClient create() {
        try {
            // "TLS" lets the provider negotiate the protocol version.
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers offer no client certificate; a null random uses the default
            // SecureRandom.
            ctx.init(null, new TrustManager[]{new DefaultTrustManager()}, null);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            // DefaultTrustManager checks the certificate chain, and BrowserCompatVerifier checks
            // the host name.
            registry.register(new Scheme("https", 443, new SSLSocketFactory(ctx, new BrowserCompatVerifier())));
            // The pooling connection manager is what allows several threads to share this client.
            DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
            client.addRequestInterceptor(new NoOpRequestInterceptor());
            client.addResponseInterceptor(new NoOpResponseInterceptor());
            return client;
        } catch (GeneralSecurityException ex) {
            // Raised unchecked when no TLS context can be created or initialised.
            throw new IllegalStateException(ex);
        }
    }
}

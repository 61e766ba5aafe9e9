/*
 * Adapts Apache HttpClient's browser-compatible hostname checking to the X509HostnameVerifier
 * interface. It forwards each verify overload, unchanged, to one BrowserCompatHostnameVerifier
 * held per instance. The boolean overload reports a mismatch by returning false, and the void
 * overloads report it by throwing.
 */
package com.valsalia.core.net;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

final class BrowserCompatVerifier implements X509HostnameVerifier {

    private final X509HostnameVerifier delegate = new BrowserCompatHostnameVerifier();

    public final boolean verify(String host, SSLSession sslSession) {
        return delegate.verify(host, sslSession);
    }

    public final void verify(String host, SSLSocket socket) throws IOException {
        delegate.verify(host, socket);
    }
    public final void verify(String host, X509Certificate cert) throws SSLException {
        delegate.verify(host, cert);
    }
    public final void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        delegate.verify(host, cns, subjectAlts);
    }

}

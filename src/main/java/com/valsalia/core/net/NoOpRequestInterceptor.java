/*
 * Request interceptor whose process method leaves every request and context untouched, so adding
 * it to an HttpClient chain has no effect.
 */
package com.valsalia.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

final class NoOpRequestInterceptor implements HttpRequestInterceptor {

    public final void process(final HttpRequest request,
                        final HttpContext context) throws HttpException, IOException {}


}

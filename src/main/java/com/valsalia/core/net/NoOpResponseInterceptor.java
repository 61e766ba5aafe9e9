/*
 * Response interceptor whose process method leaves every response and context untouched, so adding
 * it to an HttpClient chain has no effect.
 */
package com.valsalia.core.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

final class NoOpResponseInterceptor implements HttpResponseInterceptor {

    public final void process(final HttpResponse response, final HttpContext context) throws
            HttpException, IOException {}

}

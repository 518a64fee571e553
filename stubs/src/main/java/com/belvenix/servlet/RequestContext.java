/*
 * Stand-in for the framework's request context (stubs/, not part of the harness): the HTTP request
 * that the current thread is serving.
 */
package com.belvenix.servlet;

import jakarta.servlet.http.HttpServletRequest;

public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();

    public final HttpServletRequest request;

    public RequestContext(HttpServletRequest request) {
        this.request = request;
    }

    public static RequestContext getThreadLocal() {
        return current.get();
    }

    static void setThreadLocal(RequestContext context) {
        current.set(context);
    }
}

/*
 * Stand-in for the framework server's RPC endpoint (stubs/, not part of the harness): an embedded
 * Jetty that serves GET /rpc?className=C&methodName=M&arg=A1&arg=A2 on HTTP sessions by calling
 * the public static method M of class C with those arguments (int and boolean ones converted),
 * with the request set as the thread's RequestContext. It answers with the returned RPCResponse's
 * data, or the returned value, as text; with status 500 and the message when the method throws.
 */
package com.belvenix.servlet;

import com.belvenix.rpc.RPCResponse;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

public class RPCHost extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] args = request.getParameterValues("arg");
        if (args == null) args = new String[0];
        Object result;
        RequestContext.setThreadLocal(new RequestContext(request));
        try {
            Method method = null;
            for (Method candidate : Class.forName(request.getParameter("className")).getMethods()) {
                if (candidate.getName().equals(request.getParameter("methodName"))
                        && candidate.getParameterCount() == args.length) method = candidate;
            }
            if (method == null) throw new NoSuchMethodException(request.getParameter("methodName"));
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                values[i] = type == int.class ? (Object) Integer.valueOf(args[i])
                        : type == boolean.class ? (Object) Boolean.valueOf(args[i]) : args[i];
            }
            result = method.invoke(null, values);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            response.setStatus(500);
            response.getWriter().print(cause.getMessage());
            return;
        } finally {
            RequestContext.setThreadLocal(null);
        }
        response.setContentType("text/plain");
        response.getWriter().print(result instanceof RPCResponse ? ((RPCResponse) result).getData() : result);
    }

    /** Starts the endpoint on port (0: any free port). */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new RPCHost()), "/rpc");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).join();
    }
}

package a.a.a.a.n;

import a.a.a.a.c;
import a.a.a.a.i.d_2;
import a.a.a.a.i.g_2;
import a.a.a.a.m_2;
import a.a.a.a.q;
import a.a.a.a.t;

import java.io.IOException;

/**
 * Stand-in for the shrunk HTTP library's HTTP service: a(connection, context) reads one request,
 * has the registered handler fill in the response (501 when no handler matches the path, 400 for
 * a request that is not valid HTTP), runs the interceptors, sends it, then closes the connection
 * unless the reuse strategy keeps it.
 */
public class o {
    private final p processor;
    private final c reuseStrategy;
    private final g_2 responseFactory;
    private final y registry;

    public o(p processor, c reuseStrategy, g_2 responseFactory, y registry) {
        this.processor = processor;
        this.reuseStrategy = reuseStrategy;
        this.responseFactory = responseFactory;
        this.registry = registry;
    }

    public void a(d_2 connection, f context) throws IOException, m_2 {
        q request;
        t response;
        try {
            request = connection.b();
        } catch (m_2 e) {
            response = responseFactory.a(400);
            processor.a(response, context);
            connection.a(response, true);
            connection.d();
            throw e;
        }
        if (request == null) {
            connection.d();
            return;
        }
        context.a("http.request", request);
        response = responseFactory.a(200);
        String path = request.g().c();
        int query = path.indexOf('?');
        m handler = registry.b(query >= 0 ? path.substring(0, query) : path);
        if (handler != null) {
            handler.a(request, response, context);
        } else {
            response.a(501);
        }
        processor.a(response, context);
        connection.a(response, !"HEAD".equals(request.g().a()));
        if (!reuseStrategy.a(response, context)) {
            connection.d();
        }
    }
}

package com.quaratra.griffin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NetworkTest extends GameTest {

    private HttpServer server;
    private String base;
    private final List<String> received = new ArrayList<String>();
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                received.add(exchange.getRequestURI().getRawPath() + " " + new String(PlatformUtils.streamToArray(exchange.getRequestBody()), "UTF-8"));
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/slow")) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                }
                byte[] body = ("served " + path).getBytes("UTF-8");
                exchange.getResponseHeaders().add("X-TC-Digest", "abc123");
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private static Object awaitCallback() throws InterruptedException {
        for (int i = 0; i < 500 && callbacks.isEmpty(); i++) {
            PlatformUtils.processAsyncResults();
            Thread.sleep(10);
        }
        return callbacks.get(0);
    }

    private static <T> T field(Object request, String name) {
        return ReflectionHelpers.getField(request, name);
    }

    @Test
    public void asyncRequestCallsBackWithTheResponse() throws Exception {
        PlatformUtils.webRequestAsync(base + "/api", "{\"q\":1}", 5, 1);
        Object request = awaitCallback();

        assertArrayEquals("served /api".getBytes("UTF-8"), (byte[]) field(request, "body"));
        assertEquals(200, (int) field(request, "statusCode"));
        assertTrue(field(request, "success"));
        assertEquals("abc123", field(request, "checksum"));
        assertEquals("/api {\"q\":1}", received.get(0));
        assertEquals("served /sync", PlatformUtils.webRequestSync2(base + "/sync", ""));
    }

    @Test
    public void errorStatusAndClosedPortFail() throws Exception {
        PlatformUtils.webRequestAsync(base + "/missing", "", 5, 1);
        Object request = awaitCallback();
        assertEquals(404, (int) field(request, "statusCode"));
        assertEquals(false, field(request, "success"));
        assertArrayEquals("served /missing".getBytes("UTF-8"), PlatformUtils.webRequestSync(base + "/missing", ""));

        server.stop(0);
        callbacks.clear();
        PlatformUtils.webRequestAsync(base + "/api", "", 5, 1);
        request = awaitCallback();
        assertEquals(0, (int) field(request, "statusCode"));
        assertEquals(false, field(request, "success"));
        assertNull(PlatformUtils.webRequest(base + "/api", ""));
        assertNull(PlatformUtils.webRequestSync(base + "/api", ""));
        assertNull(PlatformUtils.webRequestSync2(base + "/api", ""));
    }

    @Test
    public void downloadsWriteTheFileWithAnEscapedPath() throws Exception {
        File target = new File(activity.getCacheDir(), "file.bin");
        PlatformUtils.downloadUrlAsync(base + "/a b.bin", target.getPath(), 9);
        Object request = awaitCallback();

        assertTrue(field(request, "success"));
        assertEquals("served /a b.bin", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
        assertEquals("/a%20b.bin ", received.get(0));
    }

    @Test
    public void cancelledRequestGetsNoCallback() throws Exception {
        Future<?> f = PlatformUtils.webRequestAsync(base + "/slow", "", 5, 1);
        PlatformUtils.cancelAsyncWebRequest(f);
        release.countDown();
        Thread.sleep(300);
        PlatformUtils.processAsyncResults();

        assertTrue(callbacks.isEmpty());
    }
}

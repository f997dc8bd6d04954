package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PushAndTrackingTest extends GameTest {

    @Test
    public void registerForPushSendsTheRegistrationRequest() {
        PlatformUtils.registerForPush();

        Intent request = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("sender@push.example", request.getStringExtra("sender"));
    }

    @Test
    public void imageUploadSkipsAFileThatIsNoImage() throws Exception {
        File text = new File(activity.getCacheDir(), "note.png");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));

        PlatformFacebook.uploadImage(text.getPath(), "Hi", 1);
    }

    @Test
    public void nanigansEventIsSentToTheTracker() throws Exception {
        final BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes("UTF-8"));
                exchange.close();
                queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
            }
        });
        server.start();

        try {
            PlatformFacebook.trackNanigansEvent("", "purchase", "gem", "5");
            PlatformFacebook.trackNanigansEvent("u1", "purchase", "gem", "5");
            String query = queries.poll(10, TimeUnit.SECONDS);

            assertTrue(query, query.matches("/mobile.php\\?type=purchase&user_id=u1&name=gem&value=5&unique=[0-9a-f]{32}"));
            assertTrue(queries.isEmpty());
        } finally {
            server.stop(0);
        }
    }
}

package com.platform.sdk.runtime.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SDK's HTTP client against a JDK server on localhost. */
public class OkHttpPlatformHttpClientTest {
    private final PlatformHttpClient client = new OkHttpPlatformHttpClient(new OkHttpClient());
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the method, Content-Type and body; /missing answers 404, /big 1001 bytes.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String text = path.equals("/big") ? "x".repeat(1001)
                    : exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Etag", "a");
            exchange.getResponseHeaders().add("Etag", "b");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsMethodHeadersAndBodyAndReturnsEveryStatus() {
        PlatformResponse created = client.execute(new PlatformRequest("PATCH", uri("/me"),
                Collections.singletonMap("Content-Type", "application/json"), "{\"a\":1}"));
        assertEquals(201, created.statusCode());
        assertEquals("PATCH application/json {\"a\":1}", created.body());
        assertEquals("b", created.headers().get("Etag"));

        PlatformResponse missing = client.execute(new PlatformRequest("GET", uri("/missing"),
                Collections.<String, String>emptyMap(), ""));
        assertEquals(404, missing.statusCode());
        assertEquals("GET null ", missing.body());
    }

    @Test
    public void bodyPastTheCapIsRefused() {
        Map<String, String> none = Collections.emptyMap();
        assertEquals(1001, client.execute(new PlatformRequest("GET", uri("/big"), none, "", 1001)).body().length());
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> client.execute(new PlatformRequest("GET", uri("/big"), none, "", 1000)));
        assertTrue(refused.getCause() instanceof IOException);
    }

    @Test
    public void refusedConnectionIsUncheckedWithItsIoCause() throws IOException {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RuntimeException error = assertThrows(RuntimeException.class, () -> client.execute(new PlatformRequest(
                "GET", URI.create("http://127.0.0.1:" + port + "/"), Collections.<String, String>emptyMap(), "")));
        assertFalse(error instanceof PlatformSdkException);
        assertTrue(error.getCause() instanceof IOException);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }
}

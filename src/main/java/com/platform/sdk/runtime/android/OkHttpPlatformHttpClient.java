package com.platform.sdk.runtime.android;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * Synchronous {@link PlatformHttpClient} on OkHttp. Every status comes back as a response; an I/O
 * failure, or a body longer than the request's cap, is thrown as an {@link UncheckedIOException}
 * that keeps the {@link IOException} as its cause.
 */
public final class OkHttpPlatformHttpClient implements PlatformHttpClient {
    private final OkHttpClient client;

    public OkHttpPlatformHttpClient(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public PlatformResponse execute(PlatformRequest request) {
        // Headers go out as given, Content-Type among them; GET and HEAD send no body, so a GET's
        // "" is not sent.
        String method = request.method();
        RequestBody body = "GET".equals(method) || "HEAD".equals(method)
                ? null
                : RequestBody.create(request.body().getBytes(StandardCharsets.UTF_8), null);
        Request.Builder builder = new Request.Builder()
                .url(request.uri().toString())
                .method(method, body);
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            // A repeated header keeps its last value.
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            return new PlatformResponse(response.code(), headers,
                    readBody(response.body(), request.maxResponseBodyBytes()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readBody(ResponseBody body, long maxBytes) throws IOException {
        if (body == null) return "";
        BufferedSource source = body.source();
        // request(n) is true once n bytes are buffered: one byte past the cap refuses the body.
        if (source.request(maxBytes + 1)) {
            throw new IOException("response body exceeds " + maxBytes + " bytes");
        }
        return source.readUtf8();
    }
}

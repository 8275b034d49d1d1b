package com.platform.sdk;

import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformUrlEncoding;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Test double of the platform's servers for the SDK's tests: each route, chosen by method and
 * path, answers from the request it is sent. Unknown routes answer 404. Every request is kept.
 */
public final class TestHttp implements PlatformHttpClient {
  public final List<PlatformRequest> requests = new ArrayList<>();
  private final Map<String, Function<PlatformRequest, PlatformResponse>> routes = new HashMap<>();

  public TestHttp on(String method, String path, Function<PlatformRequest, PlatformResponse> route) {
    routes.put(method + " " + path, route);
    return this;
  }

  @Override
  public PlatformResponse execute(PlatformRequest request) {
    requests.add(request);
    Function<PlatformRequest, PlatformResponse> route =
        routes.get(request.method() + " " + request.uri().getPath());
    return route == null ? new PlatformResponse(404, "{}") : route.apply(request);
  }

  public PlatformRequest last() {
    return requests.get(requests.size() - 1);
  }

  /** A string field of the request's JSON body. */
  public static String field(PlatformRequest request, String name) {
    return PlatformJson.stringField(request.body(), name);
  }

  /** A query parameter of the request's URI, decoded. */
  public static String query(PlatformRequest request, String name) {
    String raw = request.uri().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      if (parts[0].equals(name)) return PlatformUrlEncoding.formDecode(parts[1]);
    }
    return null;
  }

  /** A response whose body is the format filled with the arguments, quotes written as '. */
  public static PlatformResponse json(int status, String format, Object... args) {
    return new PlatformResponse(status, String.format(format, args).replace('\'', '"'));
  }

  /** The configuration of an app of the given product, client and app ids, on test hosts. */
  public static PlatformSdkConfig config(String productId, String clientId, String appId) {
    return PlatformSdkConfig.builder()
        .productId(productId).clientId(clientId).appId(appId)
        .installationId("install-0001")
        .accountBaseUrl(URI.create("https://account.test"))
        .bffBaseUrl(URI.create("https://bff.test"))
        .issuerUrl(URI.create("https://account.test/realms/platform"))
        .realtimeBaseUrl(URI.create("wss://realtime.test"))
        .build();
  }
}

/*
 * Requests a realtime grant and then opens a WebSocket session with it. requestGrant POSTs a
 * hand-built JSON body to the product's realtime-grants endpoint. It accepts the reply only if the
 * status is 2xx, the status field is "granted" and the capability matches the request, and then
 * builds a RealtimeGrant with its limits. openSession connects using the grant's own bearer token
 * and wraps the socket in an AiRealtimeSession. Each transport callback is routed first to that
 * session's state machine and then to the caller's listener. A lock plus two atomic references
 * carry callbacks that fire before the session object exists over to the session once it is
 * created.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformWebSocketClient;
import com.platform.sdk.core.PlatformWebSocketListener;
import com.platform.sdk.core.PlatformWebSocketRequest;
import com.platform.sdk.core.PlatformWebSocketSession;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/** Creates short-lived realtime grants and transfers them to raw short-lived WebSocket sessions. */
public final class AiRealtimeClient {
    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    /**
     * All four collaborators are required; a null one fails with a NullPointerException naming the
     * parameter.
     */
    public AiRealtimeClient(
            PlatformSdkConfig config,
            PlatformHttpClient http,
            PlatformAccessTokenProvider accessTokens,
            PlatformAppAttestationProvider attestation) {
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.accessTokens = Objects.requireNonNull(accessTokens, "accessTokens");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
    }

    public RealtimeGrant requestGrant(RealtimeGrantRequest request) {
        Objects.requireNonNull(request, "request");
        // For the "phone" product, TTS and ASR grants are rejected before an access token is
        // fetched or any request is sent.
        if ("phone".equals(config.productId())
                && ("tts_synthesize".equals(request.capabilityCode())
                        || "asr_stream".equals(request.capabilityCode()))) {
            throw new IllegalArgumentException(
                    "ordinary realtime TTS/ASR is disabled for Phone phase one");
        }
        // The returned map is written to on the next line, so it has to be mutable.
        Map<String, String> headers = PlatformRequestHeaders.authenticatedJson(
                config,
                accessTokens.accessToken(),
                attestation,
                "ai.realtime_grant");
        // The same idempotency key goes both in this header and in the body's idempotency_key
        // field.
        headers.put("Idempotency-Key", request.idempotencyKey());
        // String values are escaped, but options are inserted as the raw JSON returned by
        // options().toJson().
        String body = "{\"scene_code\":\"" + AiJson.escape(request.sceneCode())
                + "\",\"device_id\":\"" + AiJson.escape(request.deviceId())
                + "\",\"request_id\":\"" + AiJson.escape(request.requestId())
                + "\",\"idempotency_key\":\"" + AiJson.escape(request.idempotencyKey())
                + "\",\"capability_code\":\"" + AiJson.escape(request.capabilityCode())
                + "\",\"options\":" + request.options().toJson() + "}";
        PlatformResponse response = http.execute(new PlatformRequest(
                "POST",
                config.resolveBffPath("mobile/v1/products/" + config.productId()
                        + "/ai/realtime-grants"),
                headers,
                body));
        // A non-2xx status is turned into an exception by failure() before any field of the body
        // is read as a grant.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw failure(response);
        }
        // A 2xx reply whose status is anything other than "granted" raises AI_GRANT_NOT_GRANTED.
        // It carries the HTTP status, the caller's requestId and an empty trace id.
        if (!"granted".equals(AiJson.requiredString(response.body(), "status"))) {
            throw new PlatformSdkException(
                    response.statusCode(),
                    "AI_GRANT_NOT_GRANTED",
                    "realtime grant was not granted",
                    request.requestId(),
                    "");
        }
        String aiGrant = AiJson.requiredObject(response.body(), "ai_grant");
        // limits is read from inside ai_grant, not from the top level of the body.
        String limits = AiJson.requiredObject(aiGrant, "limits");
        String capabilityCode = AiJson.requiredString(response.body(), "capability_code");
        // A grant for a different capability is refused. This exception uses status 0, not the
        // response status.
        if (!request.capabilityCode().equals(capabilityCode)) {
            throw new PlatformSdkException(
                    0,
                    "AI_GRANT_CAPABILITY_MISMATCH",
                    "grant capability does not match request",
                    request.requestId(),
                    "");
        }
        // request_id comes from the response, not from the request. A missing max_text_characters
        // becomes 0. With a limit of 0, AiRealtimeSession.sendInputText rejects every chunk,
        // because any non-empty text makes textCharacters + appended greater than 0.
        return new RealtimeGrant(
                AiJson.requiredString(response.body(), "request_id"),
                capabilityCode,
                AiJson.requiredString(aiGrant, "access_token"),
                AiJson.requiredString(aiGrant, "expires_at"),
                AiJson.requiredString(aiGrant, "websocket_path"),
                AiJson.requiredString(aiGrant, "protocol_version"),
                new RealtimeGrantLimits(
                        AiJson.requiredLong(limits, "max_session_seconds"),
                        AiJson.requiredLong(limits, "max_frame_bytes"),
                        AiJson.requiredLong(limits, "idle_timeout_seconds"),
                        optionalLong(limits, "max_text_characters")));
    }

    /**
     * The WebSocket authenticates with the grant's access token, not the account token used by
     * requestGrant. It also sends the grant's request id and protocol version as headers.
     */
    public AiRealtimeSession openSession(
            RealtimeGrant grant,
            PlatformWebSocketClient sockets,
            AiRealtimeSessionListener listener) {
        Objects.requireNonNull(grant, "grant");
        Objects.requireNonNull(sockets, "sockets");
        Objects.requireNonNull(listener, "listener");
        Map<String, String> headers = standardHeaders();
        headers.put("Authorization", "Bearer " + grant.accessToken());
        headers.put("X-Request-Id", grant.requestId());
        headers.put("X-Platform-AI-Protocol-Version", grant.protocolVersion());
        // The socket can report events while connect is still running, before the session below
        // exists. These three objects let such callbacks record an outcome for the session to pick
        // up.
        Object handoffLock = new Object();
        AtomicReference<AiRealtimeSession> active = new AtomicReference<>();
        AtomicReference<DeferredOutcome> earlyOutcome = new AtomicReference<>();
        PlatformWebSocketSession socket = sockets.connect(
                websocketRequest(grant, headers),
                new PlatformWebSocketListener() {
                    @Override public void onOpen() { listener.onOpen(); }
                    // Only terminal events are handed to the session. Every event that parses and
                    // passes the capability check also reaches listener.onEvent. A parse or
                    // capability error instead fails the session and goes to listener.onFailure,
                    // and no event is delivered.
                    @Override public void onText(String text) {
                        RealtimeServerEvent event;
                        try {
                            event = RealtimeServerEvent.parse(text);
                            assertEventCapability(grant, event);
                            if (event.terminal()) {
                                deliverOrRemember(
                                        handoffLock,
                                        active,
                                        earlyOutcome,
                                        session -> session.onServerEvent(event));
                            }
                        } catch (RuntimeException error) {
                            deliverOrRemember(
                                    handoffLock,
                                    active,
                                    earlyOutcome,
                                    session -> session.onTransportFailure(error));
                            listener.onFailure(error);
                            return;
                        }
                        listener.onEvent(event);
                    }
                    // Only TTS grants accept binary frames. For any other capability a binary
                    // frame fails the session. Audio is cloned before it goes to the listener, so
                    // the listener never holds the transport's buffer.
                    @Override public void onBinary(byte[] data) {
                        if (!"tts_synthesize".equals(grant.capabilityCode())) {
                            IllegalStateException error = new IllegalStateException(
                                    "binary server frames are only valid for TTS");
                            deliverOrRemember(
                                    handoffLock,
                                    active,
                                    earlyOutcome,
                                    session -> session.onTransportFailure(error));
                            listener.onFailure(error);
                            return;
                        }
                        listener.onAudio(data.clone());
                    }
                    @Override public void onFailure(Throwable error) {
                        // A null error from the transport is replaced, so the session and listener
                        // always receive a non-null Throwable.
                        Throwable transportError = error == null
                                ? new IllegalStateException("realtime transport failed")
                                : error;
                        deliverOrRemember(
                                handoffLock,
                                active,
                                earlyOutcome,
                                session -> session.onTransportFailure(transportError));
                        listener.onFailure(transportError);
                    }
                    // The session sees the close first, so its completion is settled before
                    // listener.onClosed runs.
                    @Override public void onClosed(int code, String reason) {
                        deliverOrRemember(
                                handoffLock,
                                active,
                                earlyOutcome,
                                session -> session.onTransportClosed(code, reason));
                        listener.onClosed(code, reason);
                    }
                });
        // The session is set and the early outcome drained under the same lock that
        // deliverOrRemember takes. An outcome recorded before set() is therefore applied exactly
        // once here, and any later callback applies directly to the session.
        AiRealtimeSession session = new AiRealtimeSession(grant, socket);
        synchronized (handoffLock) {
            active.set(session);
            DeferredOutcome deferred = earlyOutcome.getAndSet(null);
            if (deferred != null) deferred.apply(session);
        }
        return session;
    }

    private interface DeferredOutcome {
        void apply(AiRealtimeSession session);
    }

    /**
     * Applies the outcome to the session if it exists, and otherwise stores it. compareAndSet
     * keeps only the first early outcome. For example, a failure followed by a close before
     * handoff applies just the failure, which already moves the session to TERMINAL.
     */
    private static void deliverOrRemember(
            Object handoffLock,
            AtomicReference<AiRealtimeSession> active,
            AtomicReference<DeferredOutcome> earlyOutcome,
            DeferredOutcome outcome) {
        synchronized (handoffLock) {
            AiRealtimeSession session = active.get();
            if (session == null) earlyOutcome.compareAndSet(null, outcome);
            else outcome.apply(session);
        }
    }

    /**
     * Only a SessionStarted event is checked; other event types pass whatever capability they
     * carry.
     */
    private static void assertEventCapability(
            RealtimeGrant grant, RealtimeServerEvent event) {
        if (event instanceof RealtimeServerEvent.SessionStarted started
                && !grant.capabilityCode().equals(started.capabilityCode())) {
            throw new IllegalStateException("realtime session capability does not match its grant");
        }
    }

    /**
     * The URI comes from resolving the grant's websocket path, and every header in the map is
     * copied onto the request.
     */
    private PlatformWebSocketRequest websocketRequest(
            RealtimeGrant grant, Map<String, String> headers) {
        PlatformWebSocketRequest.Builder builder = PlatformWebSocketRequest.builder()
                .uri(config.resolveRealtimePath(grant.websocketPath()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    private Map<String, String> standardHeaders() {
        return PlatformRequestHeaders.json(config);
    }

    /**
     * An absent field yields 0 instead of null.
     */
    private static long optionalLong(String json, String field) {
        Long value = AiJson.longField(json, field);
        return value == null ? 0L : value;
    }

    /**
     * Builds the exception for a non-2xx reply. request_id and trace_id are read from the body.
     * Without an error object the code is derived from the status, for example a 503 gives
     * "AI_GRANT_HTTP_503" with a generic message. Otherwise the code and message come from the
     * error object.
     */
    private static PlatformSdkException failure(PlatformResponse response) {
        String requestId = AiJson.stringField(response.body(), "request_id");
        String traceId = AiJson.stringField(response.body(), "trace_id");
        String error = AiJson.objectField(response.body(), "error");
        String code = error == null
                ? "AI_GRANT_HTTP_" + response.statusCode()
                : AiJson.stringField(error, "code");
        String message = error == null
                ? "realtime grant request failed"
                : AiJson.stringField(error, "message");
        return new PlatformSdkException(
                response.statusCode(), code, message, requestId, traceId);
    }
}

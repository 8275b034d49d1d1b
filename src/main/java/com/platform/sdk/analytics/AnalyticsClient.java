/*
 * Records analytics events into a persistent queue and sends them in batches, gated by user
 * consent and by a runtime policy and grant taken from a remote session. Tracking calls validate
 * and sample each event, wrap it in a JSON envelope with identity, privacy and session context,
 * and enqueue it. flush() cleans the queue, picks due events the current tracking plan still
 * allows, sends them, then removes, drops or reschedules each one by its returned status. The
 * session bootstrap methods install the policy and grant into the config's mutable providers.
 * stateLock guards all mutable state, and flushLock serializes flushes so the network send runs
 * outside stateLock.
 */
package com.platform.sdk.analytics;

import com.platform.sdk.core.PlatformAppAttestationRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

public final class AnalyticsClient {

    /**
     * Accepts lowercase snake_case names that start with a letter, with single underscores between
     * segments: "page_view_start" and "step2" match, while "Page", "_x", "a__b" and "a_" do not.
     */
    private static final Pattern EVENT_NAME_PATTERN = Pattern.compile("^[a-z][a-z0-9]*(?:_[a-z0-9]+)*$");

    /**
     * Guards identity, privacy, the session fields, both timer maps and every queue mutation; the
     * helpers ending in "Locked" expect the caller to already hold it.
     */
    private final Object stateLock = new Object();
    /**
     * Held for a whole flush so that two concurrent flushes cannot pick and send the same queued
     * events.
     */
    private final Object flushLock = new Object();
    private final AnalyticsConfig config;
    private final AnalyticsQueueStore queueStore;
    private final AnonymousIdStore anonymousIdStore;
    private final AnalyticsTransport transport;
    private final AnalyticsClock clock;
    private final AnalyticsIdGenerator idGenerator;
    private final AnalyticsJitterSource jitterSource;

    private AnalyticsIdentityContext identity = AnalyticsIdentityContext.empty();
    private AnalyticsPrivacyContext privacy = new AnalyticsPrivacyContext();
    private String sessionId;
    private long sessionStartedAtEpochMillis;
    /**
     * Start times keyed by normalized page id, written by pageStart and consumed by pageEnd to
     * compute duration_ms.
     */
    private final Map<String, Long> pageStartedAt = new LinkedHashMap<>();
    /**
     * Start times keyed by normalized feature id, paired by featureEnter and featureExit in the
     * same way as pageStartedAt.
     */
    private final Map<String, Long> featureStartedAt = new LinkedHashMap<>();

    public AnalyticsClient(
        AnalyticsConfig config,
        AnalyticsQueueStore queueStore,
        AnonymousIdStore anonymousIdStore,
        AnalyticsTransport transport,
        AnalyticsClock clock,
        AnalyticsIdGenerator idGenerator,
        AnalyticsJitterSource jitterSource
    ) {
        this.config = config;
        this.queueStore = queueStore;
        this.anonymousIdStore = anonymousIdStore;
        this.transport = transport;
        this.clock = clock;
        this.idGenerator = idGenerator;
        this.jitterSource = jitterSource;
        // A session id and start time exist from construction onward, but no session_start event
        // is tracked until startSession is called.
        this.sessionId = idGenerator.newSessionId();
        this.sessionStartedAtEpochMillis = clock.nowEpochMillis();
    }

    public AnalyticsClient(
        AnalyticsConfig config,
        AnalyticsQueueStore store,
        AnonymousIdStore anonymousIdStore,
        AnalyticsTransport transport
    ) {
        // Falls back to the system clock and the random id and jitter sources.
        this(
            config,
            store,
            anonymousIdStore,
            transport,
            AnalyticsClock.SYSTEM,
            AnalyticsIdGenerator.RANDOM,
            AnalyticsJitterSource.RANDOM
        );
    }

    // Identity

    public void setEndpointId(String endpointId) {
        synchronized (stateLock) {
            identity = identity.withEndpointId(endpointId);
        }
    }

    public void setDeviceAssetId(String deviceAssetId) {
        synchronized (stateLock) {
            identity = identity.withDeviceAssetId(deviceAssetId);
        }
    }

    // Consent

    public void setAnalyticsConsent(boolean enabled) {
        synchronized (stateLock) {
            // Returns early when consent is unchanged, so enabling twice does not replace the
            // anonymous id and disabling twice does not clear again.
            if (enabled == privacy.analyticsConsent()) {
                return;
            }
            privacy = privacy.withAnalyticsConsent(enabled);
            if (enabled) {
                // Reuses a persisted anonymous id across restarts; a blank stored value counts as
                // absent and is replaced by a freshly generated, saved id.
                String anonymousId = normalize(anonymousIdStore.load());
                if (anonymousId == null) {
                    anonymousId = idGenerator.newAnonymousId();
                    anonymousIdStore.save(anonymousId);
                }
                identity = identity.withAnonymousId(anonymousId);
            } else {
                // Withdrawing consent wipes the queue, the anonymous id, the grant and the policy;
                // see disableConsentAndClearLocked.
                disableConsentAndClearLocked();
            }
        }
    }

    public void setPersonalizationConsent(boolean enabled) {
        synchronized (stateLock) {
            privacy = privacy.withPersonalizationConsent(enabled);
        }
    }

    public void setCrashConsent(boolean enabled) {
        synchronized (stateLock) {
            privacy = privacy.withCrashConsent(enabled);
        }
    }

    // Sign-in / sign-out / session expiration

    public TrackResult bindAccountSession(String endpointId, Map<String, ?> properties) {
        synchronized (stateLock) {
            // The endpoint id is set before tracking, so the login_success envelope already
            // carries it.
            identity = identity.withEndpointId(endpointId);
        }
        return track("login_success", properties);
    }

    public TrackResult clearAccountSession(String reason, Map<String, ?> properties) {
        Map<String, Object> eventProperties = new LinkedHashMap<>();
        // Defaults the reason to "logout" when blank, otherwise stores it trimmed; caller
        // properties are added afterwards, so a "reason" key in them overrides this one.
        eventProperties.put("reason", normalize(reason) == null ? "logout" : reason.trim());
        if (properties != null) {
            eventProperties.putAll(properties);
        }
        // logout is tracked before the endpoint and device asset ids are cleared, so that event
        // still carries the signed-in identity.
        TrackResult result = track("logout", eventProperties);
        synchronized (stateLock) {
            identity = identity.withEndpointId(null).withDeviceAssetId(null);
        }
        return result;
    }

    public TrackResult sessionExpired(String reason, Map<String, ?> properties) {
        Map<String, Object> eventProperties = new LinkedHashMap<>();
        // Defaults the reason to "token_expired"; unlike clearAccountSession, the identity is left
        // unchanged.
        eventProperties.put("reason", normalize(reason) == null ? "token_expired" : reason.trim());
        if (properties != null) {
            eventProperties.putAll(properties);
        }
        return track("session_expired", eventProperties);
    }

    // Explicit lifecycle and navigation helpers

    public TrackResult startSession() {
        synchronized (stateLock) {
            sessionId = idGenerator.newSessionId();
            sessionStartedAtEpochMillis = clock.nowEpochMillis();
            // Clearing the timers means a pageEnd or featureExit for something opened in the
            // previous session reports a duration of 0.
            pageStartedAt.clear();
            featureStartedAt.clear();
            // The session id is passed explicitly in context; trackInternal only adds the current
            // one when the context lacks it.
            return trackWithContext("session_start", Collections.<String, Object>emptyMap(), context("session_id", sessionId));
        }
    }

    public TrackResult endSession() {
        synchronized (stateLock) {
            // Math.max floors the duration at 0 if the clock moved backwards; for example, a start
            // of 1000 and a now of 4500 give 3500.
            long durationMs = Math.max(0L, clock.nowEpochMillis() - sessionStartedAtEpochMillis);
            // The event is tagged with the ending session's id before the id is rotated below.
            TrackResult result = trackWithContext("session_end", context("duration_ms", durationMs), context("session_id", sessionId));
            sessionId = idGenerator.newSessionId();
            sessionStartedAtEpochMillis = clock.nowEpochMillis();
            pageStartedAt.clear();
            featureStartedAt.clear();
            return result;
        }
    }

    public TrackResult appStart(Map<String, ?> properties) {
        return track("app_start", properties);
    }

    /**
     * Blank page ids are rejected before the lock is taken; ids are trimmed, so " home " and
     * "home" share one timer.
     */
    public TrackResult pageStart(String pageId, Map<String, ?> properties) {
        String normalizedPageId = normalize(pageId);
        if (normalizedPageId == null) {
            return TrackResult.skipped("page_id_required");
        }
        synchronized (stateLock) {
            pageStartedAt.put(normalizedPageId, clock.nowEpochMillis());
            return trackWithContext("page_view_start", properties, context("page_id", normalizedPageId));
        }
    }

    public TrackResult pageEnd(String pageId, Map<String, ?> properties) {
        String normalizedPageId = normalize(pageId);
        if (normalizedPageId == null) {
            return TrackResult.skipped("page_id_required");
        }
        synchronized (stateLock) {
            Long startedAt = pageStartedAt.remove(normalizedPageId);
            // Without a matching start, the start time is a second clock read, so the duration is
            // the gap between two back-to-back reads, floored at 0.
            long durationMs = Math.max(0L, clock.nowEpochMillis() - (startedAt == null ? clock.nowEpochMillis() : startedAt));
            Map<String, Object> eventProperties = copy(properties);
            // Written after the caller's properties are copied, so it overrides any
            // caller-supplied duration_ms.
            eventProperties.put("duration_ms", durationMs);
            return trackWithContext("page_view_end", eventProperties, context("page_id", normalizedPageId));
        }
    }

    public TrackResult featureEnter(String featureId, Map<String, ?> properties) {
        String normalizedFeatureId = normalize(featureId);
        if (normalizedFeatureId == null) {
            return TrackResult.skipped("feature_id_required");
        }
        synchronized (stateLock) {
            featureStartedAt.put(normalizedFeatureId, clock.nowEpochMillis());
            return trackWithContext("feature_enter", properties, context("feature_id", normalizedFeatureId));
        }
    }

    public TrackResult featureExit(String featureId, Map<String, ?> properties) {
        String normalizedFeatureId = normalize(featureId);
        if (normalizedFeatureId == null) {
            return TrackResult.skipped("feature_id_required");
        }
        synchronized (stateLock) {
            Long startedAt = featureStartedAt.remove(normalizedFeatureId);
            // Same duration rule as pageEnd: a missing featureEnter yields a near-zero or zero
            // duration rather than a skip.
            long durationMs = Math.max(0L, clock.nowEpochMillis() - (startedAt == null ? clock.nowEpochMillis() : startedAt));
            Map<String, Object> eventProperties = copy(properties);
            eventProperties.put("duration_ms", durationMs);
            return trackWithContext("feature_exit", eventProperties, context("feature_id", normalizedFeatureId));
        }
    }

    // Tracking

    public TrackResult track(String eventName, Map<String, ?> properties) {
        // Convenience form with an empty context and event version "1.0.0"; the version must be
        // allowed by the tracking plan for the event to queue.
        return track(eventName, properties, Collections.<String, Object>emptyMap(), "1.0.0");
    }

    public TrackResult track(
        String eventName,
        Map<String, ?> properties,
        Map<String, ?> context,
        String eventVersion
    ) {
        return trackInternal(eventName, properties, context, eventVersion);
    }

    public CompletableFuture<TrackResult> trackAsync(String eventName, Map<String, ?> properties) {
        // Runs the synchronous track on the configured executor; validation and skip reasons
        // arrive through the future's TrackResult.
        return CompletableFuture.supplyAsync(() -> track(eventName, properties), config.asyncExecutor());
    }

    // Session bootstrap

    public AnalyticsSessionRequest sessionRequest() {
        synchronized (stateLock) {
            // Both checks throw instead of returning a result, so callers must enable analytics
            // consent, which also sets the anonymous id, before bootstrapping a session.
            if (!privacy.analyticsConsent()) {
                throw new IllegalStateException("Analytics Consent must be enabled before creating a session");
            }
            String anonymousId = identity.anonymousId();
            if (anonymousId == null) {
                throw new IllegalStateException("Analytics installation identity is unavailable");
            }
            return new AnalyticsSessionRequest(
                config.appId(),
                anonymousId,
                identity.endpointId(),
                identity.deviceAssetId()
            );
        }
    }

    public AnalyticsSession openSession(AnalyticsSessionTransport transport, String accessToken) {
        // Builds and validates the request under stateLock, then makes the attestation and
        // transport calls without holding it.
        AnalyticsSessionRequest request = sessionRequest();
        AnalyticsSession session = transport.createSession(
            request,
            accessToken,
            config.appAttestationProvider().attestationFor(
                new PlatformAppAttestationRequest(
                    config.productId(),
                    config.clientId(),
                    config.appId(),
                    request.installationId(),
                    "analytics.session"
                )
            )
        );
        // A session that fails applySession's checks throws here, after the remote session was
        // already created.
        applySession(session);
        return session;
    }

    public CompletableFuture<AnalyticsSession> openSessionAsync(AnalyticsSessionTransport transport, String accessToken) {
        return CompletableFuture.supplyAsync(() -> openSession(transport, accessToken), config.asyncExecutor());
    }

    public void applySession(AnalyticsSession session) {
        synchronized (stateLock) {
            // Every check, including the allowed_events check below, runs before either provider
            // is updated, so a rejected session changes nothing.
            if (!config.appId().equals(session.appId())) {
                throw new IllegalArgumentException("Analytics session app_id mismatch");
            }
            if (!(config.credentialProvider() instanceof MutableAnalyticsCredentialProvider)) {
                throw new IllegalStateException("Analytics credential provider is not mutable");
            }
            if (!(config.policyProvider() instanceof MutableAnalyticsPolicyProvider)) {
                throw new IllegalStateException("Analytics policy provider is not mutable");
            }
            AnalyticsRuntimePolicy.Builder policy = AnalyticsRuntimePolicy.builder()
                .enabled(session.enabled())
                .sampleRate(session.sampleRate())
                .trackingPlanId(session.trackingPlanId())
                .trackingPlanVersion(session.trackingPlanVersion())
                .trackingPlanHash(session.trackingPlanHash())
                .maxBatchSize(session.maxBatchSize())
                .maxEventBytes(session.maxEventBytes())
                .flushIntervalMillis(session.flushIntervalMillis())
                .refreshAfterSeconds(session.refreshAfterSeconds());
            // A session with no allowed events would make every track call skip with
            // event_not_in_tracking_plan, so it is rejected.
            if (session.allowedEvents().isEmpty()) {
                throw new IllegalArgumentException("Analytics session allowed_events must not be empty");
            }
            for (Map.Entry<String, String> allowedEvent : session.allowedEvents().entrySet()) {
                policy.allowEvent(allowedEvent.getKey(), allowedEvent.getValue());
            }
            AnalyticsRuntimePolicy runtimePolicy = policy.build();
            ((MutableAnalyticsCredentialProvider) config.credentialProvider()).update(session.grant());
            ((MutableAnalyticsPolicyProvider) config.policyProvider()).update(runtimePolicy);
        }
    }

    // Flush

    public FlushResult flush() {
        synchronized (flushLock) {
            return flushOnce();
        }
    }

    public CompletableFuture<FlushResult> flushAsync() {
        return CompletableFuture.supplyAsync(this::flush, config.asyncExecutor());
    }

    /**
     * Works in three phases: select a batch under stateLock, send it without the lock so track
     * calls are not blocked during I/O, then apply the per-event outcomes under the lock again.
     */
    private FlushResult flushOnce() {
        long now = clock.nowEpochMillis();
        CleanupResult cleanup;
        List<QueuedAnalyticsEvent> batch;
        String grant;
        int droppedByPlanChange;
        synchronized (stateLock) {
            // Cleanup runs before the consent and policy gates, so expired and exhausted events
            // are removed and counted even when nothing is sent.
            cleanup = cleanupQueue(now);
            if (!privacy.analyticsConsent()) {
                return FlushResult.empty(cleanup.dropped, cleanup.expired, "analytics_consent_disabled");
            }
            AnalyticsRuntimePolicy policy = currentPolicyOrNull();
            if (policy == null) {
                return FlushResult.empty(cleanup.dropped, cleanup.expired, "policy_unavailable");
            }
            if (!policy.enabled()) {
                return FlushResult.empty(cleanup.dropped, cleanup.expired, "remote_disabled");
            }
            grant = currentGrantOrNull();
            if (grant == null) {
                return FlushResult.empty(cleanup.dropped, cleanup.expired, "analytics_session_unavailable");
            }

            batch = new ArrayList<>();
            Set<String> staleEventIds = new HashSet<>();
            // The batch is capped by both the local batch size and the policy limit; for example,
            // 50 and 20 give at most 20 events.
            int limit = Math.min(config.batchSize(), policy.maxBatchSize());
            for (QueuedAnalyticsEvent event : queueStore.peek(config.maxQueueSize())) {
                // Events whose name and version the current plan no longer allows are deleted
                // regardless of whether they are due yet.
                if (!allowedByCurrentPlan(event, policy)) {
                    staleEventIds.add(event.eventId());
                    continue;
                }
                // Events not yet due stay queued and do not count toward the limit.
                if (event.nextAttemptAtEpochMillis() <= now) {
                    batch.add(event);
                }
                // Scanning stops at the limit, so stale events further in the queue are only
                // removed by a later flush.
                if (batch.size() == limit) {
                    break;
                }
            }
            if (!staleEventIds.isEmpty()) {
                queueStore.remove(staleEventIds);
            }
            droppedByPlanChange = staleEventIds.size();
        }

        if (batch.isEmpty()) {
            return FlushResult.empty(cleanup.dropped + droppedByPlanChange, cleanup.expired, null);
        }

        // grant and batch were captured under the lock; a fresh batch id is generated for every
        // send.
        AnalyticsBatchRequest request = new AnalyticsBatchRequest(
            config.endpointUrl(),
            grant,
            config.productId(),
            config.clientId(),
            idGenerator.newBatchId(),
            batch
        );
        AnalyticsBatchSendResult sendResult = transport.sendBatch(request);

        int accepted = 0;
        int retried = 0;
        int permanentRejected = 0;
        int dropped = 0;
        Set<String> removableIds = new HashSet<>();
        List<QueuedAnalyticsEvent> reschedules = new ArrayList<>();

        synchronized (stateLock) {
            long handledAt = clock.nowEpochMillis();
            for (QueuedAnalyticsEvent event : batch) {
                // Any status other than ACCEPTED or PERMANENT_REJECTED, including no status at
                // all, falls through to the retry or drop decision.
                AnalyticsEventSendStatus status = sendResult.statusFor(event.eventId());
                if (status == AnalyticsEventSendStatus.ACCEPTED) {
                    accepted += 1;
                    removableIds.add(event.eventId());
                    continue;
                }
                if (status == AnalyticsEventSendStatus.PERMANENT_REJECTED) {
                    permanentRejected += 1;
                    removableIds.add(event.eventId());
                    continue;
                }

                int nextAttemptCount = event.attemptCount() + 1;
                // TTL is measured from the event's creation time at the moment results are
                // handled, not at the moment of sending.
                boolean ttlElapsed = handledAt - event.createdAtEpochMillis() >= config.eventTtlMillis();
                // A required session refresh reschedules the event without counting it against maxAttempts.
                boolean sessionRefreshRequired =
                    "analytics_session_refresh_required".equals(sendResult.reason());
                // With maxAttempts 3, an event at attemptCount 2 reaches nextAttemptCount 3 and is
                // dropped, unless a session refresh is required and the TTL has not elapsed.
                if (ttlElapsed || (!sessionRefreshRequired && nextAttemptCount >= config.maxAttempts())) {
                    dropped += 1;
                    removableIds.add(event.eventId());
                } else {
                    retried += 1;
                    // The wait is the larger of the jittered backoff for the current attempt count
                    // and the server's retry-after hint.
                    long delayMs = Math.max(
                        config.backoffPolicy().nextDelayMillis(event.attemptCount(), jitterSource.nextUnit()),
                        sendResult.retryAfterMillis()
                    );
                    QueuedAnalyticsEvent next = sessionRefreshRequired
                        ? event.rescheduleAt(handledAt + delayMs)
                        : event.retryAt(handledAt + delayMs);
                    reschedules.add(next);
                }
            }
            // Removals are applied before the replacements so that both reflect this send's
            // outcomes.
            if (!removableIds.isEmpty()) {
                queueStore.remove(removableIds);
            }
            if (!reschedules.isEmpty()) {
                queueStore.replace(reschedules);
            }
            // Server-side reasons are applied after the queue updates; a consent withdrawal then
            // clears the whole queue, including events just rescheduled.
            if ("analytics_consent_withdrawn".equals(sendResult.reason())) {
                disableConsentAndClearLocked();
            } else if ("analytics_collection_disabled".equals(sendResult.reason())) {
                disableRemoteCollectionLocked();
            }
        }

        return new FlushResult(
            batch.size(),
            accepted,
            retried,
            permanentRejected,
            cleanup.dropped + droppedByPlanChange + dropped,
            cleanup.expired,
            sendResult.reason()
        );
    }

    private TrackResult trackWithContext(String eventName, Map<String, ?> properties, Map<String, ?> context) {
        return trackInternal(eventName, properties, context, "1.0.0");
    }

    private TrackResult trackInternal(
        String eventName,
        Map<String, ?> properties,
        Map<String, ?> context,
        String eventVersion
    ) {
        // Checks run in a fixed order and the first failure becomes the skip reason; the
        // sensitive-key check runs before the event name is even validated.
        synchronized (stateLock) {
            if (!privacy.analyticsConsent()) {
                return TrackResult.skipped("analytics_consent_disabled");
            }
            if (AnalyticsSanitizer.containsContentPayloadKey(properties)
                || AnalyticsSanitizer.containsContentPayloadKey(context)) {
                return TrackResult.skipped("sensitive_payload_key");
            }
            String normalizedEventName = normalize(eventName);
            if (normalizedEventName == null || !EVENT_NAME_PATTERN.matcher(normalizedEventName).matches()) {
                return TrackResult.skipped("invalid_event_name");
            }
            String normalizedEventVersion = normalize(eventVersion);
            if (normalizedEventVersion == null) {
                return TrackResult.skipped("event_version_required");
            }

            AnalyticsRuntimePolicy policy = currentPolicyOrNull();
            if (policy == null) {
                return TrackResult.skipped("policy_unavailable");
            }
            if (!policy.enabled()) {
                return TrackResult.skipped("remote_disabled");
            }
            // Both the name and the version must match the plan, so an event sent with an unlisted
            // version is skipped even when its name is allowed.
            if (!policy.allows(normalizedEventName, normalizedEventVersion)) {
                return TrackResult.skipped("event_not_in_tracking_plan");
            }
            if (!isSampledIn(policy, normalizedEventName)) {
                return TrackResult.skipped("sampled_out");
            }

            String eventId = idGenerator.newEventId();
            Map<String, Object> safeContext = AnalyticsSanitizer.sanitize(context);
            // putIfAbsent keeps any session_id the caller supplied, which lets endSession tag its
            // event with the ending session's id.
            safeContext.putIfAbsent("session_id", sessionId);
            String payload = AnalyticsEnvelopeJson.build(
                eventId,
                normalizedEventName,
                normalizedEventVersion,
                clock.nowIsoString(),
                config,
                identity,
                privacy,
                policy,
                safeContext,
                AnalyticsSanitizer.sanitize(properties)
            );
            // The size limit is checked on the full serialized envelope in UTF-8 bytes, so
            // multi-byte characters count more than once.
            if (payload.getBytes(StandardCharsets.UTF_8).length > policy.maxEventBytes()) {
                return TrackResult.skipped("event_too_large");
            }

            // The new event is enqueued first and the queue is then trimmed to maxQueueSize.
            queueStore.enqueue(new QueuedAnalyticsEvent(eventId, payload, clock.nowEpochMillis()));
            queueStore.trimToLatest(config.maxQueueSize());
            return TrackResult.queued(eventId);
        }
    }

    /**
     * Any runtime failure from the provider is treated as no policy, which callers report as
     * policy_unavailable.
     */
    private AnalyticsRuntimePolicy currentPolicyOrNull() {
        try {
            return config.policyProvider().currentPolicy();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A blank grant is treated the same as a missing one or a provider failure.
     */
    private String currentGrantOrNull() {
        try {
            return normalize(config.credentialProvider().currentGrant());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Re-reads the stored JSON envelope; a parse failure, a non-object payload, or a missing or
     * non-string name or version all count as not allowed, so flushOnce deletes such events.
     */
    private static boolean allowedByCurrentPlan(QueuedAnalyticsEvent event, AnalyticsRuntimePolicy policy) {
        try {
            Object parsed = AnalyticsJson.parse(event.payload());
            if (!(parsed instanceof Map)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) parsed;
            Object eventName = payload.get("event_name");
            Object eventVersion = payload.get("event_version");
            return eventName instanceof String
                && eventVersion instanceof String
                && policy.allows((String) eventName, (String) eventVersion);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Resets the policy to sessionPending and clears the grant, so tracking and flushing stay
     * blocked until consent is re-enabled and a new session is applied.
     */
    private void disableConsentAndClearLocked() {
        privacy = privacy.withAnalyticsConsent(false);
        queueStore.clear();
        anonymousIdStore.clear();
        identity = identity.withAnonymousId(null);
        if (config.credentialProvider() instanceof MutableAnalyticsCredentialProvider) {
            ((MutableAnalyticsCredentialProvider) config.credentialProvider()).clear();
        }
        if (config.policyProvider() instanceof MutableAnalyticsPolicyProvider) {
            ((MutableAnalyticsPolicyProvider) config.policyProvider())
                .update(AnalyticsRuntimePolicy.sessionPending());
        }
    }

    /**
     * Keeps the plan, limits and allowed events but sets enabled to false and the sample rate to
     * 0; it returns silently when the provider is immutable or the policy is unavailable.
     */
    private void disableRemoteCollectionLocked() {
        if (!(config.policyProvider() instanceof MutableAnalyticsPolicyProvider)) {
            return;
        }
        AnalyticsRuntimePolicy current = currentPolicyOrNull();
        if (current == null) {
            return;
        }
        AnalyticsRuntimePolicy.Builder disabled = AnalyticsRuntimePolicy.builder()
            .enabled(false)
            .sampleRate(0.0d)
            .trackingPlanId(current.trackingPlanId())
            .trackingPlanVersion(current.trackingPlanVersion())
            .trackingPlanHash(current.trackingPlanHash())
            .maxBatchSize(current.maxBatchSize())
            .maxEventBytes(current.maxEventBytes())
            .flushIntervalMillis(current.flushIntervalMillis())
            .refreshAfterSeconds(current.refreshAfterSeconds());
        for (Map.Entry<String, String> allowedEvent : current.allowedEvents().entrySet()) {
            disabled.allowEvent(allowedEvent.getKey(), allowedEvent.getValue());
        }
        ((MutableAnalyticsPolicyProvider) config.policyProvider()).update(disabled.build());
    }

    /**
     * Removes queued events that are past their TTL or out of attempts. TTL is checked first, so
     * an event that meets both conditions counts as expired; for example, with a TTL of 1000 ms,
     * an event created at 5000 expires at now = 6000 because the comparison is >=.
     */
    private CleanupResult cleanupQueue(long now) {
        Set<String> removableIds = new HashSet<>();
        int expired = 0;
        int dropped = 0;
        for (QueuedAnalyticsEvent event : queueStore.peek(config.maxQueueSize())) {
            boolean ttlElapsed = now - event.createdAtEpochMillis() >= config.eventTtlMillis();
            if (ttlElapsed) {
                expired += 1;
                removableIds.add(event.eventId());
            } else if (event.attemptCount() >= config.maxAttempts()) {
                dropped += 1;
                removableIds.add(event.eventId());
            }
        }
        if (!removableIds.isEmpty()) {
            queueStore.remove(removableIds);
        }
        return new CleanupResult(dropped, expired);
    }

    private boolean isSampledIn(AnalyticsRuntimePolicy policy, String eventName) {
        if (policy.sampleRate() >= 1.0d) {
            return true;
        }
        if (policy.sampleRate() <= 0.0d) {
            return false;
        }
        // Deterministic bucket in [0, 1) derived from the installation (or app) and event name.
        String subject = identity.anonymousId() != null ? identity.anonymousId() : config.appId();
        String bucketKey = subject + ":" + eventName;
        // The unsigned 32-bit hash is divided by 2^32: a hash of 0 maps to 0.0 and is sampled in
        // at any positive rate, while a hash of -1 maps just below 1.0. A given subject and event
        // name always get the same decision.
        double bucket = Integer.toUnsignedLong(bucketKey.hashCode()) / (double) (1L << 32);
        return bucket < policy.sampleRate();
    }

    /**
     * Returns a mutable single-entry map, used as the context argument by the lifecycle helpers.
     */
    private static Map<String, Object> context(String key, Object value) {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put(key, value);
        return context;
    }

    /**
     * Always returns a new mutable map, even for null input, so callers can add duration_ms.
     */
    private static Map<String, Object> copy(Map<String, ?> input) {
        Map<String, Object> output = new LinkedHashMap<>();
        if (input != null) {
            output.putAll(input);
        }
        return output;
    }

    /**
     * Trims surrounding whitespace and maps null or blank input to null; for example, " a "
     * becomes "a" and "  " becomes null.
     */
    private static String normalize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Counts from cleanupQueue: dropped for exhausted attempts and expired for elapsed TTL.
     */
    private static final class CleanupResult {
        private final int dropped;
        private final int expired;

        private CleanupResult(int dropped, int expired) {
            this.dropped = dropped;
            this.expired = expired;
        }
    }
}

package com.platform.sdk.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-event result returned by a batch send attempt. */
public final class AnalyticsBatchSendResult {
  private final Map<String, AnalyticsEventSendStatus> statuses;
  private final long retryAfterMillis;
  private final String reason;

  /** Creates an immutable result. */
  public AnalyticsBatchSendResult(
      final Map<String, AnalyticsEventSendStatus> statuses,
      final long retryAfterMillis,
      final String reason) {
    // The copy keeps the caller's order and cannot be changed later, even if the source map is.
    this.statuses = Collections.unmodifiableMap(
        new LinkedHashMap<String, AnalyticsEventSendStatus>(statuses));
    // A negative delay is clamped to 0.
    this.retryAfterMillis = Math.max(0, retryAfterMillis);
    this.reason = reason;
  }

  /** Per-event decisions. */
  public Map<String, AnalyticsEventSendStatus> statuses() {
    return statuses;
  }

  /** Returns a status, defaulting unknown ids to retryable. */
  public AnalyticsEventSendStatus statusFor(final String eventId) {
    // An id missing from the map is treated as retryable, so an event without a reported decision
    // is kept for another attempt rather than dropped.
    return statuses.getOrDefault(eventId, AnalyticsEventSendStatus.RETRYABLE);
  }

  /** Retry delay hint. */
  public long retryAfterMillis() {
    return retryAfterMillis;
  }

  /** Failure reason. */
  public String reason() {
    return reason;
  }

  /** Convenience result accepting every event in a batch. */
  public static AnalyticsBatchSendResult accepted(final List<QueuedAnalyticsEvent> events) {
    // Accepted results carry no delay and a null reason.
    return all(events, AnalyticsEventSendStatus.ACCEPTED, 0, null);
  }

  /** Convenience result retrying every event in a batch. */
  public static AnalyticsBatchSendResult retryAll(
      final List<QueuedAnalyticsEvent> events,
      final long retryAfterMillis,
      final String reason) {
    return all(events, AnalyticsEventSendStatus.RETRYABLE, retryAfterMillis, reason);
  }

  /** Convenience result rejecting every event in a batch permanently. */
  public static AnalyticsBatchSendResult permanentRejectAll(
      final List<QueuedAnalyticsEvent> events, final String reason) {
    return all(events, AnalyticsEventSendStatus.PERMANENT_REJECTED, 0, reason);
  }

  /**
   * Every event gets the same status; duplicate event ids collapse into one entry, and an empty
   * list yields an empty map.
   */
  private static AnalyticsBatchSendResult all(
      final List<QueuedAnalyticsEvent> events,
      final AnalyticsEventSendStatus status,
      final long retryAfterMillis,
      final String reason) {
    final Map<String, AnalyticsEventSendStatus> statuses =
        new LinkedHashMap<String, AnalyticsEventSendStatus>();
    for (final QueuedAnalyticsEvent event : events) {
      statuses.put(event.eventId(), status);
    }
    return new AnalyticsBatchSendResult(statuses, retryAfterMillis, reason);
  }
}

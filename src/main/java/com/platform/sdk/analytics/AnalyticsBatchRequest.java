/*
 * Holds the data for one analytics batch send: endpoint, grant, ids and a copy of the event list.
 * payload() builds the JSON body with batch_id first, then the events in list order, each event
 * embedded through its own payload() text.
 */
package com.platform.sdk.analytics;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Canonical analytics batch request snapshot. */
public final class AnalyticsBatchRequest {
  private final URI endpointUrl;
  private final String grant;
  private final String productId;
  private final String clientId;
  private final String batchId;
  private final List<QueuedAnalyticsEvent> events;

  /** Creates a defensive request snapshot. */
  public AnalyticsBatchRequest(
      final URI endpointUrl,
      final String grant,
      final String productId,
      final String clientId,
      final String batchId,
      final List<QueuedAnalyticsEvent> events) {
    this.endpointUrl = endpointUrl;
    // A blank or whitespace-only grant becomes null; e.g. "  abc " becomes "abc" and "   " becomes
    // null.
    this.grant = normalize(grant);
    this.productId = productId;
    this.clientId = clientId;
    this.batchId = batchId;
    // Copies the list, so later changes to the caller's list do not alter this request; a null
    // list throws.
    this.events = new ArrayList<QueuedAnalyticsEvent>(events);
  }

  /** Ingest endpoint. */
  public URI endpointUrl() {
    return endpointUrl;
  }

  /** Ingest grant, or null when blank. */
  public String grant() {
    return grant;
  }

  /** Product id. */
  public String productId() {
    return productId;
  }

  /** Client id. */
  public String clientId() {
    return clientId;
  }

  /** Batch id. */
  public String batchId() {
    return batchId;
  }

  /** Ordered events. */
  public List<QueuedAnalyticsEvent> events() {
    // Returns a fresh copy on each call, so callers cannot change the stored list.
    return new ArrayList<QueuedAnalyticsEvent>(events);
  }

  /** Canonical JSON body. */
  public String payload() {
    // LinkedHashMap iterates in insertion order: batch_id, then events.
    final Map<String, Object> object = new LinkedHashMap<String, Object>();
    object.put("batch_id", batchId);
    final List<Object> rendered = new ArrayList<Object>();
    for (final QueuedAnalyticsEvent event : events) {
      // Each event payload string is wrapped in AnalyticsJson.RawJson instead of being added as a
      // plain String.
      rendered.add(new AnalyticsJson.RawJson(event.payload()));
    }
    object.put("events", rendered);
    return AnalyticsJson.stringify(object);
  }

  private static String normalize(final String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    return value.trim();
  }
}

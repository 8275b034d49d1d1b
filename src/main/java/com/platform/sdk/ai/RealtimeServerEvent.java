/*
 * Turns one server event JSON string into one of five immutable event types, chosen by its "type"
 * field. Each parse branch first rejects any key outside that event's allowed set, then reads
 * fields through AiJson and checks the values that have a fixed range. Any failure throws
 * IllegalArgumentException, so a caller gets either a fully checked event or an exception.
 * terminal() lets a consumer of a stream of parsed events tell when a completion or error has
 * arrived.
 */
package com.platform.sdk.ai;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Typed server-to-client realtime AI event with fail-closed validation. */
public abstract class RealtimeServerEvent {
  private final String type;

  /**
   * Private, so only the nested classes below can extend this type, and parse can only produce the
   * five shown subclasses.
   */
  private RealtimeServerEvent(String type) {
    this.type = type;
  }

  /** Returns the event type. */
  public String type() {
    return type;
  }

  /**
   * Parses one server event and rejects unknown fields and unsupported values.
   *
   * @param json event JSON
   * @return typed event
   */
  public static RealtimeServerEvent parse(String json) {
    // The type is read before any key check, so the switch can pick which allowed-field set
    // applies.
    final String type = AiJson.requiredString(json, "type");
    switch (type) {
      case "session_started":
        // requireOnly only rejects unexpected keys and never demands presence, so reading required
        // fields is left to the AiJson calls that follow.
        requireOnly(json, "type", "session_id", "capability_code", "started_at");
        final String capability = AiJson.requiredString(json, "capability_code");
        // The capability is checked before the event is built, so SessionStarted never carries a
        // code that RealtimeCapabilityCode rejects.
        if (!RealtimeCapabilityCode.isValid(capability)) {
          throw invalid("unsupported capability_code");
        }
        return new SessionStarted(AiJson.requiredString(json, "session_id"), capability,
            AiJson.requiredString(json, "started_at"));
      // Delta and final events share one allowed-field set and one subclass, and differ only in
      // type and flag.
      case "transcript_delta":
      case "transcript_final":
        requireOnly(json, "type", "sequence", "text", "final", "start_ms", "end_ms",
            "speaker_label");
        final boolean finalEvent = AiJson.requiredBoolean(json, "final");
        // Type and flag must agree: "transcript_delta" with final true gives false != true and
        // throws, while "transcript_final" with final true passes.
        if (("transcript_final".equals(type)) != finalEvent) {
          throw invalid("transcript type and final flag disagree");
        }
        // start_ms, end_ms and speaker_label are read with the non-required readers, so the
        // offsets can be null and the label is later mapped to empty by clean.
        return new Transcript(type, AiJson.requiredLong(json, "sequence"),
            AiJson.requiredStringAllowEmpty(json, "text"), finalEvent,
            AiJson.longField(json, "start_ms"), AiJson.longField(json, "end_ms"),
            AiJson.stringField(json, "speaker_label"));
      case "usage":
        requireOnly(json, "type", "audio_seconds", "billable_units");
        final String audioSeconds = AiJson.requiredString(json, "audio_seconds");
        // String.matches needs the whole value to match, so "12" and "12.50" pass while "-1",
        // ".5", "1." and "1e3" throw; the value stays a string and is never converted to a number.
        if (!audioSeconds.matches("[0-9]+(\\.[0-9]+)?")) {
          throw invalid("audio_seconds is invalid");
        }
        return new Usage(audioSeconds, AiJson.requiredLong(json, "billable_units"));
      case "completed":
        requireOnly(json, "type", "session_id", "status", "finished_at");
        final String status = AiJson.requiredString(json, "status");
        // Only "succeeded" and "aborted" are accepted, so any other status throws.
        if (!"succeeded".equals(status) && !"aborted".equals(status)) {
          throw invalid("unsupported completion status");
        }
        return new Completed(AiJson.requiredString(json, "session_id"), status,
            AiJson.requiredString(json, "finished_at"));
      case "error":
        // The error event has no value checks beyond its field set and the typed reads.
        requireOnly(json, "type", "code", "message", "retryable");
        return new ErrorEvent(AiJson.requiredString(json, "code"),
            AiJson.requiredString(json, "message"), AiJson.requiredBoolean(json, "retryable"));
      default:
        // An unknown type throws instead of being skipped, and the message includes the type that
        // was received.
        throw invalid("unsupported realtime server event: " + type);
    }
  }

  /** Returns true for completion and error events. */
  public final boolean terminal() {
    // Either completion status counts as terminal; usage and transcript events never do.
    return this instanceof Completed || this instanceof ErrorEvent;
  }

  private static void requireOnly(final String json, final String... fieldNames) {
    // A set built from the varargs makes each lookup independent of key order; repeated names in
    // the list do no harm.
    final Set<String> allowed = new HashSet<String>(Arrays.asList(fieldNames));
    for (final String key : AiJson.objectKeys(json)) {
      if (!allowed.contains(key)) {
        throw invalid("unsupported realtime event field: " + key);
      }
    }
  }

  /**
   * Returns the exception instead of throwing it, so each call site writes "throw invalid(...)"
   * and the compiler sees that the branch ends there.
   */
  private static IllegalArgumentException invalid(final String message) {
    return new IllegalArgumentException(message);
  }

  /**
   * Maps null to empty without trimming, unlike the trimming clean in RealtimeSessionOptions.
   */
  private static String clean(final String value) {
    return value == null ? "" : value;
  }

  /** Session start event. */
  public static final class SessionStarted extends RealtimeServerEvent {
    private final String sessionId;
    private final String capabilityCode;
    private final String startedAt;

    private SessionStarted(final String sessionId, final String capabilityCode,
        final String startedAt) {
      super("session_started");
      this.sessionId = sessionId;
      this.capabilityCode = capabilityCode;
      this.startedAt = startedAt;
    }

    /** Session ID. */
    public String sessionId() {
      return sessionId;
    }

    /** Accepted capability code. */
    public String capabilityCode() {
      return capabilityCode;
    }

    /** Start timestamp. */
    public String startedAt() {
      return startedAt;
    }
  }

  /** ASR transcript event. */
  public static final class Transcript extends RealtimeServerEvent {
    private final long sequence;
    private final String text;
    private final boolean finalValue;
    /**
     * Boxed Longs, so an absent offset stays null, whereas sequence is a primitive that always
     * holds a value.
     */
    private final Long startMs, endMs;
    private final String speakerLabel;

    private Transcript(final String type, final long sequence, final String text,
        final boolean finalValue, final Long startMs, final Long endMs,
        final String speakerLabel) {
      // Passes the parsed type through, so one class serves both "transcript_delta" and
      // "transcript_final".
      super(type);
      this.sequence = sequence;
      this.text = text;
      this.finalValue = finalValue;
      this.startMs = startMs;
      this.endMs = endMs;
      // Keeps speakerLabel non-null, so speakerLabel() returns "" when the label is absent.
      this.speakerLabel = clean(speakerLabel);
    }

    /** Transcript sequence. */
    public long sequence() {
      return sequence;
    }

    /** Transcript text. */
    public String text() {
      return text;
    }

    /** Whether this event is a final transcript. */
    public boolean finalValue() {
      return finalValue;
    }

    /** Optional start offset in milliseconds. */
    public Long startMs() {
      return startMs;
    }

    /** Optional end offset in milliseconds. */
    public Long endMs() {
      return endMs;
    }

    /** Speaker label, empty when absent. */
    public String speakerLabel() {
      return speakerLabel;
    }
  }

  /** Usage event. */
  public static final class Usage extends RealtimeServerEvent {
    /**
     * Kept as the decimal text that passed the regex in parse.
     */
    private final String audioSeconds;
    private final long billableUnits;

    private Usage(final String audioSeconds, final long billableUnits) {
      super("usage");
      this.audioSeconds = audioSeconds;
      this.billableUnits = billableUnits;
    }

    /** Audio duration in seconds. */
    public String audioSeconds() {
      return audioSeconds;
    }

    /** Billable units. */
    public long billableUnits() {
      return billableUnits;
    }
  }

  /** Successful or aborted completion signal. */
  public static final class Completed extends RealtimeServerEvent {
    private final String sessionId;
    private final String status;
    private final String finishedAt;

    private Completed(final String sessionId, final String status, final String finishedAt) {
      super("completed");
      this.sessionId = sessionId;
      this.status = status;
      this.finishedAt = finishedAt;
    }

    /** Session ID. */
    public String sessionId() {
      return sessionId;
    }

    /** Terminal status such as "succeeded". */
    public String status() {
      return status;
    }

    /** Finish timestamp. */
    public String finishedAt() {
      return finishedAt;
    }
  }

  /** In-stream error event. */
  public static final class ErrorEvent extends RealtimeServerEvent {
    private final String code;
    private final String message;
    private final boolean retryable;

    private ErrorEvent(final String code, final String message, final boolean retryable) {
      super("error");
      this.code = code;
      this.message = message;
      this.retryable = retryable;
    }

    /** Error code. */
    public String code() {
      return code;
    }

    /** Server message. */
    public String message() {
      return message;
    }

    /** Whether the server marked the failure retryable. */
    public boolean retryable() {
      return retryable;
    }
  }
}

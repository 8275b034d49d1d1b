/*
 * Holds the policy options for one realtime session, set through a Builder and fixed once built.
 * The constructor trims values, maps null to empty and checks each value on its own, with an empty
 * string or a sample rate of zero meaning "not set". validateFor then checks the combination
 * against one capability code, and toJson writes only the fields that are set.
 */
package com.platform.sdk.ai;

/** Realtime AI session policy options. */
public final class RealtimeSessionOptions {
  private final String voicePolicyCode;
  private final String audioFormat;
  private final int sampleRateHz;

  private RealtimeSessionOptions(final Builder builder) {
    // Trimming happens before every check, so " mp3 " is stored and accepted as "mp3".
    this.voicePolicyCode = clean(builder.voicePolicyCode);
    this.audioFormat = clean(builder.audioFormat);
    if (!audioFormat.isEmpty() && !"pcm_s16le".equals(audioFormat)
        && !"mp3".equals(audioFormat) && !"ogg_opus".equals(audioFormat)) {
      throw new IllegalArgumentException("audioFormat must be pcm_s16le, mp3, or ogg_opus");
    }
    this.sampleRateHz = builder.sampleRateHz;
    // Zero passes here because it means "not set"; validateFor later demands a rate for both
    // capabilities.
    if (sampleRateHz != 0 && sampleRateHz != 16000 && sampleRateHz != 24000) {
      throw new IllegalArgumentException("sampleRateHz must be 16000 or 24000");
    }
    // The length limit applies to the trimmed value.
    bounded(voicePolicyCode, "voicePolicyCode", 128);
  }

  /** Validates policy overrides against one accepted capability. */
  void validateFor(final String capabilityCode) {
    // TTS needs voicePolicyCode "default", any of the three formats and 24000 Hz.
    if ("tts_synthesize".equals(capabilityCode)) {
      require(voicePolicyCode, "voicePolicyCode");
      if (!"default".equals(voicePolicyCode)) {
        throw new IllegalArgumentException("TTS voicePolicyCode must be default");
      }
      require(audioFormat, "audioFormat");
      requireRate();
      if (sampleRateHz != 24000) {
        throw new IllegalArgumentException("TTS sampleRateHz must be 24000");
      }
      return;
    }
    // Any capability other than TTS and ASR is rejected, including an empty one.
    if (!"asr_stream".equals(capabilityCode)) {
      throw new IllegalArgumentException("unsupported realtime capabilityCode");
    }
    require(audioFormat, "audioFormat");
    requireRate();
    // Example: pcm_s16le at 24000 Hz fails here even though the constructor accepted both values
    // on their own.
    if (!"pcm_s16le".equals(audioFormat) || sampleRateHz != 16000) {
      throw new IllegalArgumentException("ASR input must be pcm_s16le at 16000 Hz");
    }
    // For ASR a voice policy must be absent; a code that is empty after trimming counts as absent.
    rejectPresent(voicePolicyCode, "voicePolicyCode", capabilityCode);
  }

  /** Returns the set options as a JSON object, or an empty object. */
  String toJson() {
    // Example: with no voice policy, "pcm_s16le" and 16000 the result is
    // {"audio_format":"pcm_s16le","sample_rate_hz":16000}, and with nothing set it is {}.
    final StringBuilder out = new StringBuilder("{");
    append(out, "voice_policy_code", voicePolicyCode);
    append(out, "audio_format", audioFormat);
    if (sampleRateHz != 0) {
      append(out, "sample_rate_hz", sampleRateHz);
    }
    return out.append('}').toString();
  }

  public String voicePolicyCode() {
    return voicePolicyCode;
  }

  public String audioFormat() {
    return audioFormat;
  }

  public int sampleRateHz() {
    return sampleRateHz;
  }

  /** Creates an options builder. */
  public static Builder builder() {
    return new Builder();
  }

  private void requireRate() {
    if (sampleRateHz == 0) {
      throw new IllegalArgumentException("sampleRateHz is required");
    }
  }

  private static void require(final String value, final String field) {
    if (value.isEmpty()) {
      throw new IllegalArgumentException(field + " is required");
    }
  }

  private static void rejectPresent(final String value, final String field,
      final String capability) {
    if (!value.isEmpty()) {
      throw new IllegalArgumentException(field + " is not supported for " + capability);
    }
  }

  private static void append(final StringBuilder out, final String name, final String value) {
    if (value.isEmpty()) {
      return;
    }
    comma(out);
    // Only the value is escaped; field names are constants passed in by toJson.
    out.append('"').append(name).append("\":\"").append(AiJson.escape(value)).append('"');
  }

  private static void append(final StringBuilder out, final String name, final int value) {
    comma(out);
    out.append('"').append(name).append("\":").append(value);
  }

  private static void comma(final StringBuilder out) {
    // A length above 1 means at least one field already follows the opening brace, so a separator
    // is needed.
    if (out.length() > 1) {
      out.append(',');
    }
  }

  private static String clean(final String value) {
    return value == null ? "" : value.trim();
  }

  private static void bounded(final String value, final String field, final int max) {
    if (value.length() > max) {
      throw new IllegalArgumentException(field + " length is invalid");
    }
  }

  /** Builder for realtime policy options. */
  public static final class Builder {
    private String voicePolicyCode;
    private String audioFormat;
    /**
     * Defaults to 0, which the constructor and toJson treat as "not set".
     */
    private int sampleRateHz;

    /** Sets the voice policy code; only TTS accepts one. */
    public Builder voicePolicyCode(final String value) {
      this.voicePolicyCode = value;
      return this;
    }

    /** Sets the audio format. */
    public Builder audioFormat(final String value) {
      this.audioFormat = value;
      return this;
    }

    /** Sets the sample rate. */
    public Builder sampleRateHz(final int value) {
      this.sampleRateHz = value;
      return this;
    }

    /** Builds immutable options. */
    public RealtimeSessionOptions build() {
      return new RealtimeSessionOptions(this);
    }
  }
}

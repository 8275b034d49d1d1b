/*
 * Tests the realtime AI path against a BFF double and a WebSocket double. requestGrant posts to
 * the BFF double, which builds the grant from the request's own request id, capability code and
 * idempotency key. openSession then connects through the socket double to the grant's path, using
 * the grant's token. The socket double queues its replies and runs them only when deliver is
 * called, so a test drives the exchange in steps: start, deliver, send text, deliver, close,
 * deliver. The listener records every callback in heard, and comparing heard as one string pins
 * down the order of events.
 */
package com.platform.sdk.ai;

import static com.platform.sdk.TestHttp.field;
import static com.platform.sdk.TestHttp.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.platform.sdk.TestHttp;
import com.platform.sdk.core.PlatformJson;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformWebSocketClient;
import com.platform.sdk.core.PlatformWebSocketListener;
import com.platform.sdk.core.PlatformWebSocketRequest;
import com.platform.sdk.core.PlatformWebSocketSession;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.Test;

/** A realtime TTS grant from a BFF double, then its session over a WebSocket double. */
public class AiRealtimeClientTest {
  private final PlatformSdkConfig config =
      TestHttp.config("lingban", "lingban-android", "lingban-android");
  /**
   * The access token is grant- plus the idempotency key, and the WebSocket path ends in the
   * request id. That lets later asserts tell which request field fed the Authorization header and
   * which fed the URL.
   */
  private final TestHttp http = new TestHttp().on("POST",
      "/mobile/v1/products/lingban/ai/realtime-grants", r -> json(201, "{'status':'granted',"
          + "'request_id':'%s','capability_code':'%s','ai_grant':{'access_token':'grant-%s',"
          + "'expires_at':'2025-01-01T00:05:00Z','websocket_path':'/v1/realtime/%s',"
          + "'protocol_version':'1.0.0','limits':{'max_session_seconds':600,"
          + "'max_frame_bytes':65536,'idle_timeout_seconds':30,'max_text_characters':100}}}",
          field(r, "request_id"), field(r, "capability_code"), field(r, "idempotency_key"),
          field(r, "request_id")));
  /**
   * Attestation returns attest: plus the operation, so any attestation header shows which
   * operation asked for it.
   */
  private final AiRealtimeClient client =
      new AiRealtimeClient(config, http, () -> "access-1", r -> "attest:" + r.operation());
  private final RealtimeGrantRequest tts = RealtimeGrantRequest.builder()
      .sceneCode("reader").deviceId("device-1").requestId("request-0001")
      .idempotencyKey("idem-0001-abcdef").capabilityCode("tts_synthesize")
      .options(RealtimeSessionOptions.builder().voicePolicyCode("default").audioFormat("mp3")
          .sampleRateHz(24000).build())
      .build();
  private final Sockets sockets = new Sockets();
  private final List<String> heard = new ArrayList<>();
  private final AiRealtimeSessionListener listener = new AiRealtimeSessionListener() {
    @Override public void onOpen() { heard.add("open"); }
    @Override public void onEvent(RealtimeServerEvent event) { heard.add(event.type()); }
    @Override public void onAudio(byte[] audio) { heard.add("audio:" + audio.length); }
    @Override public void onFailure(Throwable error) { heard.add("failure"); }
    @Override public void onClosed(int code, String reason) { heard.add("closed:" + code); }
  };

  @Test
  public void grantsTtsAndSynthesizesOverTheSocket() throws Exception {
    // The idempotency key is sent as a header, and the grant limits parsed from the nested object
    // carry max_text_characters 100.
    RealtimeGrant grant = client.requestGrant(tts);
    assertEquals("idem-0001-abcdef", http.last().headers().get("Idempotency-Key"));
    assertEquals(100, grant.limits().maxTextCharacters());

    AiRealtimeSession session = client.openSession(grant, sockets, listener);
    // The socket URL joins the config's realtime base with the grant's websocket path
    // /v1/realtime/request-0001.
    assertEquals("wss://realtime.test/v1/realtime/request-0001", sockets.request.uri().toString());
    assertEquals("Bearer grant-idem-0001-abcdef", sockets.request.headers().get("Authorization"));
    // start queues session_started behind the already queued onOpen; nothing reaches the listener
    // until deliver runs.
    session.start();
    sockets.deliver();
    // The final frame with hello comes back as 5 bytes of audio, then a usage event billing 5
    // units, then completed.
    session.sendFinalText("hello");
    sockets.deliver();
    assertEquals("succeeded",
        ((RealtimeServerEvent.Completed) session.completion().get()).status());
    session.close();
    sockets.deliver();
    // audio:5 is the byte length of hello. closed:1000 appears only after the last deliver runs
    // the onClosed that close queued.
    assertEquals("[open, session_started, audio:5, usage, completed, closed:1000]", heard.toString());
    // Once closed, the session refuses more text with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> session.sendFinalText("again"));
  }

  @Test
  public void refusesWrongCapabilitiesAndUngrantedReplies() {
    // The double will claim asr_stream started although the grant is for tts_synthesize. The
    // session must then fail its completion and report the failure to the listener.
    sockets.startedCapability = "asr_stream";
    AiRealtimeSession session = client.openSession(client.requestGrant(tts), sockets, listener);
    session.start();
    sockets.deliver();
    assertTrue(session.completion().isCompletedExceptionally());
    assertTrue(heard.contains("failure"));

    // Under a config for the phone product, the same lingban TTS request is refused with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> new AiRealtimeClient(
        TestHttp.config("phone", "phone-android", "phone-account-android"), http,
        () -> "access-1", r -> "attest").requestGrant(tts));
    // Replaces the grant route. A 200 reply whose status is denied must still raise
    // AI_GRANT_NOT_GRANTED.
    http.on("POST", "/mobile/v1/products/lingban/ai/realtime-grants",
        r -> json(200, "{'status':'denied'}"));
    assertEquals("AI_GRANT_NOT_GRANTED",
        assertThrows(PlatformSdkException.class, () -> client.requestGrant(tts)).code());
  }

  /** WebSocket double: answers each client frame as the realtime server does, when delivered. */
  private static final class Sockets implements PlatformWebSocketClient, PlatformWebSocketSession {
    /**
     * Request from the latest connect, which the test reads to check the URI and headers.
     */
    PlatformWebSocketRequest request;
    /**
     * Capability the double names in session_started. A test changes it to provoke a mismatch with
     * the grant.
     */
    String startedCapability = "tts_synthesize";
    private PlatformWebSocketListener listener;
    /**
     * Callbacks waiting for deliver. Queuing them means no listener call runs inside connect,
     * sendText or close.
     */
    private final Queue<Runnable> pending = new ArrayDeque<>();

    @Override
    public PlatformWebSocketSession connect(
        PlatformWebSocketRequest request, PlatformWebSocketListener listener) {
      this.request = request;
      this.listener = listener;
      pending.add(listener::onOpen);
      return this;
    }

    @Override
    public boolean sendText(String text) {
      // A start frame gets session_started. Any other frame is read for its final flag, and a
      // final frame gets its text back as binary audio, then usage, then completed.
      if ("start".equals(PlatformJson.stringField(text, "type"))) {
        pending.add(() -> listener.onText(String.format("{\"type\":\"session_started\","
            + "\"session_id\":\"s-1\",\"capability_code\":\"%s\",\"started_at\":\"t0\"}",
            startedCapability)));
      } else if (PlatformJson.requiredBoolean(text, "final")) {
        // For hello this gives 5 bytes, which later become both the audio length and
        // billable_units.
        byte[] audio = PlatformJson.stringField(text, "text").getBytes();
        pending.add(() -> listener.onBinary(audio));
        pending.add(() -> listener.onText(String.format("{\"type\":\"usage\","
            + "\"audio_seconds\":\"0.5\",\"billable_units\":%d}", audio.length)));
        pending.add(() -> listener.onText("{\"type\":\"completed\",\"session_id\":\"s-1\","
            + "\"status\":\"succeeded\",\"finished_at\":\"t1\"}"));
      }
      return true;
    }

    @Override
    public boolean sendBinary(byte[] data) {
      // Binary frames from the client are accepted and ignored.
      return true;
    }

    @Override
    public void close(int code, String reason) {
      // Echoes the client's own close code and reason back as onClosed, queued like every other
      // reply.
      pending.add(() -> listener.onClosed(code, reason));
    }

    @Override
    public void cancel() {
    }

    /**
     * Runs queued callbacks in order until the queue is empty. Anything queued while draining also
     * runs in the same call.
     */
    void deliver() {
      while (!pending.isEmpty()) pending.poll().run();
    }
  }
}

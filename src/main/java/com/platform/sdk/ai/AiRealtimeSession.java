/*
 * Client side of one realtime session, run as a state machine. start moves CONNECTED to STARTED. A
 * final text chunk, input_end or stop moves it to STOPPING. A terminal server event, a transport
 * failure or an early close moves it to TERMINAL. close, or cancel from any state, ends in CLOSED.
 * Public calls and the callbacks driven by AiRealtimeClient all synchronize on this object. Each
 * outbound frame must be accepted by the transport before the state or counters change.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformWebSocketSession;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Stateful client for one short-lived raw WebSocket session. */
public final class AiRealtimeSession {
    private enum State { CONNECTED, STARTED, STOPPING, TERMINAL, CLOSED }

    private final RealtimeGrant grant;
    private final PlatformWebSocketSession socket;
    /**
     * Completes with the first terminal event, or exceptionally on a transport failure, an early
     * close or cancel. Once it is settled, later attempts to complete it do nothing.
     */
    private final CompletableFuture<RealtimeServerEvent> completion =
            new CompletableFuture<>();
    private State state = State.CONNECTED;
    /**
     * Next expected text sequence number, starting at 0. It advances for each input_text frame and
     * for input_end.
     */
    private long nextTextSequence;
    /**
     * Total code points sent so far, checked against the grant's maxTextCharacters.
     */
    private long textCharacters;
    /**
     * Number of input_text frames sent. endInputText needs at least one.
     */
    private long textChunks;

    AiRealtimeSession(RealtimeGrant grant, PlatformWebSocketSession socket) {
        this.grant = Objects.requireNonNull(grant, "grant");
        this.socket = Objects.requireNonNull(socket, "socket");
    }

    public synchronized void start() {
        requireState(State.CONNECTED);
        // If the transport rejects the start frame, requireSent throws and the state stays
        // CONNECTED.
        requireSent(socket.sendText("{\"type\":\"start\",\"protocol_version\":\""
                + AiJson.escape(grant.protocolVersion()) + "\",\"request_id\":\""
                + AiJson.escape(grant.requestId()) + "\"}"));
        state = State.STARTED;
    }

    /**
     * TTS only. The sequence must equal nextTextSequence. A chunk may hold at most 4096 code
     * points, and the running total must stay within the grant limit. For example, with a limit of
     * 10000 and 8000 already sent, a 3000-code-point chunk is rejected (11000 > 10000). Counters
     * change only after the frame is accepted, and a final chunk moves the state to STOPPING.
     */
    public synchronized void sendInputText(long sequence, String text, boolean finalChunk) {
        requireState(State.STARTED);
        if (!"tts_synthesize".equals(grant.capabilityCode())) {
            throw new IllegalStateException("input text is only valid for TTS");
        }
        requireTextSequence(sequence);
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException("text is required");
        }
        long appendedCharacters = text.codePointCount(0, text.length());
        if (appendedCharacters > 4096
                || textCharacters + appendedCharacters > grant.limits().maxTextCharacters()) {
            throw new IllegalArgumentException("text exceeds the TTS grant text limit");
        }
        requireSent(socket.sendText("{\"type\":\"input_text\",\"sequence\":" + sequence
                + ",\"text\":\"" + AiJson.escape(text) + "\",\"final\":" + finalChunk + "}"));
        nextTextSequence += 1;
        textCharacters += appendedCharacters;
        textChunks += 1;
        if (finalChunk) state = State.STOPPING;
    }

    /**
     * Ends TTS input without sending more text. It uses up one sequence number and requires that
     * at least one chunk was sent.
     */
    public synchronized void endInputText(long sequence) {
        requireState(State.STARTED);
        if (!"tts_synthesize".equals(grant.capabilityCode())) {
            throw new IllegalStateException("input end is only valid for TTS");
        }
        requireTextSequence(sequence);
        if (textChunks == 0) throw new IllegalStateException("TTS text input is empty");
        requireSent(socket.sendText(
                "{\"type\":\"input_end\",\"sequence\":" + sequence + "}"));
        nextTextSequence += 1;
        state = State.STOPPING;
    }

    /**
     * Sends the whole text as chunk 0 with final=true, so it works only on a session that has not
     * yet sent any text.
     */
    public synchronized void sendFinalText(String text) {
        requireState(State.STARTED);
        if (textChunks != 0 || nextTextSequence != 0) {
            throw new IllegalStateException("one-shot TTS input requires an empty session");
        }
        sendInputText(0, text, true);
    }

    /**
     * For ASR and other non-TTS capabilities only. The frame must be 1 to maxFrameBytes bytes
     * long. It is cloned, so the caller may reuse its buffer once this returns. The state does not
     * change.
     */
    public synchronized void sendAudio(byte[] frame) {
        requireState(State.STARTED);
        if ("tts_synthesize".equals(grant.capabilityCode())) {
            throw new IllegalStateException("binary audio input is not valid for TTS");
        }
        if (frame == null || frame.length == 0) {
            throw new IllegalArgumentException("audio frame is required");
        }
        if (frame.length > grant.limits().maxFrameBytes()) {
            throw new IllegalArgumentException("audio frame exceeds grant limit");
        }
        requireSent(socket.sendBinary(frame.clone()));
    }

    public synchronized void stop() {
        stop("client_completed");
    }

    /**
     * Accepts only the three listed reasons. TTS cannot stop with client_completed, because TTS
     * input must finish through a final chunk or input_end, but it may cancel or report
     * backgrounding.
     */
    public synchronized void stop(String reason) {
        requireState(State.STARTED);
        if (!"client_completed".equals(reason)
                && !"client_cancelled".equals(reason)
                && !"app_backgrounded".equals(reason)) {
            throw new IllegalArgumentException("unsupported stop reason");
        }
        if ("tts_synthesize".equals(grant.capabilityCode())
                && "client_completed".equals(reason)) {
            throw new IllegalStateException("TTS text input must end with final input or input_end");
        }
        requireSent(socket.sendText("{\"type\":\"stop\",\"reason\":\"" + reason + "\"}"));
        state = State.STOPPING;
    }

    public CompletableFuture<RealtimeServerEvent> completion() {
        return completion;
    }

    /**
     * Does nothing once CLOSED. Otherwise it requires TERMINAL, marks the session CLOSED and
     * closes the socket with 1000. Callers that don't want to wait for the terminal event should
     * use cancel instead.
     */
    public synchronized void close() {
        if (state == State.CLOSED) return;
        if (state != State.TERMINAL) {
            throw new IllegalStateException("await terminal event before closing, or call cancel");
        }
        state = State.CLOSED;
        socket.close(1000, "client_complete");
    }

    /**
     * Works from any state except CLOSED. It fails completion, unless it is already settled, and
     * then cancels the socket.
     */
    public synchronized void cancel() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        completion.completeExceptionally(new IllegalStateException("realtime session was cancelled"));
        socket.cancel();
    }

    /**
     * Non-terminal events are ignored, and only the first terminal event completes the future.
     */
    synchronized void onServerEvent(RealtimeServerEvent event) {
        if (!event.terminal() || state == State.TERMINAL || state == State.CLOSED) return;
        if (state == State.CONNECTED || state == State.STARTED || state == State.STOPPING) {
            state = State.TERMINAL;
            completion.complete(event);
            return;
        }
        throw new IllegalStateException("terminal event is not valid in realtime state " + state);
    }

    /**
     * Ignored once a terminal outcome or a close has already been recorded.
     */
    synchronized void onTransportFailure(Throwable error) {
        if (state == State.CLOSED || state == State.TERMINAL) return;
        state = State.TERMINAL;
        completion.completeExceptionally(error);
    }

    /**
     * A close after TERMINAL just moves the session to CLOSED and leaves completion as it is. A
     * close in any earlier state fails completion with the code and reason, for example "realtime
     * transport closed before terminal event: 1006 abnormal".
     */
    synchronized void onTransportClosed(int code, String reason) {
        if (state == State.CLOSED) return;
        if (state == State.TERMINAL) {
            state = State.CLOSED;
            return;
        }
        state = State.TERMINAL;
        completion.completeExceptionally(new IllegalStateException(
                "realtime transport closed before terminal event: " + code + " " + reason));
    }

    private void requireState(State expected) {
        if (state != expected) throw new IllegalStateException("realtime session state must be " + expected);
    }

    private void requireTextSequence(long sequence) {
        if (sequence != nextTextSequence) {
            throw new IllegalArgumentException("expected text sequence " + nextTextSequence);
        }
    }

    private static void requireSent(boolean accepted) {
        if (!accepted) throw new IllegalStateException("realtime frame was rejected by transport");
    }
}

package com.ralmedor.ai

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

private const val IN_RATE = 16_000   // what the server expects for inbound mic audio

private const val OUT_RATE = 24_000  // what the server sends back

/**
 * Ralmedor Live — native voice engine.
 *
 * Flow: JS calls connect(url, token).
 * We open a WebSocket to our server, send {type:"start", token} once it's
 * open, and wait for "ready". After that we run a full-duplex conversation
 * entirely in native code: AudioRecord streams the mic as 16 kHz PCM up the
 * socket, server "audio" frames (24 kHz PCM) play through AudioTrack, and
 * "text" transcripts / "interrupted" / "billed" are emitted to JS as events.
 */
class RalmedorLiveModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  companion object {
    // The live engine currently running (one at a time). The screen's camera
    // pushes frames through it so they ride THIS socket.
    @Volatile var active: RalmedorLiveModule? = null
      private set
  }

  /**
   * The newest instance replaces any earlier one as the frame target.
   */
  init { active = this }

  override fun getName(): String = "RalmedorLive"

  private var ws: WebSocket? = null
  private var client: OkHttpClient? = null
  private var recorder: AudioRecord? = null
  private var track: AudioTrack? = null
  private var aec: AcousticEchoCanceler? = null
  private var ns: NoiseSuppressor? = null
  @Volatile private var recording = false

  // Generation counter (incremented on every openSocket + disconnect) so a
  // reconnect can never be interleaved by a half-open stale socket's onClosed.
  @Volatile private var generation = 0

  // Tracks how long the socket's outgoing queue has stayed backed up, so JS can
  // surface a weak-connection notice while the session keeps running.
  @Volatile private var slowSince: Long = 0L
  @Volatile private var warnedSlow = false
  private var lastUrl: String? = null
  private var lastToken: String? = null
  internal var reconnects = 0

  // Played-audio queue (server audio lands here, the play loop drains it into
  // the AudioTrack on a background thread so the socket callback thread is never
  // blocked on AudioTrack writes).
  private val playQueue = LinkedBlockingQueue<ByteArray>(512)
  private var playThread: Thread? = null
  @Volatile private var playing = false

  /** Send one camera frame (base64 JPEG) upstream as a {type:"video"} message.
   *  Returns true if it was sent. */
  fun pushVideoFrame(base64: String): Boolean {
    // The socket is read once, so a concurrent null assignment can't reach send.
    val w = ws ?: return false
    return try {
      w.send(JSONObject().put("type", "video").put("data", base64).toString()); true
    } catch (e: Exception) { false }
  }

  // ── helpers ─────────────────────────────────────────────────────────────────
  // Mixed-type events (Live's action param is a string, hour/minute an int).
  private fun emit(event: String, payload: Map<String, Any?>) {
    val map = Arguments.createMap()
    // Values of other types, for example Long, reach JS as null.
    payload.forEach { (k, v) ->
      when (v) {
        is String -> map.putString(k, v)
        is Int -> map.putInt(k, v)
        is Double -> map.putDouble(k, v)
        is Boolean -> map.putBoolean(k, v)
        else -> map.putNull(k)
      }
    }
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, map)
  }

  // ── connect ─────────────────────────────────────────────────────────────────
  @ReactMethod
  fun connect(url: String, token: String, promise: Promise) {
    // Resolves true before the socket opens. Success and failure arrive later as events.
    if (ws != null) {
      // Already live — reuse it. Never open a second socket on top of a live one.
      promise.resolve(true)
      return
    }
    lastUrl = url
    lastToken = token
    stopped = false
    reconnects = 0   // fresh session
    openSocket()
    promise.resolve(true)
  }

  // Single-socket reconnect: up to 4 attempts, backing off linearly.
  @Volatile private var stopped = false

  private fun reconnect() {
    if (stopped || reconnects >= 4) {
      emit("RalmedorLiveClosed", mapOf("reason" to "socket_closed"))
      return
    }
    // Delays are 400, 800, 1200 and 1600 ms, about 4 s in all before giving up.
    reconnects++
    val delayMs = 400L * reconnects
    emit("RalmedorLivePhase", mapOf("phase" to "connecting"))
    thread(name = "ralmedor-reconnect") {
      // An interrupted wait gives up this attempt without opening a socket.
      try { Thread.sleep(delayMs) } catch (e: InterruptedException) { return@thread }
      // Re-checked after the sleep, so a disconnect during the delay cancels the attempt.
      if (!stopped) openSocket()
    }
  }

  private fun openSocket() {
    val url = lastUrl ?: return
    val token = lastToken ?: return
    // Invalidate every callback from any previous socket this session.
    generation++
    val myGen = generation
    try {
      // pingInterval keeps real phones' NAT/doze from silently killing the socket.
      client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
      ws = client!!.newWebSocket(
        Request.Builder().url(url).build(),
        object : WebSocketListener() {
          override fun onOpen(webSocket: WebSocket, response: Response) {
            // A socket that opens after being replaced closes itself without sending start.
            if (myGen != generation) { webSocket.close(1000, "superseded"); return }
            webSocket.send(JSONObject().put("type", "start").put("token", token).toString())
          }

          override fun onMessage(webSocket: WebSocket, text: String) {
            if (myGen != generation) return   // superseded socket — ignore
            val msg = try { JSONObject(text) } catch (e: Exception) { return }
            when (msg.optString("type")) {
              "ready" -> {
                // The budget resets only after a "ready", so a server that accepts sockets but
                // never readies still runs out after 4 tries.
                reconnects = 0   // healthy — reset the budget for the NEXT drop
                startAudio()
                // -1 stands in for a missing balance. Action hour and minute use the same default.
                emit("RalmedorLiveReady", mapOf("balance" to msg.optInt("balance", -1)))
              }
              "audio" -> {
                val b64 = msg.optString("data")
                if (b64.isNotEmpty()) {
                  try {
                    // Malformed base64 throws here and the frame is dropped.
                    val pcm = Base64.decode(b64, Base64.NO_WRAP)
                    // Bound the queue: if the play loop ever stalls, drop the OLDEST frame
                    // rather than blocking the OkHttp callback (which would freeze
                    // transcript/control messages).
                    if (!playQueue.offer(pcm)) { playQueue.poll(); playQueue.offer(pcm) }
                    // ONLY real (non-silence) AI audio closes the mic-gate, so the model's
                    // silence frames can't keep the mic shut.
                    if (isAudible(pcm)) {
                      // 600 ms past the arrival of the latest audible frame. Each louder frame
                      // pushes it further out.
                      speakingUntil = System.currentTimeMillis() + 600
                      if (!announcedSpeaking) {
                        announcedSpeaking = true
                        emit("RalmedorLivePhase", mapOf("phase" to "speaking"))
                      }
                    }
                  } catch (e: Exception) {}
                }
              }
              "text" -> emit("RalmedorLiveText", mapOf(
                "role" to msg.optString("role"), "text" to msg.optString("text")))
              "interrupted" -> {
                // User barged in — stop the AI's current sentence instantly:
                // drop the unplayed queue + flush the AudioTrack, close the mic-gate.
                speakingUntil = 0
                announcedSpeaking = false
                playQueue.clear()
                // AudioTrack only flushes while paused or stopped, so pause first, then play again
                // so later writes still sound.
                try { track?.pause(); track?.flush(); track?.play() } catch (e: Exception) {}
                emit("RalmedorLivePhase", mapOf("phase" to "listening"))
              }
              "action" -> emit("RalmedorLiveAction", mapOf(
                "name" to msg.optString("name"),
                "url" to msg.optString("url"),
                "phone" to msg.optString("phone"),
                "hour" to msg.optInt("hour", -1),
                "minute" to msg.optInt("minute", -1),
                "what" to msg.optString("what")))
              "billed" -> emit("RalmedorLiveBilled", mapOf("balance" to msg.optInt("balance", -1)))
              "closed" -> {
                // Server says we're done — stop reconnecting.
                stopped = true
                emit("RalmedorLiveClosed", mapOf("reason" to msg.optString("reason")))
              }
              "error" -> emit("RalmedorLiveError", mapOf("message" to msg.optString("message")))
            }
          }

          override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (myGen != generation) return
            // Cleared before reconnecting so connect() no longer sees a dead socket as live.
            ws = null
            stopAudio()
            reconnect()   // owns the single terminal emit on give-up
          }

          // OkHttp calls onClosed only once both sides have closed, so the server's close is answered.
          override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

          override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (myGen != generation) return
            ws = null
            stopAudio()
            // With stopped set, this is reached only after a server "closed" message, which has
            // already emitted RalmedorLiveClosed. disconnect() and invalidate() bump the generation
            // first.
            if (!stopped) reconnect()
          }
        }
      )
    } catch (e: Exception) {
      emit("RalmedorLiveError", mapOf("message" to "Couldn't reach Ralmedor Live."))
    }
  }

  // ── camera frames ───────────────────────────────────────────────────────────
  /** Push one camera frame (base64 JPEG) to the model as realtime video input. */
  @ReactMethod
  fun sendFrame(base64: String, promise: Promise) {
    // Same single read of the socket as pushVideoFrame.
    val w = ws
    if (w == null) { promise.resolve(false); return }
    w.send(JSONObject().put("type", "video").put("data", base64).toString())
    promise.resolve(true)
  }

  /** User left the camera — tell the server. */
  @ReactMethod
  fun setCamera(on: Boolean, promise: Promise) {
    // Only switching off is reported. Turning on sends nothing until frames arrive.
    if (!on && ws != null) {
      ws?.send(JSONObject().put("type", "camera_off").toString())
    }
    promise.resolve(true)
  }

  // ── disconnect ──────────────────────────────────────────────────────────────
  @ReactMethod
  fun disconnect(promise: Promise) {
    stopped = true
    // Bumped before close, so this socket's own onClosed is ignored and cannot trigger a
    // reconnect.
    generation++   // any in-flight callback from the old socket is now ignored
    try { ws?.send(JSONObject().put("type", "stop").toString()) } catch (e: Exception) {}
    stopAudio()
    try { ws?.close(1000, "client") } catch (e: Exception) {}
    ws = null
    client = null
    promise.resolve(true)
  }

  // ── audio I/O ───────────────────────────────────────────────────────────────
  // GATE (practical half-duplex): the model streams its answer as MANY small
  // audio frames and our leftover playout lasts until `speakingUntil`. While
  // that's in the future, the mic is dropped entirely — so the speakerphone's
  // own voice can never reach the server's VAD and barge-in itself. Once
  // playout ends the mic reopens and real barge-in over non-AI sound works as usual.
  @Volatile private var speakingUntil: Long = 0
  @Volatile private var announcedSpeaking = false

  private fun startAudio() {
    // Playback goes first, so the communication audio mode is set before the mic opens.
    startPlayback()
    startRecording()
  }

  // True if a 16-bit little-endian PCM frame contains real signal (not the model's
  // silence frames). Cheap RMS-ish peak check over a strided sample of the buffer.
  private fun isAudible(pcm: ByteArray): Boolean {
    // 16 bytes is every 8th sample; i stays even, so each read pairs a low and a high byte. An
    // empty or one-byte frame counts as silent.
    val stride = 16
    var i = 0
    while (i + 1 < pcm.size) {
      // Little-endian 16-bit sample, sign-extended by toShort; bytes 0x0C,0xFE give 0xFE0C = -500,
      // which is not over the threshold.
      val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toInt()
      // 500 is about 1.5% of the 32767 full scale.
      if (abs(s) > 500) return true
      i += stride
    }
    return false
  }

  private fun startPlayback() {
    // Guards against a second "ready" starting a second track. stopAudio() nulls it so a reconnect
    // can reopen.
    if (track != null) return
    try {
      val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // MODE_IN_COMMUNICATION + COMMUNICATION usage seat this stream in the device's
      // *communication* volume — the SAME control as the in-call volume (what calls
      // and video calls use). So the Volume-UP key, which moves the
      // in-call ("Voice Call") slider, drives Ralmedor Live just like a call.
      try {
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = true   // voice AI → speaker, per design
      } catch (_: Exception) {}
      val minBytes = AudioTrack.getMinBufferSize(OUT_RATE,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
      val newTrack = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(OUT_RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        // Generous buffer so a momentary stall can't underrun (underrun = perceived blocking).
        .setBufferSizeInBytes(maxOf(minBytes * 4, OUT_RATE * 2))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
      newTrack.play()
      track = newTrack
      // Play loop: drains the queue and writes to the track OFF the JS thread.
      // The write blocks only to pace playout — within one background thread, so the UI stays
      // fluid.
      playing = true
      // Discards frames left over from before this track existed.
      playQueue.clear()
      playThread = thread(name = "ralmedor-speaker") {
        while (playing) {
          // The 200 ms timeout lets the loop recheck `playing` and the mic-gate even when no audio
          // arrives. An interrupt also yields null.
          val pcm = try { playQueue.poll(200, TimeUnit.MILLISECONDS) }
            catch (e: InterruptedException) { null }
          // Reopen the mic-gate once real playout has finished (the audible frames moved
          // speakingUntil out ~0.6s past the last one).
          if (announcedSpeaking && System.currentTimeMillis() >= speakingUntil) {
            announcedSpeaking = false
            emit("RalmedorLivePhase", mapOf("phase" to "listening"))
          }
          if (pcm == null) continue
          // In stream mode this write blocks until the track has room, which paces playout.
          try { newTrack.write(pcm, 0, pcm.size) } catch (e: Exception) {}
        }
      }
    } catch (e: Exception) {
      emit("RalmedorLiveError", mapOf("message" to "Couldn't open the speaker."))
    }
  }

  @SuppressLint("MissingPermission")
  private fun startRecording() {
    if (recording) return
    try {
      val bufBytes = AudioRecord.getMinBufferSize(IN_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2
      // getMinBufferSize returns a negative error code on unsupported settings, and doubling keeps
      // it non-positive.
      if (bufBytes <= 0) return
      recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, IN_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
      // A dead mic (permission revoked / hardware in use) — release it and tell JS.
      if (recorder!!.state != AudioRecord.STATE_INITIALIZED) {
        recorder!!.release(); recorder = null
        emit("RalmedorLiveError", mapOf("message" to "Couldn't open the microphone."))
        return
      }
      // Hardware echo cancellation — rides the SAME audio session the server's
      // VAD listens to, so the replying speaker's voice is subtracted out before
      // it can ever trigger barge-in. Requested (not hoped): enable only when
      // available, release with the session. No-software-AEC phones fall back.
      if (AcousticEchoCanceler.isAvailable()) {
        // create may return null, which leaves the effect unset.
        aec = AcousticEchoCanceler.create(recorder!!.audioSessionId)?.apply { enabled = true }
      }
      // Suppress steady background noise before VAD/STT. Applied to the session; releases cleanly.
      if (NoiseSuppressor.isAvailable()) {
        ns = NoiseSuppressor.create(recorder!!.audioSessionId)?.apply { enabled = true }
      }
      // Set before the loop starts. stopAudio() clears it to end the loop.
      recording = true
      recorder!!.startRecording()
      // The mic is live only NOW — fire the state after it's open so JS can rely on it.
      emit("RalmedorLivePhase", mapOf("phase" to "listening"))
      // The mic thread keeps its own reference, because stopAudio() nulls the field.
      val rec = recorder!!
      val buf = ByteArray(2048)   // 1024 samples = 64 ms per frame
      thread(name = "ralmedor-mic") {
        while (recording) {
          val n = try { rec.read(buf, 0, buf.size) } catch (e: Exception) { break }
          if (n > 0) {
            val socket = ws
            val now = System.currentTimeMillis()
            // Half-duplex gate: no mic audio while the AI is talking.
            val queued = if (socket != null) socket.queueSize() else 0L
            // 96,000 bytes is about 3 s of mic audio at 16,000 samples/s × 2 bytes = 32,000 B/s.
            val backedUp = queued > 96_000L
            if (backedUp) {
              if (slowSince == 0L) slowSince = now
              // The warning fires only after the queue has stayed backed up for more than 3 s in a
              // row, and only once until it clears.
              if (!warnedSlow && now - slowSince > 3_000L) {
                warnedSlow = true
                emit("RalmedorLiveNetwork", mapOf("slow" to true))
              }
            } else if (queued < 24_000L) {
              slowSince = 0L
              if (warnedSlow) {
                warnedSlow = false
                emit("RalmedorLiveNetwork", mapOf("slow" to false))
              }
            }
            // Mic frames are dropped, not buffered, while the AI is audible or the socket is
            // backed up.
            if (socket != null && now >= speakingUntil && !backedUp) {
              // Only the n bytes actually read are sent. buf is reused by the next read.
              try { socket.send(ByteString.of(*buf.copyOf(n))) } catch (e: Exception) {}
            }
          }
        }
      }
    } catch (e: Exception) {
      emit("RalmedorLiveError", mapOf("message" to "Couldn't open the microphone."))
    }
  }

  /**
   * Network-warning state is reset so the next socket starts without a stale notice.
   */
  private fun stopAudio() {
    slowSince = 0L
    warnedSlow = false
    try {
      val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      audio.isSpeakerphoneOn = false
      audio.mode = AudioManager.MODE_NORMAL   // give the phone back its normal volume
    } catch (e: Exception) {}
    // Stops the mic loop before its recorder is stopped and released.
    recording = false
    try { recorder?.stop() } catch (e: Exception) {}
    recorder?.release()
    recorder = null
    aec?.release(); aec = null
    ns?.release(); ns = null
    // Ends the play loop before the track is released. The interrupt wakes a poll in progress.
    playing = false
    playQueue.clear()
    playThread?.interrupt()
    playThread = null
    try { track?.pause(); track?.flush(); track?.stop() } catch (e: Exception) {}
    track?.release()
    track = null
  }

  override fun invalidate() {
    stopped = true
    generation++   // as in disconnect(): the closed socket's onClosed cannot reconnect a dead module
    stopAudio()
    try { ws?.close(1000, "invalidate") } catch (e: Exception) {}
    ws = null
    super.invalidate()
  }

  /**
   * Required by React Native's NativeEventEmitter. Events go through RCTDeviceEventEmitter
   * regardless.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}

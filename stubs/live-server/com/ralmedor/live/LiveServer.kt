// Stand-in for the Live voice server (the real one relays to a hosted voice model, which can't be
// had here). It speaks the Live protocol as RalmedorLiveModule does and computes each answer from
// what it gets: the mic's audio comes back as the "model's" voice, resampled from 16 to 24 kHz,
// each second of it is billed, and camera frames are described in text.
// Start: mvn -B -q test-compile exec:java [-Dexec.args=PORT]   (127.0.0.1, port 8790 by default)
package com.ralmedor.live

import java.net.InetAddress
import java.util.Base64
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

fun main(args: Array<String>) {
  val port = args.firstOrNull()?.toInt() ?: 8790
  val server = MockWebServer()
  server.dispatcher = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(LiveSession())
  }
  server.start(InetAddress.getByName("127.0.0.1"), port)
  println("Live server stand-in on ws://127.0.0.1:$port")
  Thread.currentThread().join()
}

/** One client's session: its balance in seconds, the mic audio it has sent, its camera frames. */
class LiveSession : WebSocketListener() {
  private var balance = 60
  private var micBytes = 0L
  private var frames = 0

  override fun onMessage(webSocket: WebSocket, text: String) {
    val msg = JSONObject(text)
    when (msg.optString("type")) {
      "start" ->
        if (msg.optString("token").isBlank()) {
          send(webSocket, JSONObject().put("type", "error").put("message", "A token is required."))
          close(webSocket, "unauthorized")
        } else send(webSocket, JSONObject().put("type", "ready").put("balance", balance))
      "video" -> {
        frames++
        val size = try { Base64.getDecoder().decode(msg.optString("data")).size } catch (e: IllegalArgumentException) { 0 }
        say(webSocket, "I see frame $frames ($size bytes).")
      }
      "camera_off" -> say(webSocket, "The camera is off.")
      "stop" -> webSocket.close(1000, "stop")
    }
  }

  /** A mic frame (PCM16 16 kHz): echoed as the model's audio, and billed per whole second. */
  override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
    val audio = Base64.getEncoder().encodeToString(resample(bytes.toByteArray()))
    send(webSocket, JSONObject().put("type", "audio").put("data", audio))
    val secondsBefore = micBytes / BYTES_PER_SECOND
    micBytes += bytes.size
    repeat((micBytes / BYTES_PER_SECOND - secondsBefore).toInt()) {
      if (balance == 0) return
      balance--
      send(webSocket, JSONObject().put("type", "billed").put("balance", balance))
      if (balance == 0) close(webSocket, "balance")
    }
  }

  private fun say(webSocket: WebSocket, text: String) =
    send(webSocket, JSONObject().put("type", "text").put("role", "model").put("text", text))

  private fun close(webSocket: WebSocket, reason: String) {
    send(webSocket, JSONObject().put("type", "closed").put("reason", reason))
    webSocket.close(1000, reason)
  }

  private fun send(webSocket: WebSocket, msg: JSONObject) = webSocket.send(msg.toString())

  companion object {
    private const val BYTES_PER_SECOND = 32_000L

    /** PCM16 little-endian 16 kHz to 24 kHz, by linear interpolation. */
    fun resample(pcm: ByteArray): ByteArray {
      val n = pcm.size / 2
      fun sample(i: Int) = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)).toShort().toInt()
      val out = ByteArray(n * 3 / 2 * 2)
      for (j in 0 until n * 3 / 2) {
        val pos = j * 2 / 3.0
        val i = pos.toInt()
        val s = (sample(i) + (sample(minOf(i + 1, n - 1)) - sample(i)) * (pos - i)).toInt()
        out[2 * j] = s.toByte()
        out[2 * j + 1] = (s shr 8).toByte()
      }
      return out
    }
  }
}

/*
 * Runs RalmedorLiveModule against ScriptedServer, a local MockWebServer that upgrades every
 * request to a web socket, and checks the protocol both ways, the events that reach JS, the audio
 * mode and the reconnect rules. Each test first calls ready(), which connects, answers the start
 * message with ready and waits for listening. The server queues every text message for next() and
 * counts binary mic frames and opened sockets, so a reconnect shows as a rising socket count.
 * After each test, end() disconnects and stops the server, whether or not the test connected.
 */
package com.ralmedor.ai

import android.content.Context
import android.media.AudioManager
import java.io.IOException
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plays the Live server: records what the module sends and sends what the test scripts. */
class ScriptedServer : WebSocketListener() {
  private val server = MockWebServer()
  val received = LinkedBlockingQueue<JSONObject>()
  val binaryFrames = AtomicInteger()
  val sockets = AtomicInteger()
  @Volatile lateinit var socket: WebSocket

  init {
    // Every request, reconnects included, is upgraded with this same listener, so the counters
    // span connections and socket always holds the latest one.
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(this@ScriptedServer)
    }
    server.start()
  }

  val url get() = "ws://${server.hostName}:${server.port}/"

  override fun onOpen(webSocket: WebSocket, response: Response) {
    socket = webSocket
    sockets.incrementAndGet()
  }

  /**
   * Text messages are parsed as JSON and queued in arrival order for next().
   */
  override fun onMessage(webSocket: WebSocket, text: String) { received += JSONObject(text) }
  /** Set to drop the connection at the next mic frame. */
  @Volatile var drop = false

  override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
    // OkHttp fails the socket when its listener throws, so the client sees an abrupt drop instead
    // of a close handshake; drop is reset first, so only one frame drops.
    if (drop) { drop = false; throw IOException("dropped") }
    binaryFrames.incrementAndGet()
  }
  /**
   * Answers a close from the client so its close handshake completes.
   */
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

  fun send(json: String) = socket.send(json)
  /**
   * Waits up to 5 s for the next text message and fails the test if none comes.
   */
  fun next(): JSONObject = received.poll(5, TimeUnit.SECONDS) ?: error("nothing received")
  fun shutdown() = server.shutdown()
}

class RalmedorLiveModuleTest : HostTest() {
  /**
   * JUnit builds a new instance for each test, so each test gets its own server on a fresh port.
   */
  private val server = ScriptedServer()
  private val live get() = modules.getValue("RalmedorLive") as RalmedorLiveModule
  private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private fun phases() = context.events("RalmedorLivePhase").map { it!!["phase"] }

  /** Connects and readies the session; the server has taken its start and the mic is open. */
  private fun ready() {
    assertEquals(true, call(live, "connect", server.url, "tok"))
    // Compared as a string, so key order and the absence of extra keys both matter.
    assertEquals("""{"type":"start","token":"tok"}""", server.next().toString())
    server.send("""{"type":"ready","balance":42}""")
    // Ready reaches JS after the audio has started and given listening.
    assertTrue(eventually { context.events("RalmedorLiveReady").isNotEmpty() })
    // Only listening so far: phases collects every RalmedorLivePhase event since the test began.
    assertEquals(listOf("listening"), phases())
  }

  /** Past the first reconnect's 400 ms, the server has seen only the first socket. */
  private fun assertNoReconnect() {
    // 800 ms is twice the first reconnect delay, so by then a reconnect would have opened a second
    // socket or reported connecting.
    Thread.sleep(800)
    assertEquals(1, server.sockets.get())
    assertFalse("connecting" in phases())
  }

  /**
   * 4,800 bytes make 2,400 little-endian PCM16 samples, every one equal to level.
   */
  private fun pcm(level: Int) = Base64.getEncoder().encodeToString(ByteArray(4800) { if (it % 2 == 0) level.toByte() else (level shr 8).toByte() })

  @After
  fun end() {
    call(live, "disconnect")
    server.shutdown()
  }

  @Test
  fun `a ready session opens speaker and mic and streams the mic up as binary`() {
    ready()
    // The test expects the balance 42 as the double 42.0.
    assertEquals(listOf(mapOf("balance" to 42.0)), context.events("RalmedorLiveReady"))
    // Communication mode holds while a session runs; disconnect and closing return the mode to
    // MODE_NORMAL.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    // More than two binary frames shows the mic streaming continuously, not a single frame.
    assertTrue(eventually { server.binaryFrames.get() > 2 })
    // A second connect reuses the live socket.
    assertEquals(true, call(live, "connect", server.url, "tok"))
    // Gives a second socket time to open, if connect were to make one.
    Thread.sleep(300)
    assertEquals(1, server.sockets.get())
  }

  @Test
  fun `server messages become their events`() {
    ready()
    server.send("""{"type":"text","role":"user","text":"hi"}""")
    server.send("""{"type":"billed","balance":41}""")
    server.send("""{"type":"action","name":"alarm","hour":7,"what":"wake"}""")
    server.send("""{"type":"error","message":"oops"}""")
    assertTrue(eventually { context.events("RalmedorLiveError").isNotEmpty() })
    assertEquals(listOf(mapOf("role" to "user", "text" to "hi")), context.events("RalmedorLiveText"))
    assertEquals(listOf(mapOf("balance" to 41.0)), context.events("RalmedorLiveBilled"))
    // Fields absent from the action arrive with defaults: empty url and phone, and minute -1.
    assertEquals(listOf(mapOf("name" to "alarm", "url" to "", "phone" to "", "hour" to 7.0, "minute" to -1.0, "what" to "wake")),
      context.events("RalmedorLiveAction"))
    assertEquals(listOf(mapOf("message" to "oops")), context.events("RalmedorLiveError"))
  }

  @Test
  fun `audible audio plays, gates the mic and gives speaking, then listening, and interrupted gives listening`() {
    ready()
    // Level 0x0100 (256) plays, but as the next checks show, it is too quiet to count as speaking.
    server.send("""{"type":"audio","data":"${pcm(0x0100)}"}""")
    assertTrue(eventually { played.isNotEmpty() })
    Thread.sleep(100)
    // Still only listening 100 ms after playback began.
    assertEquals(listOf("listening"), phases())
    // Level 0x1000 (4,096) is loud enough to give speaking.
    server.send("""{"type":"audio","data":"${pcm(0x1000)}"}""")
    assertTrue(eventually { "speaking" in phases() })
    // The gate stays shut 600 ms past the audible frame's arrival: mic frames stop within it.
    Thread.sleep(100)
    // Frames already in flight have arrived after 100 ms; the next 200 ms, still inside the gate,
    // must add none.
    val sent = server.binaryFrames.get()
    Thread.sleep(200)
    assertEquals(sent, server.binaryFrames.get())
    // Once the gate lapses, listening returns with no message from the server.
    assertTrue(eventually { phases() == listOf("listening", "speaking", "listening") })
    server.send("""{"type":"audio","data":"${pcm(0x1000)}"}""")
    // A fourth phase, speaking again, comes before interrupted is sent.
    assertTrue(eventually { phases().size == 4 })
    server.send("""{"type":"interrupted"}""")
    // A 400 ms wait is shorter than the 600 ms gate, so listening here must come from interrupted,
    // not from the gate lapsing.
    assertTrue(eventually(400) { phases() == listOf("listening", "speaking", "listening", "speaking", "listening") })
  }

  @Test
  fun `server closed ends the session with its reason and no reconnect`() {
    ready()
    // The closed message with its reason comes first, then the server closes the socket.
    server.send("""{"type":"closed","reason":"balance"}""")
    server.socket.close(1000, "balance")
    assertTrue(eventually { context.events("RalmedorLiveClosed").firstOrNull() == mapOf("reason" to "balance") })
    // MODE_NORMAL shows that the audio was released; this allows up to 3 s.
    assertTrue("mic released", eventually(3000) { audio.mode == AudioManager.MODE_NORMAL })
    assertNoReconnect()
  }

  @Test
  fun `a dropped socket reconnects and starts again`() {
    ready()
    // Drops the connection at the next mic frame, which the module sends on its own while
    // listening.
    server.drop = true
    assertTrue(eventually { "connecting" in phases() })
    // The reconnect sends start again with the same token.
    assertEquals("""{"type":"start","token":"tok"}""", server.next().toString())
    assertEquals(2, server.sockets.get())
  }

  @Test
  fun `after four failed reconnects the session closes`() {
    ready()
    // With the server gone, every reconnect fails.
    server.shutdown()
    // 8 s allows for all four attempts and the waits between them.
    assertTrue(eventually(8_000) { context.events("RalmedorLiveClosed").isNotEmpty() })
    assertEquals(listOf(mapOf("reason" to "socket_closed")), context.events("RalmedorLiveClosed"))
    // Exactly four attempts, each reported as connecting, come before closed gives socket_closed.
    assertEquals(4, phases().count { it == "connecting" })
  }

  @Test
  fun `disconnect sends stop, releases the audio and never reconnects`() {
    ready()
    assertEquals(true, call(live, "disconnect"))
    // stop is sent before the socket closes, so the server receives it.
    assertEquals("stop", server.next().getString("type"))
    // The mode is already MODE_NORMAL when disconnect resolves.
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNoReconnect()
  }

  @Test
  fun `an invalidated module closes its session and never reconnects`() {
    ready()
    // invalidate is what React Native calls when it tears the module down; the test calls it
    // directly.
    live.invalidate()
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertNoReconnect()
  }

  @Test
  fun `camera and screen frames ride the live socket, false without one`() {
    val screen = modules.getValue("RalmedorScreen")
    // Both calls resolve false before any session exists.
    assertEquals(false, call(live, "sendFrame", "aGk="))
    assertEquals(false, call(screen, "pushFrame", "aGk="))
    ready()
    assertEquals(true, call(live, "sendFrame", "aGk="))
    // The screen module's frame rides the same socket as the camera's.
    assertEquals(true, call(screen, "pushFrame", "aGVsbG8="))
    assertEquals(true, call(live, "setCamera", false))
    // Each frame goes up as a video message with its base64 unchanged, in the order of the calls,
    // followed by camera_off.
    assertEquals("""{"type":"video","data":"aGk="}""", server.next().toString())
    assertEquals("""{"type":"video","data":"aGVsbG8="}""", server.next().toString())
    assertEquals("""{"type":"camera_off"}""", server.next().toString())
  }
}

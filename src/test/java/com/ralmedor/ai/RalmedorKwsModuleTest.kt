/*
 * Tests the keyword module against the loudness-based spotter, with HostMic replaying scripted PCM
 * and ShadowAudioRecord's provider reporting which AudioRecord it serves. The cases are a hit that
 * wakes JS, mics that won't open or record, stop, a mic that fails mid-loop, and a model that
 * fails to load. record is written on the recording thread and read by the test thread, hence
 * @Volatile.
 */
package com.ralmedor.ai

import android.content.ContextWrapper
import android.content.res.Resources
import android.media.AudioRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord

/** A microphone that can't be opened, or opens but doesn't record. */
@Implements(AudioRecord::class)
class ShadowDeadMic {
  /**
   * Static across tests, so each test using ShadowDeadMic sets it before calling start.
   */
  companion object { var opens = false }

  @Implementation fun getState() = if (opens) AudioRecord.STATE_INITIALIZED else AudioRecord.STATE_UNINITIALIZED
  /**
   * Never recording, so a start on an opened mic still finds it idle.
   */
  @Implementation fun getRecordingState() = AudioRecord.RECORDSTATE_STOPPED
}

class RalmedorKwsModuleTest : HostTest() {
  private val kws get() = modules.getValue("RalmedorKws")
  @Volatile private var record: AudioRecord? = null

  /** The mic plays [pcm]; [record] is the AudioRecord it serves. */
  private fun mic(pcm: ByteArray) {
    val source = HostMic(pcm)
    ShadowAudioRecord.setSourceProvider { record = it; source }
  }

  @Test
  fun `a hit releases the mic, then wakes JS with the keyword and ends the loop`() {
    // 8,000 bytes are 0.25 s of silence, then 1 s of 0x2000 samples alternating with zeros, loud
    // enough for the spotter, which hits after 0.5 s of loud 10 ms frames.
    mic(ByteArray(8_000) + ByteArray(32_000) { if (it % 4 == 1) 0x20 else 0 })
    var micStateAtWake = -1
    // onCall runs as the wake event arrives, so this captures the mic's state at that moment,
    // proving it was released first.
    context.onCall = { if (it.args[0] == "RalmedorKwsWake") micStateAtWake = record!!.state }
    assertEquals(true, call(kws, "isAvailable"))
    // The first line's name after '@' is the keyword; the spotter ignores the OTHER line.
    assertEquals(true, call(kws, "start", "▁HE LL O ▁R AL ME DOR :2.0 #0.3 @HELLO_RALMEDOR\nOTHER"))
    assertTrue(eventually { context.events("RalmedorKwsWake").isNotEmpty() })
    assertEquals(listOf(mapOf("keyword" to "HELLO_RALMEDOR")), context.events("RalmedorKwsWake"))
    assertEquals(AudioRecord.STATE_UNINITIALIZED, micStateAtWake)
    // The loop has ended: a new start opens the mic again.
    val first = record
    assertEquals(true, call(kws, "start", "HEY YOU :1.0"))
    // The provider is asked once per AudioRecord, so a different record shows that a new loop
    // opened the mic.
    assertTrue(eventually { record !== first })
    assertEquals(true, call(kws, "stop"))
  }

  @Test
  @Config(shadows = [ShadowDeadMic::class])
  fun `a mic that won't open or record resolves start false with no event`() {
    ShadowDeadMic.opens = false
    assertEquals(false, call(kws, "start", ""))
    ShadowDeadMic.opens = true
    assertEquals(false, call(kws, "start", ""))
    // Gives any stray loop time to emit before the test checks that nothing reached JS.
    Thread.sleep(200)
    assertEquals(emptyList<JsCall>(), context.calls)
  }

  @Test
  fun `stop ends a running loop with no error, a mic that fails later gives an error`() {
    // Empty PCM means endless silence, so the loop runs with no hit until stopped.
    mic(ByteArray(0))
    assertEquals(true, call(kws, "start", ""))
    assertTrue(eventually { record != null })
    assertEquals(true, call(kws, "stop"))
    // The record is already released when stop resolves.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, record!!.state)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // Every read returns ERROR_DEAD_OBJECT, which is -6, the number the error message must
      // carry.
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean) = AudioRecord.ERROR_DEAD_OBJECT
    })
    assertEquals(true, call(kws, "start", ""))
    assertTrue(eventually { context.calls.isNotEmpty() })
    assertEquals(listOf(mapOf("message" to "the microphone stopped (-6)")), context.events("RalmedorKwsError"))
    // The error is the only call: no wake and no second error.
    assertEquals(1, context.calls.size)
  }

  @Test
  fun `a missing model leaves the spotter unloaded, and a later call retries`() {
    var missing = true
    val base = object : ContextWrapper(app) {
      // Returning itself makes every lookup go through the overridden getAssets; the system assets
      // lack the model files, so loading throws.
      override fun getApplicationContext() = this
      override fun getAssets() = if (missing) Resources.getSystem().assets else super.getAssets()
    }
    val kws = RalmedorKwsModule(HostContext(base))
    assertEquals(false, call(kws, "isAvailable"))
    missing = false
    // A later call succeeds once the files exist, so the failed load is not cached.
    assertEquals(true, call(kws, "isAvailable"))
  }
}

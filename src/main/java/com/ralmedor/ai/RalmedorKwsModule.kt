package com.ralmedor.ai

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

/**
 * On-device keyword spotter (zipformer2 KWS, via sherpa-onnx). Runs as a native listening loop that
 * fires the moment a keyword is heard, then releases the audio device FIRST so a follow-up
 * recognizer can open it. PCM16 16 kHz mono → Float32 into the spotter's online stream, wake event
 * via DeviceEventEmitter (RalmedorKwsWake), one stream per session.
 */
class RalmedorKwsModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "RalmedorKws"

  private val lock = Any()
  /**
   * Volatile because stop() writes this without the lock while the worker reads it every loop.
   */
  @Volatile private var running = false
  private var worker: Thread? = null
  private var spotter: KeywordSpotter? = null

  private fun emit(event: String, payload: Map<String, Any?>) {
    val m = Arguments.createMap()
    payload.forEach { (k, v) ->
      when (v) {
        is String -> m.putString(k, v)
        is Int -> m.putInt(k, v)
        is Double -> m.putDouble(k, v)
        is Boolean -> m.putBoolean(k, v)
        else -> m.putNull(k)
      }
    }
    // Delivery failures are ignored so they cannot break the audio thread.
    try { ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, m) } catch (_: Throwable) {}
  }

  private fun loadSpotter(): KeywordSpotter {
    // A failed load leaves spotter null, so the next call retries.
    spotter?.let { return it }
    val config = KeywordSpotterConfig(
      featConfig = FeatureConfig(SAMPLE_RATE, 80),
      modelConfig = OnlineModelConfig(
        transducer = OnlineTransducerModelConfig(
          encoder = "$MODEL_DIR/encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
          decoder = "$MODEL_DIR/decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
          joiner = "$MODEL_DIR/joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
        ),
        tokens = "$MODEL_DIR/tokens.txt",
        numThreads = 1,
        modelType = "zipformer2",
      ),
      keywordsFile = "$MODEL_DIR/keywords.txt",
    )
    return KeywordSpotter(ctx.assets, config).also { spotter = it }
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    Thread {
      var loaded = false
      try { synchronized(lock) { loadSpotter(); loaded = true } } catch (_: Throwable) {}
      promise.resolve(loaded)
    }.start()
  }

  /**
   * Start detecting [keywords] (spotter-format lines). Resolves true once the mic is live, false if
   * it can't be opened; later events: {keyword} on a hit, {message} on failure. Re-calling while
   * running just resolves true.
   */
  @ReactMethod
  fun start(keywords: String, promise: Promise) {
    // Waits up to 800 ms for a previous worker to exit and free the mic before this one opens it.
    worker?.takeIf { it.isAlive }?.join(800)
    synchronized(lock) {
      // The check and the set happen under the lock, so two concurrent calls cannot both start
      // workers.
      if (running) { promise.resolve(true); return }
      running = true
    }
    val t = Thread({ listen(keywords, promise) }, "ralmedor-kws")
    worker = t
    t.start()
  }

  /** Release the microphone so another owner can open it. */
  @ReactMethod
  fun stop(promise: Promise) {
    running = false
    // Does not join when called on the worker itself, which would block forever; otherwise waits
    // up to 600 ms for it to release the mic.
    worker?.takeIf { it.isAlive && it != Thread.currentThread() }?.join(600)
    promise.resolve(true)
  }

  private fun listen(keywords: String, promise: Promise) {
    var record: AudioRecord? = null
    var stream: OnlineStream? = null
    var opened = false
    try {
      val kws = synchronized(lock) { loadSpotter() }
      stream = kws.createStream(keywords)
      val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      // The buffer is at least twice the minimum and at least CHUNK * 4 bytes: 6400 bytes is 3200
      // samples, or 0.2 s at 16 kHz.
      record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer * 2, CHUNK * 4))
      if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("the microphone could not be opened")
      record.startRecording()
      // startRecording can return normally while another app holds the mic; only recordingState
      // shows this.
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("the microphone is in use by another app")
      // After this point the promise is settled, so later failures are reported as events.
      opened = true
      promise.resolve(true)
      val shorts = ShortArray(CHUNK)
      while (running) {
        val n = record!!.read(shorts, 0, CHUNK)
        if (n < 0) throw IllegalStateException("the microphone stopped ($n)")
        if (n == 0) continue
        // Scales PCM16 into [-1, 1): -32768 becomes -1.0 and 16384 becomes 0.5.
        val samples = FloatArray(n) { shorts[it] / 32768.0f }
        stream.acceptWaveform(samples, SAMPLE_RATE)
        // Decodes every ready frame before the result is read.
        while (kws.isReady(stream)) kws.decode(stream)
        val keyword = kws.getResult(stream).keyword
        if (keyword.isNotBlank()) {
          kws.reset(stream)
          running = false
          // Release the mic before emitting the wake event.
          try { record!!.stop() } catch (_: Throwable) {}
          record!!.release()
          // Set to null so the finally block does not stop or release it a second time.
          record = null
          emit("RalmedorKwsWake", mapOf("keyword" to keyword))
          return
        }
      }
    } catch (t: Throwable) {
      // If running is already false, stop() caused the failure, so no error event is sent.
      val userStopped = !running
      running = false
      if (!opened) promise.resolve(false)
      else if (!userStopped) emit("RalmedorKwsError", mapOf("message" to (t.message ?: t.javaClass.simpleName)))
    } finally {
      try { record?.stop() } catch (_: Throwable) {}
      try { record?.release() } catch (_: Throwable) {}
      try { stream?.release() } catch (_: Throwable) {}
    }
  }

  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  companion object {
    private const val SAMPLE_RATE = 16000
    // 0.1 s of audio at 16 kHz per read.
    private const val CHUNK = 1600
    private const val MODEL_DIR = "kws"
  }
}

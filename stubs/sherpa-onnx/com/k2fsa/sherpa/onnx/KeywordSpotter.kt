// Stand-in for sherpa-onnx's keyword spotter (not served by any registry here, and its model can't
// be had). It loads the model files that the config names, as the real one must, but spots a
// keyword by loudness alone: the stream's first keyword, once it has heard 0.5 s of speech-loud
// audio since its start or last reset.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class FeatureConfig(val sampleRate: Int, val featureDim: Int)

data class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

data class OnlineModelConfig(
  val transducer: OnlineTransducerModelConfig,
  val tokens: String,
  val numThreads: Int,
  val modelType: String,
)

data class KeywordSpotterConfig(
  val featConfig: FeatureConfig,
  val modelConfig: OnlineModelConfig,
  val keywordsFile: String,
)

/**
 * Carries only the keyword; sherpa-onnx's result also gives the spotted tokens and their
 * timestamps.
 */
class KeywordSpotterResult(val keyword: String)

class OnlineStream(internal val keyword: String) {
  internal val pending = ArrayDeque<Float>()
  internal var sampleRate = 16000
  internal var loudSamples = 0
  internal var spotted = ""

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    this.sampleRate = sampleRate
    samples.forEach { pending.addLast(it) }
  }

  /**
   * Here release only drops buffered audio, while the library's release frees the stream's native
   * memory.
   */
  fun release() = pending.clear()
}

class KeywordSpotter(assetManager: AssetManager, config: KeywordSpotterConfig) {
  private val defaultKeywords: String

  init {
    val model = config.modelConfig
    // Throws as a real load does when a model file is missing.
    listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens)
      .forEach { assetManager.open(it).close() }
    defaultKeywords = assetManager.open(config.keywordsFile).bufferedReader().use { it.readText() }
  }

  /** A stream for [keywords], one spotter-format line each; blank falls back to the keywords file. */
  fun createStream(keywords: String): OnlineStream {
    val line = keywords.ifBlank { defaultKeywords }.lines().first { it.isNotBlank() }
    val name = if ('@' in line) line.substringAfter('@') else line.substringBefore(':').substringBefore('#')
    return OnlineStream(name.trim())
  }

  fun isReady(stream: OnlineStream) = stream.pending.size >= frameSize(stream)

  /** Decodes one 10 ms frame: a frame over the speech level counts towards a hit. */
  fun decode(stream: OnlineStream) {
    val n = frameSize(stream)
    var energy = 0.0
    repeat(n) { val s = stream.pending.removeFirst(); energy += s * s }
    if (Math.sqrt(energy / n) > SPEECH_LEVEL) stream.loudSamples += n
    if (stream.loudSamples >= stream.sampleRate / 2) stream.spotted = stream.keyword
  }

  fun getResult(stream: OnlineStream) = KeywordSpotterResult(stream.spotted)

  fun reset(stream: OnlineStream) {
    stream.loudSamples = 0
    stream.spotted = ""
  }

  private fun frameSize(stream: OnlineStream) = stream.sampleRate / 100

  private companion object {
    // RMS of about -30 dBFS.
    const val SPEECH_LEVEL = 0.03
  }
}

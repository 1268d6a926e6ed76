// The start of the hosted modules: does React Native's part and runs -Dcalls as JS would.
// mvn -B -q test -Dtest=HostExample -Dcalls='RalmedorKws.isAvailable; wait 1' [-Dmic=FILE] [-Dspeaker=FILE]
package com.ralmedor.ai

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class HostExample : HostTest() {
  @Test
  fun run() {
    context.print = true
    // A blank or absent -Dmic keeps device()'s silent mic; a file is replayed as raw PCM at real
    // time, followed by silence.
    System.getProperty("mic").orEmpty().ifBlank { null }?.let { ShadowAudioRecord.setSource(HostMic(File(it).readBytes())) }
    System.getProperty("speaker").orEmpty().ifBlank { null }?.let { path ->
      val out = FileOutputStream(path)
      // The file receives every played frame as raw bytes, in arrival order; the lock keeps writes
      // from separate audio threads from interleaving.
      ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(out) { out.write(data) } }
    }
    println("modules: ${modules.keys.joinToString()}")
    // Steps are split at semicolons, trimmed, and empty ones dropped, so a trailing ';' is
    // harmless.
    for (step in System.getProperty("calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val word = step.substringBefore(' ')
      // Takes everything after the first space, or empty for a bare word: 'wait 1.5' idles 1,500
      // ms, and 'ask Any news?' asks that whole question.
      val rest = step.substringAfter(' ', "").trim()
      when (word) {
        "wait" -> idle((rest.toDouble() * 1000).toLong())
        "ask" -> ask(Intent(app, AskHeadlessService::class.java).putExtra("question", rest))
        else -> invoke(word, rest)
      }
    }
  }

  /** Lets events arrive for [millis] while the main thread runs what is posted to it. */
  private fun idle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    // A do-while, so even 'wait 0' idles the main looper once.
    do {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
  }

  /** `Module.method arg …`: the words become the method's parameters, the last one taking the rest; missing ones are blank. */
  private fun invoke(target: String, rest: String) {
    val module = modules.getValue(target.substringBefore('.'))
    val name = target.substringAfter('.')
    // Takes the first @ReactMethod of that name; an unknown module fails in getValue, and an
    // unknown method fails in first.
    val method = module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    // Drops the trailing Promise, which call supplies.
    val types = method.parameterTypes.dropLast(1)
    // The split limit equals the parameter count, so the last parameter takes the rest with its
    // spaces: 'RalmedorKws.start HEY YOU :1.0' passes one string.
    val words = if (types.isEmpty()) emptyList() else rest.split(Regex("\\s+"), types.size)
    val args = types.mapIndexed { i, type ->
      val word = words.getOrElse(i) { "" }
      when (type) {
        // A blank word for an Int or Double fails to parse and ends the run; a blank Boolean
        // becomes false, and a blank String stays empty.
        Int::class.java -> word.toInt()
        Double::class.java -> word.toDouble()
        Boolean::class.java -> word.toBoolean()
        else -> word
      }
    }
    println("$target -> ${call(module, name, *args.toTypedArray())}")
    // nextStartedActivity removes the oldest recorded start, so each call prints at most one, such
    // as setAlarm's clock intent.
    shadowOf(app).nextStartedActivity?.let { started ->
      val extras = started.extras?.let { b -> b.keySet().sorted().joinToString { "$it=${b.get(it)}" } }
      println("clock app got ${started.action} {$extras} flags=0x${Integer.toHexString(started.flags)}")
    }
  }
}

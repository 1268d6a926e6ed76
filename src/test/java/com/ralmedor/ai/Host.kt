// The host part that the example and the tests share. It does React Native's part on the JVM: a
// concrete BridgeReactContext whose JS modules record (or print) what reaches JS, an application
// that hands that context to headless tasks, Arguments.createMap shadowed to JavaOnlyMap (the
// native map needs a JNI library), and the device's microphone, speaker and clock app.
package com.ralmedor.ai

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.AlarmClock
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.config.ReactFeatureFlags
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * A fresh map on each call, so no two events share or overwrite each other's data.
     */
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}

/** One call that reached JS: `emit` (event name, data) or `startHeadlessTask` (id, task, data). */
data class JsCall(val method: String, val args: List<Any?>)

/** The bridge's context; its JS side records every call and, with [print], prints it. */
class HostContext(base: Context) : BridgeReactContext(base) {
  /**
   * Written from whatever thread reaches JS, such as a module's worker, and read by the test
   * thread; a copy-on-write list needs no locking for that.
   */
  val calls = CopyOnWriteArrayList<JsCall>()
  var print = false
  /** Runs at each call, on the caller's thread, as it reaches JS. */
  var onCall: (JsCall) -> Unit = {}

  /**
   * Every JavaScriptModule interface gets a new proxy whose methods all feed one recorder, so an
   * emit or a headless task start shows up here with its arguments, in call order.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      val call = JsCall(method.name, args?.map { if (it is ReadableMap) it.toHashMap() else it } ?: emptyList())
      // onCall runs before the call is added to calls, so a hook sees the state at the moment the
      // call arrives, before any waiting test can observe it.
      onCall(call)
      calls += call
      if (print) when (call.method) {
        "emit" -> println("event ${call.args[0]} ${call.args[1]}")
        "startHeadlessTask" -> println("headless task ${call.args[1]} ${call.args[2]}")
      }
      // JS module methods return nothing to Java, so the proxy answers every one with null.
      null
    } as T

  /**
   * Always true, so code that checks for a running JS instance before using one goes on to the
   * recording proxy.
   */
  override fun hasActiveReactInstance() = true

  /** The data of each event [name] so far. */
  fun events(name: String) = calls.filter { it.method == "emit" && it.args[0] == name }.map { it.args[1] as Map<*, *>? }
}

/** The app as React Native's new architecture runs it: its host's current context is [context]. */
class HostApplication : Application(), ReactApplication {
  /**
   * Lazy, so the context is built on first use, after the application exists, and the same one
   * serves the tests and every headless task.
   */
  val context by lazy { HostContext(this) }

  override fun onCreate() {
    super.onCreate()
    // Set at creation so that React Native code consulting this flag takes the bridgeless path
    // that reactHost serves.
    ReactFeatureFlags.enableBridgelessArchitecture = true
  }

  /**
   * Fails loudly if anything asks for the bridge host, so a path that still relies on it shows up
   * as an error.
   */
  override val reactNativeHost: ReactNativeHost get() = error("the host runs bridgeless")

  /**
   * A proxy that answers only getCurrentReactContext, with the shared HostContext; every other
   * ReactHost method returns null.
   */
  override val reactHost: ReactHost
    get() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ReactHost::class.java)) { _, method, _ ->
      if (method.name == "getCurrentReactContext") context else null
    } as ReactHost
}

/** The device's microphone: [pcm] (PCM16 mono 16 kHz) at real time, then silence. */
class HostMic(private val pcm: ByteArray = ByteArray(0)) : ShadowAudioRecord.AudioRecordSource {
  /**
   * Bytes handed out so far; it keeps growing past the end of pcm, so once it passes the end every
   * read is silence.
   */
  private var position = 0

  private fun take(bytes: Int): ByteArray {
    // Sleeps for the request's playback time at 32,000 bytes a second (16,000 samples of 2 bytes
    // each), so a 3,200-byte read takes 100 ms.
    Thread.sleep(bytes * 1000L / (2 * 16_000))
    synchronized(this) {
      val out = ByteArray(bytes)
      // Counts the bytes of pcm still left to copy, zero once past the end; the rest of out stays
      // zero. With 8,000 bytes of pcm, position 6,400 and a 3,200-byte read, 1,600 bytes are real
      // and 1,600 are silence.
      val n = minOf(bytes, maxOf(0, pcm.size - position))
      // coerceAtMost keeps the source offset in range after the end, where n is 0 and nothing is
      // copied.
      System.arraycopy(pcm, position.coerceAtMost(pcm.size), out, 0, n)
      // Advances by the whole request, not by n, so silence counts as played time too.
      position += bytes
      return out
    }
  }

  override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    System.arraycopy(take(size), 0, data, offset, size)
    // Always reports the full size as read, so the recorder never sees a short read or an error
    // from this mic.
    return size
  }

  override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    val bytes = take(size * 2)
    // Joins each little-endian byte pair: the odd byte is the high half, and masking the even byte
    // stops its sign from spreading. Bytes 0x00, 0x20 give 0x2000, which is 8,192.
    for (i in 0 until size) data[offset + i] = ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xFF)).toShort()
    return size
  }
}

/** Runs a module's @ReactMethod as JS does and gives what its promise settles with. */
fun call(module: Any, method: String, vararg args: Any?): Any? {
  val result = CompletableFuture<Any?>()
  // Resolve and reject both complete the same future with their first argument, so a caller gets a
  // rejection's value as an ordinary result and can tell the two apart only by content.
  val promise = PromiseImpl({ result.complete(it.firstOrNull()) }, { result.complete(it.firstOrNull()) })
  // Picks the first public method with that name whose last parameter is a Promise; overloads are
  // not told apart, and args must match the other parameters in order and type.
  module.javaClass.methods.first { it.name == method && it.parameterTypes.lastOrNull() == Promise::class.java }
    .invoke(module, *args, promise)
  // Blocks the test thread for at most 10 s; a promise that never settles throws TimeoutException
  // out of the test.
  return result.get(10, TimeUnit.SECONDS)
}

/** Waits up to [millis] for [condition]; false if it never held. */
fun eventually(millis: Long = 5_000, condition: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + millis
  // The condition is checked before the deadline, so even millis = 0 tests it once; after that it
  // is polled every 20 ms.
  while (!condition()) {
    if (System.currentTimeMillis() > end) return false
    Thread.sleep(20)
  }
  return true
}

/** The base of the example and the tests: the app, its context, a mic, a speaker and a clock app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
abstract class HostTest {
  val app get() = RuntimeEnvironment.getApplication() as HostApplication
  val context get() = app.context
  /**
   * Keyed by each module's getName and built once per test instance from the package, so the tests
   * and the example reach modules by name as JS does.
   */
  val modules by lazy { RalmedorAudioPackage().createNativeModules(context).associateBy { it.name } }
  /** What the speaker played, frame by frame. */
  val played = CopyOnWriteArrayList<ByteArray>()

  /**
   * Runs before each test. It sets a mic of pure silence, which tests that need audio replace, a
   * speaker listener that fills played, and a clock activity for the alarm action.
   */
  @Before
  fun device() {
    ShadowAudioRecord.setSource(HostMic())
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> played += data }
    shadowOf(app.packageManager).addActivityIfNotPresent(CLOCK_APP)
    // CATEGORY_DEFAULT is needed because startActivity adds it to implicit intents; without it the
    // clock activity would not resolve ACTION_SET_ALARM.
    shadowOf(app.packageManager).addIntentFilterForActivity(CLOCK_APP,
      IntentFilter(AlarmClock.ACTION_SET_ALARM).apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }

  /** Starts AskHeadlessService with [intent] as Android would, and runs what it posts to the main thread. */
  fun ask(intent: Intent) {
    // Calls create and then startCommand with flags 0 and start id 1, the lifecycle Android drives
    // for a started service.
    Robolectric.buildService(AskHeadlessService::class.java, intent).create().startCommand(0, 1)
    // Runs what the service posted to the main looper, such as starting the headless task, before
    // the test inspects calls.
    shadowOf(Looper.getMainLooper()).idle()
  }

  companion object {
    val CLOCK_APP = ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock")
  }
}

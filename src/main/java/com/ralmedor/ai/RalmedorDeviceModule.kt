package com.ralmedor.ai

import android.content.Intent
import android.provider.AlarmClock
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Device capabilities that need a native Intent payload: setting real device alarms, handed to the
 * OS Clock app.
 */
class RalmedorDeviceModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "RalmedorDevice"

  /**
   * Create an alarm via ACTION_SET_ALARM. skipUi=false shows the clock app's own confirm screen.
   * Resolves false for an invalid time, when no Clock app can handle it, or when starting it fails.
   */
  @ReactMethod
  fun setAlarm(hour: Int, minute: Int, label: String, skipUi: Boolean, promise: Promise) {
    if (hour !in 0..23 || minute !in 0..59) {
      promise.resolve(false)
      return
    }
    try {
      val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
        putExtra(AlarmClock.EXTRA_HOUR, hour)
        putExtra(AlarmClock.EXTRA_MINUTES, minute)
        // A blank label is omitted instead of being sent as an empty message.
        if (label.isNotBlank()) putExtra(AlarmClock.EXTRA_MESSAGE, label)
        putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi)
        // NEW_TASK is required when the intent is started from the non-Activity context below.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Checked first, so a device without a handler resolves false instead of throwing
      // ActivityNotFoundException.
      if (intent.resolveActivity(ctx.packageManager) == null) {
        promise.resolve(false)
        return
      }
      val activity = ctx.currentActivity
      // Starts from the current Activity when one exists, otherwise from the application context.
      if (activity != null) activity.startActivity(intent) else ctx.startActivity(intent)
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * No-op hooks that the JS NativeEventEmitter calls; this module emits no events.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}
}

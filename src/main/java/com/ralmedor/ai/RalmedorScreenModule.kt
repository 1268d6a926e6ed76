/*
 * Passes JS camera frames straight to whichever Live session is currently active; the module keeps
 * no state of its own.
 */
package com.ralmedor.ai

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * The screen's camera: its frames ride the running Live session's socket.
 */
class RalmedorScreenModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "RalmedorScreen"

  /**
   * Hands one base64 JPEG frame to the live engine. Resolves false with no live session.
   */
  @ReactMethod
  fun pushFrame(base64: String, promise: Promise) {
    // Whatever pushVideoFrame returns goes to JS unchanged; only the lack of an active session
    // becomes false.
    promise.resolve(RalmedorLiveModule.active?.pushVideoFrame(base64) ?: false)
  }
}

/*
 * An empty native module that adds only its name, so the package can list it alongside the other
 * four.
 */
package com.ralmedor.ai

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Registered so JS finds "RalmedorWake"; no member of it is called natively.
 */
class RalmedorWakeModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "RalmedorWake"
}

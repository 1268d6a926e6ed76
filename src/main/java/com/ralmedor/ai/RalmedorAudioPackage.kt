/*
 * Registers the app's five native modules with React Native, each given the same
 * ReactApplicationContext, and supplies no view managers.
 */
package com.ralmedor.ai

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class RalmedorAudioPackage : ReactPackage {
  /**
   * JS reaches each module through its getName value, such as RalmedorDevice or RalmedorKws.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(RalmedorLiveModule(reactContext), RalmedorScreenModule(reactContext), RalmedorDeviceModule(reactContext), RalmedorWakeModule(reactContext), RalmedorKwsModule(reactContext))
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

/*
 * Checks what the package registers: the order and JS names of the native modules it builds, that
 * it offers no view managers, and that the manifest Robolectric loads declares both services.
 */
package com.ralmedor.ai

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RalmedorAudioPackageTest : HostTest() {
  @Test
  fun `gives the five modules under distinct JS names and no view managers`() {
    val pkg = RalmedorAudioPackage()
    assertEquals(listOf("RalmedorLive", "RalmedorScreen", "RalmedorDevice", "RalmedorWake", "RalmedorKws"),
      pkg.createNativeModules(context).map { it.name })
    assertTrue(pkg.createViewManagers(context).isEmpty())
  }

  @Test
  fun `the manifest declares the headless ask service and the recognition service`() {
    val pm = app.packageManager
    assertNotNull(pm.resolveService(Intent(app, AskHeadlessService::class.java), 0))
    val recognizers = pm.queryIntentServices(Intent("android.speech.RecognitionService"), 0)
    // Exactly one recognizer resolves, and it is this app's, so no other service answers that
    // action in the test package manager.
    assertEquals(listOf(RalmedorRecognitionService::class.java.name), recognizers.map { it.serviceInfo.name })
  }
}

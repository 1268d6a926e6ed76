package com.ralmedor.ai

import org.junit.Assert.assertEquals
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
}

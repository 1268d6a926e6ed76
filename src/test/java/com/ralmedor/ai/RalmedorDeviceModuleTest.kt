/*
 * Drives setAlarm through call and reads the intent it started from Robolectric's record of
 * started activities. The tests check the extras, both edges of the hour and minute ranges, and
 * the case where nothing resolves the alarm action.
 */
package com.ralmedor.ai

import android.content.Intent
import android.provider.AlarmClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RalmedorDeviceModuleTest : HostTest() {
  private val device get() = modules.getValue("RalmedorDevice")

  @Test
  fun `a valid alarm starts the clock app with its extras`() {
    // The arguments are hour, minute, label and skip-UI, in that order.
    assertEquals(true, call(device, "setAlarm", 6, 45, "Run", true))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(AlarmClock.ACTION_SET_ALARM, intent.action)
    assertEquals(6, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
    assertEquals(45, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
    assertEquals("Run", intent.getStringExtra(AlarmClock.EXTRA_MESSAGE))
    assertEquals(true, intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
    // The check masks the other flags, so only NEW_TASK is required, which an activity started
    // from a non-activity context needs.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test
  fun `a blank label sends no message, and a bad time or no clock app resolves false`() {
    assertEquals(true, call(device, "setAlarm", 0, 0, "  ", false))
    // Consumes the start made by the first call, so the next null check sees only later starts.
    assertFalse(shadowOf(app).nextStartedActivity.hasExtra(AlarmClock.EXTRA_MESSAGE))
    // Probes one past each edge of the valid ranges: hour 0–23 and minute 0–59.
    assertEquals(false, call(device, "setAlarm", 24, 0, "x", false))
    assertEquals(false, call(device, "setAlarm", -1, 0, "x", false))
    assertEquals(false, call(device, "setAlarm", 7, 60, "x", false))
    assertEquals(false, call(device, "setAlarm", 7, -1, "x", false))
    shadowOf(app.packageManager).removeActivity(CLOCK_APP)
    assertEquals(false, call(device, "setAlarm", 7, 30, "x", false))
    // Null means no start was recorded at all, not merely a start that failed.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}

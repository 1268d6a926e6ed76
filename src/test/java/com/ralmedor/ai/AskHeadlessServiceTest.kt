/*
 * Checks that AskHeadlessService turns an intent's question extra into a headless JS task, and
 * that the task stops once its timeout runs out on Robolectric's main-looper clock.
 */
package com.ralmedor.ai

import android.content.Intent
import android.os.Looper
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AskHeadlessServiceTest : HostTest() {
  @Test
  fun `a question starts the RalmedorAssist task for 180 s, also in the foreground`() {
    // Resuming the host puts the app in the foreground, so the test shows the task starts there
    // too.
    context.onHostResume(null)
    ask(Intent(app, AskHeadlessService::class.java).putExtra("question", "Any news?"))
    // single() also proves that exactly one call reached JS: one task and no other emit.
    val task = context.calls.single()
    assertEquals("startHeadlessTask", task.method)
    // args[0] is the task id, which the test needs later to query the running state.
    assertEquals(listOf("RalmedorAssist", mapOf("question" to "Any news?")), task.args.drop(1))
    val tasks = HeadlessJsTaskContext.getInstance(context)
    // One millisecond short of 180 s the task still runs, and the next millisecond ends it, which
    // pins the timeout exactly.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(179_999))
    assertTrue(tasks.isTaskRunning(task.args[0] as Int))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertFalse(tasks.isTaskRunning(task.args[0] as Int))
  }

  @Test
  fun `an intent without a question starts no task`() {
    ask(Intent(app, AskHeadlessService::class.java))
    assertEquals(emptyList<JsCall>(), context.calls)
  }
}

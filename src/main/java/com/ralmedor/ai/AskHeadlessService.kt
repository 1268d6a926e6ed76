package com.ralmedor.ai

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Hands the "question" intent extra to the JS headless task "RalmedorAssist" without bringing an
 * Activity forward. Intents without a question start no task.
 */
class AskHeadlessService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val question = intent?.getStringExtra("question") ?: return null
    val data = Arguments.createMap().apply { putString("question", question) }
    // The task may run for up to 180,000 ms (3 minutes); true allows it to run while the app is in
    // the foreground.
    return HeadlessJsTaskConfig("RalmedorAssist", data, 180_000L, true)
  }
}

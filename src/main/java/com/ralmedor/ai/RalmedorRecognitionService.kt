package com.ralmedor.ai

import android.content.Intent
import android.speech.RecognitionService

/**
 * Stub speech-recognition service; every callback is a no-op.
 */
class RalmedorRecognitionService : RecognitionService() {
    /**
     * Requests are ignored, so no results or errors are ever sent to the callback.
     */
    override fun onStartListening(intent: Intent?, callback: Callback?) { /* unused */ }
    override fun onStopListening(callback: Callback?) { /* unused */ }
    override fun onCancel(callback: Callback?) { /* unused */ }
}

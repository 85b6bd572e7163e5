package video.pose.app.chat

/**
 * The execution lane that TTS work is posted to.
 */
interface TtsLane {
    fun post(block: Runnable): Boolean
    fun postDelayed(block: Runnable, delayMs: Long): Boolean
    fun quit()
}

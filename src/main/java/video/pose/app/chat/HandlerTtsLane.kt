/*
 * Implements TtsLane by posting work to a Handler on its own already-started HandlerThread; post
 * results come from the Handler, and quit stops the thread with quitSafely.
 */
package video.pose.app.chat

import android.os.Handler
import android.os.HandlerThread

/**
 * Runs posted work on a dedicated HandlerThread.
 */
internal class HandlerTtsLane : TtsLane {
    private val thread = HandlerThread("pose-talk-tts").apply { start() }
    private val handler = Handler(thread.looper)

    override fun post(block: Runnable): Boolean = handler.post(block)

    override fun postDelayed(block: Runnable, delayMs: Long): Boolean =
        handler.postDelayed(block, delayMs)

    override fun quit() {
        thread.quitSafely()
    }
}

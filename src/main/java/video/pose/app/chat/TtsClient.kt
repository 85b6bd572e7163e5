/*
 * Interface over the platform text-to-speech engine: selecting voice and language, synthesizing
 * text to a file under a caller-given id, and stopping or shutting down; a listener receives init
 * status and per-id done, stop or error.
 */
package video.pose.app.chat

import android.speech.tts.Voice
import java.io.File
import java.util.Locale

/** Testable facade over the platform text-to-speech engine. */
interface TtsClient {
    interface Listener {
        fun onInit(status: Int)
        fun onDone(id: String)
        fun onStop(id: String)
        fun onError(id: String)
    }

    fun getVoices(): Set<Voice>?

    fun setLanguage(locale: Locale): Int

    fun synthesizeToFile(
        text: String,
        file: File,
        id: String,
    ): Int

    fun shutdown()

    fun stop()

    fun setVoice(voice: Voice): Int
}

/*
 * Wraps the platform TextToSpeech engine and sends its init status and per-utterance done, error
 * and stop events to a TtsClient.Listener. Voice, language, synthesis, stop and shutdown calls go
 * straight to the engine. If the progress listener cannot be registered, the engine is shut down
 * and the failure is rethrown.
 */
package video.pose.app.chat

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import java.io.File
import java.util.Locale

/**
 * [TtsClient] backed by the platform [TextToSpeech]; the engine is shut
 * down again if the progress listener cannot be installed.
 */
internal class AndroidTtsClient(
    context: Context,
    private val listener: TtsClient.Listener
) : TtsClient {
    /**
     * The application context keeps the engine from holding an activity, and onInit receives the
     * status asynchronously.
     */
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext, listener::onInit)

    init {
        runCatching {
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                    // Callbacks without an utterance id are dropped.
                    utteranceId?.let(listener::onDone)
                }

                @Deprecated("Platform callback")
                override fun onError(utteranceId: String?) {
                    utteranceId?.let(listener::onError)
                }

                // Both error overloads report to the same listener method, and the error code is
                // discarded.
                override fun onError(utteranceId: String?, errorCode: Int) {
                    utteranceId?.let(listener::onError)
                }

                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    utteranceId?.let(listener::onStop)
                }
            })
        }.onFailure {
            // A failing shutdown is swallowed so that the original exception is the one rethrown.
            runCatching { tts.shutdown() }
            throw it
        }
    }

    override fun getVoices(): Set<Voice>? = tts.voices
    override fun setVoice(voice: Voice): Int = tts.setVoice(voice)
    override fun setLanguage(locale: Locale): Int = tts.setLanguage(locale)
    /**
     * The id is the utterance id reported back to the listener.
     */
    override fun synthesizeToFile(text: String, file: File, id: String): Int =
        tts.synthesizeToFile(text, null, file, id)

    override fun stop() {
        tts.stop()
    }

    override fun shutdown() = tts.shutdown()
}

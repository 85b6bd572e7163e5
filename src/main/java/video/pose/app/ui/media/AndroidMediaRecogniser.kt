/*
 * Wraps one platform speech recognizer as a MediaRecogniser. Each start installs a new listener
 * and begins free-form listening in the given locale, with partial results on. The listener turns
 * platform callbacks into MediaSpeechEvents: the input level is mapped to 0..1, partial candidates
 * are passed on, and a final text ends in onFinal, or in onEnded when it is blank. Errors also end
 * in onEnded. stop and destroy go straight to the same recognizer, which is created once per
 * instance and reused across starts.
 */
package video.pose.app.ui.media

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

/** The platform [SpeechRecognizer] behind voice search: partial text, the final text and the input level (0..1). */
internal class AndroidMediaRecogniser(context: Context) : MediaRecogniser {
    /**
     * Created in the constructor, so each instance owns one recognizer until destroy is called.
     */
    private val recognizer = SpeechRecognizer.createSpeechRecognizer(context)

    override fun start(locale: Locale, events: MediaSpeechEvents) {
        // Setting the listener on every start means only the latest events object gets callbacks.
        // The level mapping shifts and scales dB to 0..1: for example, 4 dB gives (4+2)/12 = 0.5.
        // Anything below -2 clamps to 0, and anything above 10 clamps to 1.
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            // The platform reports roughly -2..10 dB.
            override fun onRmsChanged(rmsdB: Float) = events.onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            // Every error code ends the session the same way, and the code itself is not passed
            // on.
            override fun onError(error: Int) = events.onEnded()
            override fun onResults(results: Bundle?) {
                val text = best(results)
                // A missing or blank best text ends the session instead of delivering an empty
                // query as final.
                if (text.isNullOrBlank()) events.onEnded() else events.onFinal(text)
            }
            override fun onPartialResults(partialResults: Bundle?) {
                // A partial bundle with no candidate is dropped without any event.
                best(partialResults)?.let(events::onPartial)
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Listening starts only after the listener is set, so the first callbacks already reach
        // events. The locale goes out as a language tag such as "zh-CN".
        recognizer.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag())
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    override fun stop() = recognizer.stopListening()

    override fun destroy() = recognizer.destroy()

    /**
     * Takes the first entry of the recognition list. It is null when the bundle or the list is
     * missing, or when the list is empty.
     */
    private fun best(results: Bundle?): String? =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
}

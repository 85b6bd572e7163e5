/*
 * Plays recording cues as a short tone, a short vibration and spoken text, each enabled by its own
 * flag in play. The speech engine starts lazily in prepareVoice. Until its init callback runs on
 * the main looper, a voice cue waits in pending with its arrival time and is spoken only if it is
 * less than 1.5 s old. ensureVoice picks an installed offline voice for the speech language and
 * caches that language and the preference in selected, so ranking runs again only when either
 * changes. silence stops output, while close also releases the engine and tone generator and
 * prevents a restart.
 */
package video.pose.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

private const val TAG = "PoseRecordingFeedback"

/**
 * Recording cue feedback: short local tones, light local vibration and
 * offline speech.
 */
class AndroidRecordingFeedback(
    context: Context,
    private val chosenVoice: (String) -> String? = { null },
    private val speechLanguage: () -> String = { AppLanguage.lang },
) {
    private val context = context.applicationContext
    // The init callback is re-posted here, so engine, ready and pending are updated on the main
    // looper.
    private val main = Handler(Looper.getMainLooper())
    private var tone: ToneGenerator? = null
    private var engine: TextToSpeech? = null
    // Becomes true only after an init callback reports success; voices, preview and play check it
    // before using the engine.
    private var ready = false

    /** Whether the speech engine has started, so its voices can be listed. */
    val engineReady: Boolean get() = ready
    // Latest voice cue asked for before the engine was ready, with its elapsedRealtime; a newer
    // cue replaces it.
    private var pending: Pair<RecordingCue, Long>? = null

    /**
     * Starts the speech engine once. A cue that arrived while the engine was
     * starting is spoken when it is still recent enough.
     */
    fun prepareVoice() {
        // A second call during startup returns here because engine is assigned as soon as the
        // constructor returns, before the callback runs.
        if (engine != null || closed) return
        runCatching {
            engine = TextToSpeech(this.context) { status ->
                main.post {
                    runCatching {
                        // close may run between engine creation and this posted block.
                        if (closed) return@post
                        val tts = engine ?: return@post
                        if (status != TextToSpeech.SUCCESS) {
                            // A failed start drops the waiting cue, and ready stays false.
                            pending = null
                            return@post
                        }
                        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {
                                Log.i(TAG, "speech=start")
                            }

                            override fun onDone(utteranceId: String?) {
                                Log.i(TAG, "speech=done")
                            }

                            @Deprecated("Platform callback")
                            override fun onError(utteranceId: String?) {
                                Log.i(TAG, "speech=error")
                            }
                        })
                        ready = true
                        Log.i(TAG, "engine=ready")
                        // For a cue stored at 10,000 ms, init at 11,200 speaks it (1,200 < 1,500),
                        // but init at 11,600 drops it; toned = true stops speak from adding a
                        // fallback tone.
                        pending?.takeIf {
                            (SystemClock.elapsedRealtime() - it.second) < 1_500
                        }?.let { speak(it.first, toned = true) }
                        pending = null
                    }
                }
            }
        }
    }

    /** Once closed, the engine is neither started again nor used. */
    private var closed = false

    /** Read the voices actually installed in this app's bound engine. */
    fun voices(lang: String): List<VoiceOption> {
        prepareVoice()
        // Returns empty until the engine is ready, so the first call usually only starts it.
        val tts = engine?.takeIf { ready } ?: return emptyList()
        val offline = tts.voices.orEmpty().asSequence()
            .filter(::offline).filter { matchesLanguage(it.locale.language, lang) }.toList()
        if (offline.isEmpty()) return emptyList()
        val selected = offline.map(::facts)
        val best = bestVoice(selected, lang, systemCountry())
        // Labels use the app locale rather than lang, and only the option whose name equals
        // bestVoice's result is flagged.
        return rankedVoices(selected, lang, systemCountry()).map { VoiceOption(it.name, voiceLabel(it, AppLanguage.locale), it.name == best?.name) }
    }

    /** A direct user choice refreshes the sample immediately. */
    fun preview(name: String?, lang: String) {
        prepareVoice()
        if (!ready) return
        val tts = engine ?: return
        if (name != null) {
            val voice = tts.voices.orEmpty().firstOrNull { it.name == name } ?: return
            // Clearing selected makes the next ensureVoice rank again, so spoken cues do not keep
            // this preview voice by accident.
            if (tts.setVoice(voice) == TextToSpeech.SUCCESS) selected = null
        } else if (!ensureVoice(lang)) return
        // QUEUE_FLUSH cuts off any utterance in progress, and the timestamp keeps utterance ids
        // distinct.
        runCatching { tts.speak(s("Recording started.", "开始录制。").textIn(lang), TextToSpeech.QUEUE_FLUSH, null, "preview-${SystemClock.elapsedRealtime()}") }
    }

    fun play(cue: RecordingCue, voice: Boolean, tones: Boolean, vibration: Boolean) {
        if (closed) return
        val kind = cue.kind
        val englishText = cue.english
        Log.i(TAG, "cue=$kind text=$englishText")
        if (tones) tone(cue)
        if (vibration) vibrate(cue)
        if (voice) {
            if (ready) speak(cue, toned = tones)
            else {
                // Storing the cue before prepareVoice means the init callback can find it.
                pending = cue to SystemClock.elapsedRealtime()
                prepareVoice()
            }
        }
    }

    private fun tone(cue: RecordingCue) {
        runCatching {
            // Created on the first tone and reused, on the music stream at volume 65.
            val generator = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 65).also { tone = it }
            val sound = when (cue.kind) {
                RecordingCue.Kind.TICK -> ToneGenerator.TONE_PROP_BEEP
                RecordingCue.Kind.START -> ToneGenerator.TONE_PROP_ACK
                RecordingCue.Kind.WARNING -> ToneGenerator.TONE_PROP_NACK
                RecordingCue.Kind.STOP -> ToneGenerator.TONE_PROP_PROMPT
                RecordingCue.Kind.WAITING, RecordingCue.Kind.COUNTDOWN -> ToneGenerator.TONE_PROP_BEEP2
            }
            // A TICK sounds for 80 ms and every other kind for 180 ms.
            generator.startTone(sound, if (cue.kind == RecordingCue.Kind.TICK) 80 else 180)
        }
    }

    private fun vibrate(cue: RecordingCue) {
        runCatching {
            // A TICK vibrates for 45 ms and every other kind for 150 ms, at default amplitude.
            val duration = if (cue.kind == RecordingCue.Kind.TICK) 45L else 150L
            val effect = VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE)
            val vibrator = context.getSystemService(Vibrator::class.java)
            // API 33 and later take VibrationAttributes, and older levels use the deprecated
            // AudioAttributes overload.
            if (Build.VERSION.SDK_INT >= 33) {
                vibrator?.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            }
        }
    }

    private fun speak(cue: RecordingCue, toned: Boolean = false) {
        val speechLanguage = speechLanguage.invoke()
        if (!ensureVoice(speechLanguage)) {
            Log.i(TAG, "voice=none lang=$speechLanguage")
            // With no usable voice the cue falls back to a tone, unless the caller has already
            // allowed tones.
            if (!toned) tone(cue)
            return
        }
        runCatching { engine?.speak(cue.spoken(speechLanguage), TextToSpeech.QUEUE_FLUSH, null, "recording-${SystemClock.elapsedRealtime()}") }
    }

    /** Language and voice preference the engine's current voice was set for. */
    private var selected: Pair<String, String?>? = null

    /**
     * Re-run the complete ranking only when language or explicit preference changes.
     * Returns false when no installed offline voice fits.
     */
    private fun ensureVoice(lang: String): Boolean {
        val tts = engine ?: return false
        // A blank saved name counts as no preference.
        val preference = chosenVoice(lang)?.ifBlank { null }
        if (selected == lang to preference) return true
        val voices = tts.voices.orEmpty().filter(::offline)
        // A saved voice must also match the language; otherwise bestVoice decides, and if neither
        // finds a voice the method returns false.
        val match = preference?.let { saved ->
            voices.firstOrNull { it.name == saved && matchesLanguage(it.locale.language, lang) }
        } ?: bestVoice(voices.map(::facts), lang, systemCountry())?.let { chosen ->
            voices.firstOrNull { it.name == chosen.name }
        } ?: return false
        // A rejected setVoice leaves selected unchanged, so the next call tries again.
        if (tts.setVoice(match) != TextToSpeech.SUCCESS) return false
        selected = lang to preference
        Strings.table(lang)
        Log.i("PoseRecordingFeedback", "voice=${match.name}")
        return true
    }

    // Accepts only voices that need no network and are not marked as not installed.
    private fun offline(voice: Voice) =
        !voice.isNetworkConnectionRequired &&
            !voice.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)

    private fun facts(voice: Voice) = VoiceFacts(
        voice.name,
        voice.locale.language,
        voice.locale.country,
        voice.quality,
        voice.latency,
        voiceGender(voice.name, voice.features.orEmpty()),
    )

    // Uses the first configured locale, or the JVM default when it is null.
    private fun systemCountry() =
        (context.resources.configuration.locales[0] ?: Locale.getDefault()).country

    fun silence() {
        // Clearing pending stops a waiting cue from being spoken once the engine becomes ready.
        pending = null
        // Each stop is wrapped on its own, so one failure does not skip the others.
        runCatching { engine?.stop() }
        runCatching { tone?.stopTone() }
        runCatching { context.getSystemService(Vibrator::class.java)?.cancel() }
    }

    fun close() {
        // Set first so an init callback still queued on the main looper returns without touching
        // the engine.
        closed = true
        silence()
        runCatching { engine?.shutdown() }
        engine = null
        runCatching { tone?.release() }
        tone = null
    }

}

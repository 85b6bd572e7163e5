package video.pose.app.speech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the caption translations of the shown voiceover for the current
 *  view language. At most one request is in flight, with one trailing
 *  re-ask; every language change drops the items. */
class VoiceoverTranslationsController(
    private val remote: VoiceoverTranslationsRemote,
    private val scope: CoroutineScope,
    private val language: () -> String?,
) {
    private var shown: SpeechSource.Voiceover? = null
    /**
     * Read once at construction; ask() compares the current language against this value.
     */
    var lang: String? = language()
        private set
    private var off = false
    private var asking: Job? = null
    private var again = false

    private val _items = MutableStateFlow<Map<String, TalkTranslation>>(emptyMap())
    val items: StateFlow<Map<String, TalkTranslation>> = _items.asStateFlow()

    /** Shows a source: asks once unless a translation is already known. */
    fun show(source: SpeechSource.Voiceover) {
        if (source != shown && asking?.isActive == true) again = true
        shown = source
        ask(pending = false)
    }

    /** Forgets the shown source and cancels the request in flight. */
    fun stop() {
        shown = null
        asking?.cancel()
        asking = null
        again = false
    }

    /** Asks again, also re-asking a translation still marked pending. */
    fun onHint() { scope.launch { ask(pending = true) } }

    private fun ask(pending: Boolean) {
        val l = language()
        // Cleared before the shown check, so stale items go even when nothing is shown.
        if (l != lang) { lang = l; _items.value = emptyMap() }
        val source = shown ?: return
        val current = lang ?: return
        // Only set on Off and never reset, so this controller asks no more after that.
        if (off) return
        if (asking?.isActive == true) {
            // A plain show keeps an earlier hint's request.
            again = again || pending
            return
        }
        val cached = _items.value[source.key]
        // A known entry skips the request unless a hint asks and it is still PENDING.
        if (cached != null &&
            !(pending && cached.status == TalkTranslationStatus.PENDING)) return
        asking = scope.launch {
            // Kept so the finally block only touches asking if no newer job replaced it.
            val flight = coroutineContext[Job]
            try {
                when (val fetched = remote.query(source, current)) {
                    is TalkTranslationsFetch.Items -> {
                        // A result for an older language is dropped.
                        if (current == lang) {
                            _items.value = _items.value.toMutableMap().apply {
                                val translation = fetched.items[source.key]
                                // A null or missing translation removes the cached entry.
                                if (translation != null) put(source.key, translation)
                                else remove(source.key)
                            }
                        }
                    }
                    TalkTranslationsFetch.Off -> off = true
                    TalkTranslationsFetch.Transient -> Unit // next show or re-hint heals it
                }
            } finally {
                // After stop(), asking is null, so a cancelled job neither clears nor re-asks.
                if (asking === flight) {
                    asking = null
                    // The trailing re-ask uses pending = true, so a PENDING answer gets asked once
                    // more.
                    if (again) { again = false; ask(pending = true) }
                }
            }
        }
    }
}

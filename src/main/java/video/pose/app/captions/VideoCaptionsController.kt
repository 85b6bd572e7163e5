package video.pose.app.captions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks the captions of one video: the current caption query and the currently-running
 * caption action (generate or translate). Every remote result is tagged with a generation;
 * a result is applied only if the generation is still the same and the controller is active.
 * Remote calls are serialized by a mutex, and the generation is checked again inside it.
 */
class VideoCaptionsController(
    private val remote: VideoCaptionsRemote,
    private val scope: CoroutineScope,
    // Each emission asks for the captions again.
    private val hints: Flow<Unit> = emptyFlow(),
    // Each emission asks again, but only while a call's captions are still waiting.
    private val callHints: Flow<Unit> = emptyFlow(),
) {
    private val _state = MutableStateFlow(VideoCaptionsState())
    val state: StateFlow<VideoCaptionsState> = _state.asStateFlow()

    private val gate = Mutex()
    private var generation = 0L
    private var active = false
    private var video: CaptionVideo? = null
    private var lang: String? = null
    private var queryAgain = false
    private var hintJob: Job? = null
    private var callHintJob: Job? = null
    private var queryJob: Job? = null
    private var actionJob: Job? = null

    /** Open on one video and begin watching for hints. */
    fun start(video: CaptionVideo, lang: String?) {
        // A new video clears the old answer; a language change alone keeps it but still bumps the
        // generation.
        val videoChanged = this.video != video
        val freshSession = videoChanged || this.lang != lang
        active = true
        if (videoChanged) {
            _state.value = VideoCaptionsState()
        }
        if (freshSession) generation += 1
        this.video = video
        this.lang = lang
        // Collectors are launched only if not already running, so calling start again never
        // collects hints twice.
        if (hintJob?.isActive != true) {
            hintJob = scope.launch { hints.collect { query() } }
        }
        if (callHintJob?.isActive != true) {
            callHintJob = scope.launch {
                callHints.collect {
                    if (callWaiting()) query()
                }
            }
        }
        query()
    }

    /** Stop listening and invalidate every stage of the current caption session. */
    fun stop() {
        active = false
        // Bumping the generation drops any result that arrives before the cancellations below take
        // effect.
        generation += 1
        hintJob?.cancel()
        hintJob = null
        callHintJob?.cancel()
        callHintJob = null
        queryJob?.cancel()
        queryJob = null
        actionJob?.cancel()
        actionJob = null
        queryAgain = false
        // A cancelled job never reaches its own flag reset, so the flags are cleared here.
        _state.update { it.copy(querying = false, generating = false, translating = false) }
    }

    internal fun callWaiting(): Boolean {
        if (video !is CaptionVideo.Call) return false
        // With no answer yet, a call counts as still waiting.
        val captions = _state.value.answer?.captions ?: return true
        return captions.any {
            it.status == CaptionStatus.PENDING ||
                it.status == CaptionStatus.NONE ||
                (it.status == CaptionStatus.FAILED &&
                    it.reason == "transcript_failed")
        }
    }

    /** Queries the captions; a request while a query runs makes that query loop once more. */
    fun query() {
        if (!active || video == null) return
        // The flag is set before the running check so a request during a running query is picked
        // up by that loop's next pass instead of starting a second job.
        queryAgain = true
        if (queryJob?.isActive == true) return
        queryJob = scope.launch {
            while (active && queryAgain) {
                queryAgain = false
                val target = video ?: return@launch
                val language = lang
                // The token is taken per pass; a stop or translate while the call is in flight
                // makes the result stale.
                val token = generation

                _state.update { it.copy(querying = true) }
                val fetch = gate.withLock {
                    // Checked again inside the lock, since a stop or translate may bump the
                    // generation while this call waits for the mutex.
                    if (!active || token != generation) return@withLock null
                    remote.query(target, language)
                }
                // The remote call may outlive the session; only a result whose token still matches
                // is applied.
                if (generation == token && active && fetch != null) apply(fetch)
                _state.update { it.copy(querying = false) }
            }
        }
    }

    /** Asks the remote to generate captions for the current video and language. */
    fun generate() {
        val target = video ?: return
        val language = lang
        val token = generation
        actionJob = scope.launch {
            // Skips a superseded launch before it marks the state as generating.
            if (!active || token != generation) return@launch
            _state.update { it.copy(generating = true) }
            val fetch = gate.withLock {
                if (!active || token != generation) return@withLock null
                remote.generate(target, language)
            }
            if (generation == token && active && fetch != null) apply(fetch)
            _state.update { it.copy(generating = false) }
        }
    }

    /** Switches to a supported language and asks the remote to translate the captions. */
    fun translate(language: String) {
        val target = video ?: return
        if (language !in CAPTION_LANGUAGES) return
        lang = language
        // Every query or action started under the old language is now stale.
        generation += 1
        val token = generation
        actionJob = scope.launch {
            if (!active || token != generation) return@launch
            _state.update { it.copy(translating = true) }
            val fetch = gate.withLock {
                if (!active || token != generation) return@withLock null
                remote.translate(target, language)
            }
            if (generation == token && active && fetch != null) apply(fetch)
            _state.update { it.copy(translating = false) }
        }
    }

    private fun apply(fetch: CaptionFetch) = when (fetch) {
        is CaptionFetch.Answer -> _state.update { current -> current.copy(answer = fetch.answer) }
        // Other outcomes leave the state unchanged.
        CaptionFetch.Transient, CaptionFetch.Rejected, is CaptionFetch.Unconfigured -> Unit
    }
}

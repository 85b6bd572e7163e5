/*
 * Runs caption-doc queries and generation for one video and language at a time through
 * VideoDocsRemote, and publishes the results as VideoDocsState. start picks the target and stop
 * deactivates. stop and any change of target bump a generation counter that each call captures, so
 * results for a stale target are dropped. query and generate share one Mutex, so their remote
 * calls never overlap. Hint flows collected after start trigger further queries.
 */
package video.pose.app.captions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Marker object, compared by identity. */
internal val CALL_HINT: Any = Any()

class VideoDocsController(
    private val remote: VideoDocsRemote,
    private val scope: CoroutineScope,
    private val hints: Flow<Unit> = emptyFlow(),
    private val callHints: Flow<Unit> = emptyFlow(),
) {
    private val _state = MutableStateFlow(VideoDocsState())
    val state: StateFlow<VideoDocsState> = _state.asStateFlow()

    private val gate = Mutex()
    private var active = false
    private var video: CaptionVideo? = null
    private var lang: String? = null
    private var generation = 0L
    private var queryJob: Job? = null
    private var actionJob: Job? = null
    private var hintJob: Job? = null
    // Set by every query call. The query loop keeps running passes while it is set, so several
    // calls made during one pass collapse into one extra pass.
    private var queryAgain = false
    private var generateOnStart: Pair<CaptionVideo, String?>? = null

    fun start(video: CaptionVideo, lang: String?, importing: Boolean = false) {
        // Importing stops all work and shows only the awaiting-import state. video and lang keep
        // their previous values.
        if (importing) {
            stop()
            _state.value = VideoDocsState(awaitingImport = true)
            return
        }
        if (_state.value.awaitingImport) {
            _state.value = VideoDocsState()
        }
        val same = this.video == video && this.lang == lang
        active = true
        // A new target clears state and bumps generation. For example, 3 becomes 4, so a query
        // launched at 3 that returns later fails its check and is dropped.
        if (!same) _state.value = VideoDocsState()
        if (!same) generation++
        this.video = video
        this.lang = lang
        // Only one collector runs. stop cancels it and nulls it, so the next start launches a
        // fresh one.
        if (hintJob?.isActive != true) {
            hintJob = scope.launch {
                // Call hints only re-query a call whose transcript failed; any hint re-queries while pending.
                merge(hints, callHints.map { CALL_HINT }).collect {
                    when {
                        // Only emissions from callHints carry the identity-compared marker. The
                        // first branch also needs a Call target with a doc that failed for
                        // transcript_failed.
                        it === CALL_HINT && this@VideoDocsController.video is CaptionVideo.Call && _state.value.answer?.docs
                            ?.any { doc -> doc.status == CaptionStatus.FAILED && doc.reason == "transcript_failed" } == true -> query()
                        _state.value.pending() -> query()
                    }
                }
            }
        }
        // A generate request made before start runs once the same video and language are started.
        generateOnStart?.let {
            generateOnStart = null
            if (it == video to lang) generate() else query()
        } ?: query()
    }

    fun stop() {
        active = false
        // Bumping here makes any call already past its lock check discard its result.
        generation++
        hintJob?.cancel()
        queryJob?.cancel()
        actionJob?.cancel()
        hintJob = null
        queryJob = null
        actionJob = null
        queryAgain = false
        generateOnStart = null
        // Cancelled jobs skip their own flag resets, so stop clears these flags itself. The answer
        // and the target stay.
        _state.update { it.copy(querying = false, generating = false) }
    }

    fun query() {
        if (!active || video == null) return
        // Set before the running-job check, so a call that arrives mid-pass is not lost.
        queryAgain = true
        if (queryJob?.isActive == true) return
        queryJob = scope.launch {
            while (active && queryAgain) {
                queryAgain = false
                val currentTarget = video ?: break
                val currentLang = lang
                val currentGeneration = generation
                _state.update { it.copy(querying = true, failed = false, unconfigured = false) }
                val result = gate.withLock {
                    // Checked again under the lock, because waiting for it may span a stop or a
                    // target change. A null result means the call was skipped.
                    if (active && currentGeneration == generation) {
                        remote.query(currentTarget, currentLang)
                    } else null
                }
                if (currentGeneration == generation && active && result != null) apply(result)
                _state.update { it.copy(querying = false) }
            }
        }
    }

    fun generate() {
        val target = video
        if (_state.value.awaitingImport) return
        // Before start or after stop, only the first request is remembered for start, and
        // generating shows at once. Later requests are ignored until start consumes it.
        if (!active || target == null) {
            if (target != null && generateOnStart == null) {
                generateOnStart = target to lang
                _state.update { it.copy(generating = true, failed = false) }
            }
            return
        }
        // Unlike query, a second generate while one runs is ignored, not queued.
        if (actionJob?.isActive == true) return
        val currentLang = lang
        val currentGeneration = generation
        _state.update { it.copy(generating = true, failed = false) }
        actionJob = scope.launch {
            // The coroutine may begin after a stop or a target change, so the captured generation
            // is checked again.
            if (!active || currentGeneration != generation) return@launch
            _state.update { it.copy(generating = true, failed = false) }
            val result = gate.withLock {
                if (active && currentGeneration == generation) {
                    remote.generate(target, currentLang)
                } else null
            }
            if (currentGeneration == generation && active && result != null) apply(result)
            _state.update { it.copy(generating = false) }
        }
    }

    // Sets unreadable from the result, then the other flags per case. Rejected or Transient sets
    // failed but keeps the previous answer and the unconfigured flag.
    private fun apply(result: VideoDocsFetch) {
        _state.update {
            it.copy(
                unreadable = result == VideoDocsFetch.Unreadable,
            )
        }
        when (result) {
            // Clears failed and unconfigured but leaves the last answer in place.
            VideoDocsFetch.Unreadable ->
                _state.update { it.copy(failed = false, unconfigured = false) }
            is VideoDocsFetch.Answer ->
                _state.update { it.copy(answer = result.answer, failed = false, unconfigured = !result.answer.enabled) }
            is VideoDocsFetch.Unconfigured, VideoDocsFetch.Rejected, VideoDocsFetch.Transient ->
                when (result) {
                    is VideoDocsFetch.Unconfigured ->
                        _state.update { it.copy(failed = false, unconfigured = true) }
                    else -> _state.update { it.copy(failed = true) }
                }
        }
    }
}

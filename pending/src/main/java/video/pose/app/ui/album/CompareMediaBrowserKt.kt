package video.pose.app.ui.album

import kotlinx.coroutines.Job
import video.pose.app.album.demos.DemoEntry
import video.pose.app.ui.library.WatchNavRequest
import video.pose.app.ui.media.MediaSearchRunLookup
import video.pose.app.ui.media.MediaSearchState

// Read and write accessors for the state cells used by the compare media chooser, and the
// routine that resets its lookup state.

private inline val androidx.compose.runtime.State<MediaSearchState>.search: MediaSearchState get() = value
private inline var androidx.compose.runtime.MutableState<Boolean>.inPublic: Boolean get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<String>.folder: String get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<List<CompareChoice>>.resolvedRuns: List<CompareChoice> get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<String?>.notice: String? get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<Set<String>>.failed: Set<String> get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<String?>.resolving: String? get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<Map<String, DemoEntry.Published>>.fetchedDemos: Map<String, DemoEntry.Published> get() = value; private set(v) { value = v }
/**
 * Readable across the module, but assignable only within this file.
 */
internal inline var androidx.compose.runtime.MutableState<Job?>.resolutionJob: Job? get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<Set<String>>.continuation: Set<String> get() = value; private set(v) { value = v }

/**
 * Unlike the other accessors, this setter is open to the whole module, so code outside this file
 * can bump the generation.
 */
internal inline var androidx.compose.runtime.MutableState<Long>.lookupGeneration: Long get() = value; set(v) { value = v }

/** Bumps the lookup generation, cancels any running resolution and resets all lookup state. */
private fun clearLookup(
    walks: MutableMap<String, MediaSearchRunLookup>,
    lookupGeneration: androidx.compose.runtime.MutableState<Long>,
    resolutionJob: androidx.compose.runtime.MutableState<Job?>,
    continuation: androidx.compose.runtime.MutableState<Set<String>>,
    failed: androidx.compose.runtime.MutableState<Set<String>>,
    resolving: androidx.compose.runtime.MutableState<String?>,
    notice: androidx.compose.runtime.MutableState<String?>,
) {
    // Bumped before the job is cancelled. cancel() only requests cancellation, so the old
    // coroutine may keep running briefly, and the new generation no longer matches any value it
    // captured.
    lookupGeneration.lookupGeneration += 1
    resolutionJob.resolutionJob?.cancel()
    // Nulled after cancelling, so a later call finds no job and skips the cancel.
    resolutionJob.resolutionJob = null
    // The map belongs to the caller and is cleared in place, so every holder of it sees it empty.
    walks.clear()
    continuation.continuation = emptySet()
    failed.failed = emptySet()
    resolving.resolving = null
    notice.notice = null
}

private inline var androidx.compose.runtime.MutableState<WatchNavRequest?>.navAppliedFor: WatchNavRequest? get() = value; private set(v) { value = v }

private inline var androidx.compose.runtime.MutableState<Pair<Boolean, String>?>.navLastTarget: Pair<Boolean, String>? get() = value; private set(v) { value = v }

/*
 * Backs a compare media chooser with small state accessors, builders for folder actions,
 * navigation up a folder tree and handlers that change the search. queryChanged and the favorites
 * chip toggle both call clearLookup before they touch the model, so the generation counter,
 * running resolution job, walks and per-lookup sets are reset ahead of the new search.
 * folderAction and parentFolderAction share the inPublic and folder cells. Selecting a folder
 * action writes both cells, and going up follows parentId links until folder is null, then leaves
 * the public library. resolveItemAction hands its arguments to resolve, passing chosen as choices.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import video.pose.app.album.RunPostersRemote
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.WatchNavRequest
import video.pose.app.ui.media.LocalMediaReviews
import video.pose.app.ui.media.MediaFavoritesChip
import video.pose.app.ui.media.MediaSearchItem
import video.pose.app.ui.media.MediaSearchModel
import video.pose.app.ui.media.MediaSearchRunLookup
import video.pose.app.ui.media.MediaSearchState
import video.pose.app.ui.media.MediaStarBadge
import video.pose.app.ui.media.mediaReviewKey
import video.pose.app.ui.t

// Read and write accessors for the state cells used by the compare media chooser, and the
// routine that resets its lookup state.

private inline val androidx.compose.runtime.State<MediaSearchState>.search: MediaSearchState get() = value
/**
 * Each accessor only renames value so call sites read as named fields; setters are private, so
 * writes happen only in this file, except lookupGeneration, whose setter is as visible as the
 * property.
 */
private inline var androidx.compose.runtime.MutableState<Boolean>.inPublic: Boolean get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<String>.folder: String get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<List<CompareChoice>>.resolvedRuns: List<CompareChoice> get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<String?>.notice: String? get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<Set<String>>.failed: Set<String> get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<String?>.resolving: String? get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<Map<String, DemoEntry.Published>>.fetchedDemos: Map<String, DemoEntry.Published> get() = value; private set(v) { value = v }
internal inline var androidx.compose.runtime.MutableState<Job?>.resolutionJob: Job? get() = value; private set(v) { value = v }
private inline var androidx.compose.runtime.MutableState<Set<String>>.continuation: Set<String> get() = value; private set(v) { value = v }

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
    // The generation rises by one on every reset, for example from 4 to 5, so it never equals a
    // value read before this call.
    lookupGeneration.lookupGeneration += 1
    // The job is cancelled before its reference is dropped; nulling it first would lose the only
    // handle this code has to stop it.
    resolutionJob.resolutionJob?.cancel()
    resolutionJob.resolutionJob = null
    walks.clear()
    continuation.continuation = emptySet()
    failed.failed = emptySet()
    resolving.resolving = null
    notice.notice = null
}

private inline var androidx.compose.runtime.MutableState<WatchNavRequest?>.navAppliedFor: WatchNavRequest? get() = value; private set(v) { value = v }

private inline var androidx.compose.runtime.MutableState<Pair<Boolean, String>?>.navLastTarget: Pair<Boolean, String>? get() = value; private set(v) { value = v }

private fun folderAction(
    publicView: LibraryView?,
    channelView: LibraryView?,
    catalog: List<CompareChoice>,
    publicRows: List<CompareChoice>,
    folderCount: ((Boolean, String?) -> Int)?,
    inPublic: MutableState<Boolean>,
    folder: MutableState<String?>,
    id: String?,
    title: String,
    targetPublic: Boolean,
): CompareChoiceAction {
    // With targetPublic false and channelView null, target is null, refsInTarget stays null and
    // the cover search takes the non-demo branch.
    val target = if (targetPublic) publicView else channelView
    // Use the first catalog row under this folder (or the first non-demo row
    // when there is no folder) as the action's thumbnail.
    val refsInTarget = id?.let { target?.refsUnder(it) }
    // refsInTarget is also null when the folder id is given but the target view is null, so that
    // case falls back to the first non-demo row as well.
    val coverRow = catalog.firstOrNull {
        if (refsInTarget != null) {
            compareLibraryRef(it.source) in refsInTarget
        } else it.source !is CompareSource.Demo
    }
    val thumb = coverRow?.thumb
    // A cover is built only when a row was found and it has a thumbnail; otherwise the action
    // shows no image.
    val cover: (@Composable () -> Unit)? = if (coverRow != null && thumb != null) {
        {
            Box(Modifier.fillMaxSize()) {
                thumb()
                val review = LocalMediaReviews.current[mediaReviewKey(coverRow.source)]
                // The star is drawn only when a review exists for the row's source and marks it as
                // a favorite.
                if (review != null && review.favorite) {
                    MediaStarBadge()
                }
            }
        }
    } else null
    val publicRefs = publicRows.mapNotNull { compareLibraryRef(it.source) }
    // A supplied folderCount wins. Otherwise the public top level counts distinct public refs:
    // refs [a, a, b] give 2. A public folder counts refs under it that are also public: {a, c}
    // against {a, b} gives 1, and a null view gives 0 through orEmpty. Channel folders ask the
    // view's compareFolderCount.
    val count = if (folderCount != null) folderCount(targetPublic, id)
        else if (targetPublic && id == null) publicRefs.distinct().size
        else if (targetPublic) id
            ?.let { target?.refsUnder(it) }
            .orEmpty()
            .intersect(publicRefs.toSet())
            .size
        else target.compareFolderCount(id)
    // Selecting the action moves the chooser into the target library and folder; a null id opens
    // that library's top level.
    return CompareChoiceAction(
        title = title,
        thumb = cover,
        detail = t("{a} videos", "{a} 个视频", "a" to count),
        onSelect = {
            inPublic.value = targetPublic
            folder.value = id
        },
    )
}

private fun resolveItemAction(
    item: MediaSearchItem,
    chosen: List<CompareChoice>,
    scope: CoroutineScope,
    resolving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    search: State<MediaSearchState>,
    lookupGeneration: MutableState<Int>,
    ports: CompareMediaPorts,
    model: MediaSearchModel,
    singleSelect: Boolean,
    onPick: (CompareSource) -> Unit,
    onToggle: (CompareSource) -> Unit,
    walks: MutableMap<Any, PagedLibraryWalk>,
    refreshRuns: () -> Unit,
    fetchedDemos: MutableState<CompareSource?>,
    notice: MutableState<String?>,
    continuation: MutableState<CompareMediaContinuation?>,
    posters: RunPostersRemote,
    resolvedRuns: MutableState<List<TrainingRun>>,
    resolutionJob: MutableState<Job?>,
) {
    // Only forwards: chosen becomes choices and every other argument keeps its name.
    resolve(
        choices = chosen,
        scope = scope,
        resolving = resolving,
        failed = failed,
        search = search,
        lookupGeneration = lookupGeneration,
        ports = ports,
        model = model,
        singleSelect = singleSelect,
        onPick = onPick,
        onToggle = onToggle,
        walks = walks,
        refreshRuns = refreshRuns,
        fetchedDemos = fetchedDemos,
        notice = notice,
        continuation = continuation,
        posters = posters,
        resolvedRuns = resolvedRuns,
        resolutionJob = resolutionJob,
        item = item,
    )
}

// Goes up one folder level, or leaves the public library when already at its top.
private fun parentFolderAction(
    view: LibraryView?,
    folder: MutableState<String?>,
    inPublic: MutableState<Boolean>,
) {
    // parent is null when the view is missing, the folder id is not in its map or the folder sits
    // at the top level.
    val parent = if (folder.value != null) view?.folders?.get(folder.value)?.parentId else null
    // Inside folder x whose parentId is null, one call sets folder to null and stays in the same
    // library; the next call, with folder already null, sets inPublic to false.
    if (folder.value != null) {
        folder.value = parent
    } else {
        inPublic.value = false
    }
}

private fun queryChanged(
    model: MediaSearchModel,
    walks: MutableMap<String, MediaSearchRunLookup>,
    lookupGeneration: MutableState<Long>,
    resolutionJob: MutableState<Job?>,
    continuation: MutableState<Set<String>>,
    failed: MutableState<Set<String>>,
    resolving: MutableState<String?>,
    notice: MutableState<String?>,
    it: String,
) {
    // Lookup state is reset before the query is set, so walks, failures and the running job from
    // the old query do not carry over into results for the new one.
    clearLookup(
        walks,
        lookupGeneration,
        resolutionJob,
        continuation,
        failed,
        resolving,
        notice,
    )
    model.setQuery(it)
}

@Composable
private fun favoritesChipContent(
    lookupGeneration: MutableState<Long>,
    resolutionJob: MutableState<Job?>,
    walks: MutableMap<String, MediaSearchRunLookup>,
    continuation: MutableState<Set<String>>,
    failed: MutableState<Set<String>>,
    resolving: MutableState<String?>,
    notice: MutableState<String?>,
    model: MediaSearchModel,
    search: State<MediaSearchState>,
) {
    // Reading value here makes the chip recompose whenever the search state changes.
    val state = search.value
    // Keyed on the state holders and model, the same lambda instance is reused across
    // recompositions until one of them is replaced.
    val toggleFavorites = remember(lookupGeneration, resolutionJob, walks, continuation, failed, resolving, notice, model) {
        {
            clearLookup(
                walks,
                lookupGeneration,
                resolutionJob,
                continuation,
                failed,
                resolving,
                notice,
            )
            // The reset runs before the flip, as in queryChanged, so lookups begun under the old
            // filter are cleared first.
            model.update { it.copy(favorites = !it.favorites) }
            // The trailing Unit gives the lambda the type () -> Unit whatever update returns.
            Unit
        }
    }
    // The chip's selected look comes from the state read above, so it follows the model after each
    // toggle.
    MediaFavoritesChip(favorites = state.filters.favorites, onToggle = toggleFavorites)
}

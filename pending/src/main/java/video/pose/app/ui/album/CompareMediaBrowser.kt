package video.pose.app.ui.album

import video.pose.app.album.Clip
import video.pose.app.album.library.LibraryRef
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.ReviewFolders
import video.pose.app.ui.media.MediaSearchItem

/**
 * Archived sources have no library ref, so they never match a search, a folder or a count.
 */
internal fun compareLibraryRef(source: CompareSource): String? = when (source) {
    is CompareSource.Run -> LibraryRef.Run(source.ref.riderId, source.ref.sessionId, source.ref.runId).text
    is CompareSource.Archived -> null
    is CompareSource.Demo -> LibraryRef.Demo(source.entry.id).text
    is CompareSource.DemoRef -> LibraryRef.Demo(source.ref.demoId).text
}

/**
 * Results follow the order of the search items, not of choices. A choice matched by several items
 * is kept once, with the favorite flag from the first match.
 */
internal fun compareSearchChoices(items: List<MediaSearchItem>, choices: List<CompareChoice>): List<CompareChoice> =
    items.flatMap { item ->
        choices.filter { compareLibraryRef(it.source) == item.key }.map { it.copy(favorite = item.favorite) }
    }.distinctBy { CompareSelection.key(it.source) }

internal fun compareFolderChoices(view: LibraryView, folder: String?, choices: List<CompareChoice>): List<CompareChoice> =
    choices.filter { choice ->
        val ref = compareLibraryRef(choice.source) ?: return@filter false
        // Without a folder, only refs that are not filed anywhere match.
        if (folder == null) ref !in view.filed else ref in view.refsIn(folder)
    }

internal fun compareFolderCount(
    view: LibraryView?,
    folder: String?,
    choices: List<CompareChoice> = emptyList(),
): Int {
    if (view == null) return 0
    val refs = if (folder == null) view.filed else view.refsUnder(folder)
    // Each ref is counted once even when several choices share it.
    return choices.asSequence().mapNotNull { compareLibraryRef(it.source) }.filter { ref ->
        if (folder == null) ref !in refs else ref in refs
    }.distinct().count()
}

internal fun visibleFolderCount(view: LibraryView?, folder: String?, visibleRefs: Set<String>): Int {
    if (view == null) return 0
    // Without a folder, unfiled refs are every member ref not in the filed set.
    val refs = if (folder == null) view.members.values.flatten().toSet() - view.filed else view.refsUnder(folder)
    return refs.count { it in visibleRefs }
}

/** Counts the live public refs, or the visible review refs, under a folder. */
internal fun mediaFolderCount(
    isPublic: Boolean,
    folder: String?,
    reviewView: LibraryView?,
    publicView: LibraryView,
    visibleReviewRefs: Set<String>,
    livePublicRefs: Set<String>,
): Int = if (isPublic) {
    // Without a folder, public mode counts every live ref, while review mode counts 0.
    if (folder == null) livePublicRefs.size else publicView.refsUnder(folder).count { it in livePublicRefs }
} else if (folder != null && reviewView != null) {
    reviewView.refsUnder(folder).count { it in visibleReviewRefs }
} else 0

/** Counts the clip tiles under a review folder. */
internal fun compareFolderTileCount(
    view: LibraryView?,
    folder: String?,
    clips: List<Clip>,
    comparisonIds: Collection<String>,
    callRefs: Collection<String>,
    rider: (Clip) -> String?,
): Int = if (view != null && folder != null) {
    ReviewFolders(view, {}, rider = rider).countUnder(folder, clips, comparisonIds, callRefs)
} else 0

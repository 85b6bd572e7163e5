package video.pose.app.ui.library

import video.pose.app.album.Clip
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.album.library.LibraryOp
import video.pose.app.album.library.LibraryRef
import video.pose.app.album.library.LibraryView

/**
 * The bridge between reviewing and filing: the library half lives in [view], and [onOps] receives the
 * operations to apply. [rider] names who owns a clip, or null when no owner is known.
 */
class ReviewFolders(
    val view: LibraryView,
    val onOps: (List<LibraryOp>) -> Unit,
    val writable: Boolean = true,
    /** The clip's owner, or null to render it unfileable. */
    private val rider: (Clip) -> String?,
) {
    /** The same review wiring, browse-only: operations are dropped and nothing is writable. */
    fun readOnly(): ReviewFolders = ReviewFolders(view, onOps = {}, writable = false, rider = rider)

    val scope: String get() = view.scope

    /** The portable handle for a clip, or null when its owner is unknown or any part of the ref is empty
     *  or contains a '/'. */
    fun ref(clip: Clip): String? {
        val ownerId = rider(clip)?.takeIf { it.isNotEmpty() } ?: return null
        val parts = listOf(ownerId, clip.key.sessionId, clip.key.runId)
        // A clip failing this gets no ref, so copy, clipsIn and countUnder all leave it out.
        if (parts.any { it.isEmpty() || '/' in it }) return null
        return LibraryRef.Run(ownerId, clip.key.sessionId, clip.key.runId).text
    }

    /**
     * A clipboard row for [clip], or null when it has no ref or owner. [cameraId] pins the angle to
     * paste; null falls back to the clip's first angle, and to null when it has none.
     */
    fun clipboardRun(clip: Clip, cameraId: String? = null): ClipboardRun? {
        val runRef = ref(clip) ?: return null
        val ownerId = rider(clip) ?: return null
        val camera = cameraId ?: clip.angles.firstOrNull()?.cameraId ?: return null
        val src = DemoRunSource(ownerId, clip.key.sessionId, clip.key.runId, camera)
        return ClipboardRun(runRef, clip.title, src)
    }

    /** A comparison carries no rider. */
    fun comparisonRef(id: String): String = LibraryRef.Comparison(id).text

    fun copy(
        clips: List<Clip>, folders: List<String>, from: String?,
        comparisons: List<String> = emptyList(),
        callRefs: List<String> = emptyList(),
    ) {
        // Only clips with a ref are copied; their rows use the first angle.
        val rows = clips.filter { ref(it) != null }
        // A clip with a ref but no angles gets a ref entry but no run row, so the two lists can
        // differ in length.
        LibraryClipboard.copy(LibraryClipboard.Content(
            scope,
            from,
            // Runs first, then comparisons, then call refs.
            rows.mapNotNull(::ref) + comparisons.map(::comparisonRef) + callRefs,
            folders,
            rows.mapNotNull { clipboardRun(it) },
        ))
    }

    /** Where a clip is, as paths; empty when it has no ref. */
    fun pathsOf(clip: Clip): List<String> = ref(clip)?.let { view.pathsOf(it) }.orEmpty()

    /** The clips filed in [folderId], in the order of [all]. */
    fun clipsIn(folderId: String, all: List<Clip>): List<Clip> {
        val refs = view.refsIn(folderId)
        return all.filter { ref(it) in refs }
    }

    /**
     * A folder's total (own plus every nested child), de-duped by ref, over the non-hidden clips of
     * [all], the [comparisons] and the [callRefs] under it.
     *
     * When the view carries a server count for the folder, the local count rises to it only while the
     * local total could be short of it: a comparison ref is under the folder, or a ref that neither a
     * loaded clip nor [callRefs] holds.
     */
    fun countUnder(
        folderId: String, all: List<Clip>,
        comparisons: Collection<String> = emptyList(),
        /** The loaded call-analysis refs. */
        callRefs: Collection<String> = emptyList(),
    ): Int {
        val under = view.refsUnder(folderId)
        // Hidden clips are dropped, and the set counts clips sharing one ref once.
        val runs = all.filterNot { it.hidden }.mapNotNull(::ref).filter { it in under }.toSet()
        val own = runs +
            comparisons.map(::comparisonRef).filter { it in under } +
            callRefs.filter { it in under }
        val server = view.serverCounts?.get(folderId) ?: return own.size
        // The local sum is exact only if every ref under the folder is a loaded clip's or call's ref.
        val allRefs = all.mapNotNullTo(HashSet()) { ref(it) } + callRefs
        // A comparison ref, or any ref that no clip (hidden ones included) or call ref covers, may
        // be counted by the server but not locally.
        val short = under.any { it.startsWith("cmp:") || it !in allRefs }
        // The server count is a floor, never a cap: own 3 with server 5 gives 5, own 3 with server
        // 2 gives 3.
        return if (short) maxOf(own.size, server) else own.size
    }
}

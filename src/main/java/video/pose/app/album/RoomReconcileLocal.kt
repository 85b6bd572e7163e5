package video.pose.app.album

import video.pose.app.album.library.LibrarySync
import video.pose.app.interval.PoseV2Database

/**
 * [ReconcileLocal] backed by the Room cursors (library, run marks, clip metadata), the syncs that pull
 * them, and the album walk row. [Reconciler] decides; this class holds no state.
 */
internal class RoomReconcileLocal(
    private val db: PoseV2Database,
    /** The account that keys the run-mark and clip-metadata cursors and the walk row. */
    private val owner: String,
    private val library: () -> LibrarySync?,
    private val marks: RunMarksSync,
    private val metadata: ClipMetadataSync,
    private val clips: OfflineAlbumClips,
) : ReconcileLocal {

    /**
     * Null when the scope has no library cursor row yet; otherwise its upTo position.
     */
    override suspend fun libraryCursor(scope: String): Long? = db.libraryDao().cursor(scope)?.upTo

    /** The `(folderCount, memberCount)` this scope holds, straight from Room. */
    override suspend fun libraryCounts(scope: String): Pair<Int, Int> {
        val d = db.libraryDao()
        // Two separate queries; the order is folders first, then members.
        return d.folderCount(scope) to d.memberCount(scope)
    }

    /** Zero the library cursor through the library sync, if one is available. */
    override suspend fun resetLibrary(scope: String) = library()?.resetCursor(scope) ?: Unit

    /** Poke the library sync, if one is available. */
    override fun pokeLibrary() { library()?.poke() }

    /**
     * Keyed by owner rather than scope; null until a run-mark cursor row exists.
     */
    override suspend fun marksCursor(): Long? = db.runMarkDao().cursor(owner)?.seq

    /** Count of live pulled run marks for the owner. */
    override suspend fun marksLive(): Int = db.runMarkDao().livePulledCount(owner)

    /**
     * The reset goes through the sync rather than the DAO, while reads come straight from Room.
     */
    override suspend fun resetMarks() = marks.resetCursor()

    override fun pokeMarks() { marks.poke() }

    /**
     * Owner-keyed like the marks cursor; null when there is no row.
     */
    override suspend fun metadataCursor(): Long? = db.clipMetadataDao().cursor(owner)?.seq

    override suspend fun resetMetadata() = metadata.resetCursor()

    override fun pokeMetadata() { metadata.poke() }

    /** Whether the offline album currently shows no runs. */
    override fun runsEmpty(): Boolean = clips.shownEmpty()

    /** Allocated minus applied on the owner's walk row; 0 when there is no row. */
    override suspend fun walkLag(): Long = db.albumDao().walk(owner)?.let { it.allocated - it.applied } ?: 0L

    /** Rebuild the offline album runs from Room. */
    override fun refreshRuns() = clips.refresh()
}

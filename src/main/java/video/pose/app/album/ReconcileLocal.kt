package video.pose.app.album

/**
 * The local-cache surface reconciled per bucket: library, metadata, marks
 * and runs. Each bucket exposes its cursor, a reset and a poke.
 */
interface ReconcileLocal {
    /** The local cache's last-applied library cursor. */
    suspend fun libraryCursor(scope: String): Long?

    /** Snapshot counts for the library bucket. */
    suspend fun libraryCounts(scope: String): Pair<Int, Int>

    /** Reset the library bucket's cursor progression. */
    suspend fun resetLibrary(scope: String)

    /** Counter side of the library watch stream. */
    fun pokeLibrary()
    /**
     * Last-applied metadata cursor in the local cache; unlike the library cursor it takes no
     * scope.
     */
    suspend fun metadataCursor(): Long?

    /** Reset the metadata bucket's cursor progression. */
    suspend fun resetMetadata()

    /** Counter side of the metadata watch stream. */
    fun pokeMetadata()

    /** Current walk lag. */
    suspend fun walkLag(): Long

    /**
     * Last-applied marks cursor in the local cache, also unscoped.
     */
    suspend fun marksCursor(): Long?

    /** Reset the marks bucket's cursor progression. */
    suspend fun resetMarks()

    /** Counter side of the marks watch stream. */
    fun pokeMarks()

    /** Whether any pose runs are cached locally. */
    fun runsEmpty(): Boolean

    /** Counter side of the runs watch stream. */
    fun refreshRuns()

    /** Count of marks that went live. */
    suspend fun marksLive(): Int
}

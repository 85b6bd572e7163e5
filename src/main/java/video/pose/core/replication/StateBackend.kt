package video.pose.core.replication

interface StateBackend {
    /**
     * Implementations need only this overload; the conditional one delegates here unless
     * overridden.
     */
    suspend fun snapshot(cursor: String?, limit: Int): StateSnapshotPage
    /** Conditional snapshot. The default ignores [ifNoneMatch] and returns a full snapshot. */
    suspend fun snapshot(cursor: String?, limit: Int, ifNoneMatch: String?): StateSnapshotPage =
        snapshot(cursor, limit)

    suspend fun get(key: StateObjectKey): StateObject?

    /** Stores [update] and returns the resulting object. */
    suspend fun put(update: StateObject): StateObject
}

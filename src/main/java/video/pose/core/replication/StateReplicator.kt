package video.pose.core.replication

fun decideMerge(current: StateObject?, incoming: StateObject): MergeResult {
    // With no local copy, any incoming version is applied.
    if (current == null) return MergeResult.APPLIED
    check(current.key == incoming.key) { "merge compared different objects" }
    return when {
        incoming.version > current.version -> MergeResult.APPLIED
        incoming.version < current.version -> MergeResult.STALE
        // An equal version with different content is a CONFLICT and never silently replaces the
        // current one.
        incoming.content == current.content -> MergeResult.DUPLICATE
        else -> MergeResult.CONFLICT
    }
}

package video.pose.app.control

/**
 * Runs [extraPull] first, then walks the replicator's snapshot.
 *
 * @param extraPull suspending lambda invoked before the snapshot walk
 * @return Int result of the replicator's snapshot walk
 */


internal suspend fun ControlStateGraph.walkReplicas(extraPull: suspend () -> Unit): Int {
    // If extraPull throws, the snapshot is never walked and the exception propagates.
    extraPull()
    return replicator.walkSnapshot()
}

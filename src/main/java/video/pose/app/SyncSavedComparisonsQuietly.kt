/*
 * Runs the saved-comparisons sync, discarding any exception it throws.
 */
package video.pose.app

private suspend fun AppGraph.syncSavedComparisonsQuietly() {
    runCatching { syncSavedComparisons() }
}

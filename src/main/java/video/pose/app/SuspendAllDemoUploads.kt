/*
 * Suspends owed uploads across all demo engines, skipping past any failure.
 */
package video.pose.app

private suspend fun AppGraph.suspendAllDemoUploads() {
    demoUploadsEngines.values.forEach { runCatching { it.suspendAllOwed() } }
}

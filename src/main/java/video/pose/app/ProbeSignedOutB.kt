/*
 * Runs the same signed-out probe, ignoring its outcome and any failure.
 */
package video.pose.app

internal suspend fun probeSignedOutB(graph: AppGraph) { runCatching { graph.account.probeSignedOut() } }

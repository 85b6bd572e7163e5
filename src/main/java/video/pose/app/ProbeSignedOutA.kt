/*
 * Runs the account's signed-out probe, discarding its result and any thrown exception.
 */
package video.pose.app

internal suspend fun probeSignedOutA(graph: AppGraph) { runCatching { graph.account.probeSignedOut() } }

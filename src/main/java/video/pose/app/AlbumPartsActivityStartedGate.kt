/*
 * Forwards to the app graph's activityStarted check and returns its Boolean result.
 */
package video.pose.app

internal fun AlbumPartsActivityStartedGate(graph: AppGraph): Boolean =
    graph.activityStarted()

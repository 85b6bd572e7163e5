/*
 * Passes the app graph's activityStarted Boolean straight through to the caller.
 */
package video.pose.app

internal fun AlbumPartsActivityStartedWatch(graph: AppGraph): Boolean =
    graph.activityStarted()

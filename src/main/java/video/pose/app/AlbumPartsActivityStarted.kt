/*
 * Returns the Boolean from the app graph's activityStarted check, unchanged.
 */
package video.pose.app

internal fun AlbumPartsActivityStarted(graph: AppGraph): Boolean =
    graph.activityStarted()

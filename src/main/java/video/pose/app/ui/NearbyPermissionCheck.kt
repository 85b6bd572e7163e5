package video.pose.app.ui

import video.pose.app.AppGraph

/** Tells the graph that the nearby permissions may have changed. */
internal suspend fun nearbyPermissionCheck(graph: AppGraph) {
    // Every call notifies the graph; no permission is inspected here.
    graph.nearbyPermissionChanged()
}

package video.pose.app.ui

import video.pose.app.AppGraph
import video.pose.app.album.RunLookup

/** Looks up a run through the graph's run list; null when there is none. */
suspend fun lookupRun(
    graph: AppGraph,
    channel: String,
    sessionId: String,
    runId: String,
): RunLookup? = graph.albumRunList?.one(channel, sessionId, runId)

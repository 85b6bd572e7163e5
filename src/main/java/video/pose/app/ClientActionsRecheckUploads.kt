package video.pose.app

/** Bound reference; the graph is only called when the returned function runs. */
fun clientActionsRecheckUploads(graph: AppGraph): () -> Unit = graph::recheckUploads

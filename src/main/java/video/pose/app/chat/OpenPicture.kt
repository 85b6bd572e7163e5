package video.pose.app.chat

/** Touches the picture's blob in the store; failures are ignored. */
suspend fun openPicture(graph: ChatGraph, blobId: String) {
    // The result is discarded, so callers cannot tell whether the touch succeeded.
    runCatching { graph.store.touchBlob(blobId) }
}

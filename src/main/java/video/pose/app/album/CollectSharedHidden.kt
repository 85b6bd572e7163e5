package video.pose.app.album

/**
 * Recomputes shown/hidden clips on every principal change and notifies the album.
 */
suspend fun collectSharedHidden(operations: SharedVideoOperations, clips: OfflineAlbumClips) {
    // Suspends while the flow runs; each emission replaces sharedHidden entirely.
    operations.shownHiddenFlow(clips.principalChanges).collect(SharedHiddenCollector(clips))
}

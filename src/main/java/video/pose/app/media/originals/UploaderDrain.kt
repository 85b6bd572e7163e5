package video.pose.app.media.originals

// runs the mount's enqueueDrain hook for the uploader
private suspend fun OriginalsMount.uploaderDrain() { enqueueDrain() }

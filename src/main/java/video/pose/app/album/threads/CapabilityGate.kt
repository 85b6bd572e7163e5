package video.pose.app.album.threads

/** Re-evaluates [RoomVideoComments.capabilityNow] on each combined emission; the emitted
 *  values themselves are ignored. */
private fun RoomVideoComments.capabilityGate(): suspend (ThreadCapability, Any?) -> Boolean =
    { _, _ -> capabilityNow() }

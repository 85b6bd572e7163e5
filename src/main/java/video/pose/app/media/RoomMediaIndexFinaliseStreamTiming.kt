/*
 * Records the elapsed clock at which a still-writing stream's timing was finalised, once per
 * stream.
 */
package video.pose.app.media

internal suspend fun RoomMediaIndex.finaliseStreamTimingChecked(finalisedElapsedMs: Long, streamId: String) {
    require(finalisedElapsedMs >= 0L) { "invalid finalisation clock" }
    val s = checkNotNull(dao.stream(streamId)) { "finalisation requires a stream: $streamId" }
    // This runs before the status check, so repeating the call after the stream has ended returns
    // quietly.
    if (dao.streamTimingFinal(streamId) != null) return
    check(s.status == "WRITING") {
        "cannot finalise the evidence of a terminal stream: $streamId"
    }
    dao.insertStreamTimingFinal(MediaStreamTimingFinalRow(streamId, finalisedElapsedMs))
}

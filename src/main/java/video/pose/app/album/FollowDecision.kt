/*
 * Works out how a local player should follow a shared watch anchor at a given server time. It
 * computes the anchor's target position and turns `playing` off once the anchor has paused at the
 * end. Both the anchor and the optional local playhead are then copied into `PlayheadFollow` types
 * and passed with the `WATCH` tolerances and `lastCorrectionAtMs`. The returned action is mapped
 * one-to-one onto `FollowAction`, so any new `PlayheadFollow.Action` case needs a branch here.
 */
package video.pose.app.album

object FollowDecision {
    const val IGNORE_MS = 180L
    const val SEEK_MS = 400L
    const val SPACING_MS = 3000L

    fun decide(
        anchor: WatchAnchor,
        local: LocalPlayhead?,
        nowServerMs: Long,
        lastCorrectionAtMs: Long?,
    ): FollowAction {
        // The local duration only applies when the local player shows the anchor's stream.
        val duration = local?.takeIf { it.streamId == anchor.streamId }?.durationUs
        val target = anchor.positionUsAt(nowServerMs, duration)
        // Once the anchor reports it has paused at the end at `nowServerMs`, `playing` becomes
        // false. A `Whole` result then carries a stopped anchor, not one that keeps running past
        // the end.
        val normalized = anchor.copy(playing = anchor.playing && !anchor.pausedAtEnd(nowServerMs, duration))
        // Only `Whole` keeps the normalized anchor. `Seek` passes on just its position, and `Wait`
        // and `None` carry no data.
        return when (val action = PlayheadFollow.decideAt(
            targetUs = target,
            anchor = PlayheadFollow.Anchor(
                cameraId = normalized.cameraId,
                streamId = normalized.streamId,
                sourcePtsUs = normalized.sourcePtsUs,
                playing = normalized.playing,
                speed = normalized.speed,
                atMs = normalized.atMs,
            ),
            local = local?.let {
                PlayheadFollow.Local(
                    cameraId = it.cameraId,
                    streamId = it.streamId,
                    sourcePtsUs = it.sourcePtsUs,
                    playing = it.playing,
                    speed = it.speed,
                )
            },
            nowMs = nowServerMs,
            lastCorrectionAtMs = lastCorrectionAtMs,
            tolerances = PlayheadFollow.WATCH,
        )) {
            is PlayheadFollow.Action.Whole -> FollowAction.Whole(
                normalized,
                action.ptsUs,
            )
            is PlayheadFollow.Action.Seek -> FollowAction.Seek(action.ptsUs)
            PlayheadFollow.Action.Wait -> FollowAction.Wait
            PlayheadFollow.Action.None -> FollowAction.None
        }
    }
}

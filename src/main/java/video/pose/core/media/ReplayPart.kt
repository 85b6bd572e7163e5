/*
 * Pairs an asset with its first sample time; its accessors throw on null asset fields.
 */
package video.pose.core.media

data class ReplayPart(val asset: ReplayAsset, val firstSampleUs: Long, ) {
    val trackId: Int get() = asset.trackId
    val seq: Long get() = asset.seq!!
    val decodeStartTicks: Long get() = asset.decodeStartTicks!!
    val durationTicks: Long get() = asset.durationTicks!!

    /**
     * Seq 4 at 1000 ticks lasting 500 is followed by seq 5 at 1500.
     */
    infix fun follows(next: ReplayPart): Boolean =
        next.trackId == trackId && next.seq == seq + 1 && next.decodeStartTicks == decodeStartTicks + durationTicks
}

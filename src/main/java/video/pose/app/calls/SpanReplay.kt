/*
 * Replay clip record with location, hash, duration and span offsets, which can nest a portrait
 * variant of the same type.
 */
package video.pose.app.calls

data class SpanReplay(
    val url: String,
    val expiresAt: Long,
    val mime: String,
    val bytes: Long,
    val sha256: String,
    val durationMs: Long,
    val spanOffsets: List<SpanOffset>,
    val kind: String,
    val pending: Boolean,
    val portrait: SpanReplay? = null,
    val firstPictureMs: Long = 0,
    val progress: ReplayProgress? = null,
) {
    /**
     * Shows the portrait only as present or absent, not its contents.
     */
    override fun toString(): String = "SpanReplay(kind=$kind, pending=$pending, bytes=$bytes, portrait=${portrait != null})"
}

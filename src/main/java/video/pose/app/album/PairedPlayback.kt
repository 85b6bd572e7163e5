/*
 * Checks a copy projection's file inventory against its segments and lanes, then derives where the
 * camera recording sits relative to the screen. `validInventory` enforces counts, unique names and
 * ordinals, exact ordinal coverage and lane rules. `pairedPlayback` takes the first primary and
 * first follower entries and turns their microsecond starts from `pairedPlaybackStart` into a
 * millisecond offset.
 */
package video.pose.app.album

import java.io.File

/**
 * `offsetMs` is camera start minus screen start; `durationMs` is the camera file's duration, or 0
 * without a camera.
 */
data class PairedPlayback(
    val camera: File?, // null = no camera source
    val offsetMs: Long,
    val durationMs: Long,
    val mainSource: String,
)

fun CopyProjection.validInventory(files: List<CopyFile>): Boolean {
    if (files.size !in 1..32) return false
    if (files.map(CopyFile::name).distinct().size != files.size) return false
    if (files.map { it.follower to it.ordinal }.distinct().size != files.size) return false
    if (allSegments.size !in 1..32) return false
    if (segments.map(CopySegment::ordinal).distinct().size != segments.size) return false
    /**
     * A follower projection must have unique segment ordinals and no follower of its own.
     */
    if (follower?.let {
            it.segments.map(CopySegment::ordinal).distinct().size != it.segments.size ||
                it.follower != null
        } == true) return false
    /**
     * Primary file ordinals must equal the primary segment ordinals exactly, and follower ordinals
     * the follower's.
     */
    if (files.filterNot(CopyFile::follower).map(CopyFile::ordinal).toSet() != segments.map(CopySegment::ordinal).toSet()) return false
    if (files.filter(CopyFile::follower).map(CopyFile::ordinal).toSet() != (follower?.segments.orEmpty()).map(CopySegment::ordinal).toSet()) return false
    if (!combined) {
        if (source != null || follower != null || audioOwner != null) return false
        if (files.any { it.lane != null }) return false
    }
    if (combined) {
        // Combined projections need exactly two lanes, one screen and one camera, with distinct
        // stream IDs.
        val declared = lanes ?: return false
        if (declared.size != 2 ||
            declared.map { it.source }.toSet() != setOf("screen", "camera") ||
            declared.map { it.streamId }.distinct().size != 2
        ) return false
        if (source !in setOf("screen", "camera")) return false
        // Primary segments must sit on the `source` lane; follower segments on the camera lane,
        // without audio.
        if (segments.any { it.streamId != declared.single { lane -> lane.source == source }.streamId }) return false
        if (follower?.segments.orEmpty().any {
                it.streamId != declared.single { lane -> lane.source == "camera" }.streamId ||
                    it.audio != null
            }
        ) return false
        if (source == "camera" && (follower != null || segments.any { it.audio != null })) return false
        // An audio owner, when set, must be the screen lane's stream.
        if (audioOwner != null && audioOwner != declared.single { it.source == "screen" }.streamId) return false
    }
    return files.all { file ->
        // Follower files are numbered from 100 upwards.
        val wireOrdinal = file.ordinal + if (file.follower) 100 else 0
        val segment = if (file.follower) follower?.segment(file.ordinal) else segment(file.ordinal)
        file.lane in setOf(null, "camera") &&
            file.bytes > 0 &&
            file.durationMs > 0 &&
            file.name == "segment-$wireOrdinal.mp4" &&
            segment?.video != null
    }
}

internal fun CopyProjection.pairedPlayback(
    inventory: List<CopyFile>,
    files: List<File>
): PairedPlayback? {
    if (!combined || source != "screen") return null
    // `files` is indexed in parallel with `inventory`; with no follower, the index is -1, giving a
    // null camera and zero offset and duration.
    val screen = inventory.indexOfFirst { !it.follower }.takeIf { it >= 0 } ?: return null
    val camera = inventory.indexOfFirst { it.follower }
    // Integer division truncates toward zero: camera start 2_500_700 µs minus screen start
    // 1_000_000 µs gives 1500 ms.
    return PairedPlayback(
        files.getOrNull(camera),
        if (camera < 0) 0L else (
            pairedPlaybackStart(inventory, camera, "camera") -
                pairedPlaybackStart(inventory, screen, "screen")
            ) / 1_000,
        inventory.getOrNull(camera)?.durationMs ?: 0L,
        source
    )
}

/**
 * The start in microseconds is the lane's fromUs plus the segment's originEarliestUs plus the
 * mapping's startUs, minus the segment's fromUs; each `!!` throws NullPointerException when its
 * value is missing.
 */
private fun CopyProjection.pairedPlaybackStart(
    inventory: List<CopyFile>,
    index: Int,
    lane: String
): Long {
    val file = inventory[index]
    val projection = if (file.follower) follower!! else this
    val local = projection.segment(file.ordinal)!!
    val mapping = file.playbackSource(this)!!
    val activeLane = lanes!!.single { it.source == lane }
    return activeLane.fromUs!! + (
        local.originEarliestUs!! + mapping.startUs - local.fromUs
        )
}

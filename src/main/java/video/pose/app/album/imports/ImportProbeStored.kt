/*
 * Converts an ImportProbe to and from a serializable record: of copies every probe field and
 * stores the media kind as its wire string, while probe rebuilds an ImportProbe and decodes that
 * string with ImportMedia.ofWire.
 */
package video.pose.app.album.imports

import kotlinx.serialization.Serializable

/** [ImportProbe]의 직렬화 가능한 저장형 표현. 미디어 종류는 wire 문자열로 보관. */
@Serializable
data class ImportProbeStored(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    val fps: Double,
    val durationUs: Long,
    val videoCodecMime: String,
    val hdr: Boolean,
    val tenBit: Boolean,
    val audioTrackCount: Int,
    val defaultAudioTrackCount: Int,
    val audioChannels: Int,
    val sizeBytes: Long,
    val drm: Boolean,
    /** 없으면 null. */
    val embeddedDate: String? = null,
    /** 미디어 종류 (wire). 없으면 VIDEO. */
    val media: String = ImportMedia.VIDEO.wire,
) {

    /**
     * Arguments are positional, so their order must track ImportProbe's constructor; stored data
     * written without media decodes from VIDEO's wire default.
     */
    fun probe(): ImportProbe = ImportProbe(
        width,
        height,
        rotationDegrees,
        fps,
        durationUs,
        videoCodecMime,
        hdr,
        tenBit,
        audioTrackCount,
        defaultAudioTrackCount,
        audioChannels,
        sizeBytes,
        drm,
        embeddedDate,
        ImportMedia.ofWire(media),
    )

    companion object {

        // Inverse of probe, also positional, so a field added to ImportProbe needs matching
        // changes here, in probe, and in the constructor.
        fun of(probe: ImportProbe): ImportProbeStored = ImportProbeStored(
            probe.width,
            probe.height,
            probe.rotationDegrees,
            probe.fps,
            probe.durationUs,
            probe.videoCodecMime,
            probe.hdr,
            probe.tenBit,
            probe.audioTrackCount,
            probe.defaultAudioTrackCount,
            probe.audioChannels,
            probe.sizeBytes,
            probe.drm,
            probe.embeddedDate,
            probe.media.wire,
        )
    }
}

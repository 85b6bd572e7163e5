package video.pose.app.album.imports

import kotlinx.serialization.Serializable

/**
 * Serializable form of an [ImportPlan]: the enum-typed [level] and [media] are stored by name and
 * wire value, and [plan] turns it back into the exact plan it was made from. [media] defaults to
 * [ImportMedia.VIDEO] so stored plans without that key still decode as video.
 */
@Serializable
internal data class ImportPlanStored(
    val width: Int,
    val height: Int,
    val fps: Double,
    val videoBitsPerSecond: Long,
    val audioEnabled: Boolean,
    val audioChannels: Int,
    val audioBitsPerSecond: Long,
    val toneMapHdr: Boolean,
    val level: String,
    val estimateBytes: Long,
    val media: String = ImportMedia.VIDEO.wire,
) {
    /**
     * valueOf throws IllegalArgumentException when the stored name matches no ImportAvcLevel
     * constant, so renaming a constant makes previously stored plans fail to decode here.
     */
    fun plan(): ImportPlan = ImportPlan(
        width = width,
        height = height,
        fps = fps,
        videoBitsPerSecond = videoBitsPerSecond,
        audioEnabled = audioEnabled,
        audioChannels = audioChannels,
        audioBitsPerSecond = audioBitsPerSecond,
        toneMapHdr = toneMapHdr,
        level = ImportAvcLevel.valueOf(level),
        estimateBytes = estimateBytes,
        media = ImportMedia.ofWire(media),
    )

    companion object {
        // Level is kept by constant name rather than ordinal, so reordering ImportAvcLevel keeps
        // stored plans readable but renaming one does not.
        fun of(plan: ImportPlan): ImportPlanStored = ImportPlanStored(
            width = plan.width,
            height = plan.height,
            fps = plan.fps,
            videoBitsPerSecond = plan.videoBitsPerSecond,
            audioEnabled = plan.audioEnabled,
            audioChannels = plan.audioChannels,
            audioBitsPerSecond = plan.audioBitsPerSecond,
            toneMapHdr = plan.toneMapHdr,
            level = plan.level.name,
            estimateBytes = plan.estimateBytes,
            media = plan.media.wire,
        )
    }
}

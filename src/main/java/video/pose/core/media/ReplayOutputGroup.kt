/*
 * Validates and exposes a paired screen-and-camera capture output group. The constructor accepts
 * only version 1 with exactly a screen source followed by a camera source that share one camera
 * and boot, and that have distinct streams and positive distinct executions. It also requires the
 * audio owner to be absent or track 2 on the screen stream. `of` sorts sources screen-first before
 * construction, so an input listing camera first still passes the order check. Accessors then read
 * the screen and camera sources by fixed index, and `streamOf`/`sourceOf` map between replay
 * sources and stream ids.
 */
package video.pose.core.media

import video.pose.core.interval.CaptureAudioOwner
import video.pose.core.interval.CaptureOutputGroup
import video.pose.core.interval.CaptureOutputSource

data class ReplayOutputGroup(
    val version: Int,
    val domainExecutionId: Long,
    val timelineOriginElapsedMs: Long,
    val sources: List<CaptureOutputSource>,
    val audioOwner: CaptureAudioOwner?,
) {
    init {
        require(version == 1 && domainExecutionId > 0 && timelineOriginElapsedMs >= 0L) { "output group" }
        require(sources.size == 2 && sources[0].source == "screen" && sources[1].source == "camera") { "output group sources" }
        require(sources.map { it.cameraId }.distinct().size == 1 && sources.map { it.bootId }.distinct().size == 1) { "output group identity" }
        require(sources[0].streamId != sources[1].streamId && sources[0].executionId != sources[1].executionId &&
            sources.all { it.executionId > 0 }) { "output group streams" }
        require(audioOwner == null || (audioOwner.trackId == 2 && audioOwner.streamId == sources[0].streamId)) {
            "audio owner"
        }
    }

    /** [sources]의 불변식이 카메라 단일성을 보장하므로 한 번만 적는다. */
    val cameraId: String get() = sources[0].cameraId
    val screen: CaptureOutputSource get() = sources[0]
    val camera: CaptureOutputSource get() = sources[1]
    val streamIds: List<String> get() = sources.map { it.streamId }
    /**
     * True only for one fixed shape: execution ids 1 and 2, origin 0, boot "import", and a camera
     * stream equal to the screen stream plus "-camera".
     */
    val imported: Boolean get() =
        domainExecutionId == 1L && timelineOriginElapsedMs == 0L && screen.executionId == 1L && camera.executionId == 2L &&
            screen.bootId == "import" && camera.streamId == "${screen.streamId}-camera"

    /** 화면 스트림 id만 [SCREEN_PREFIX]로 시작하면 네이티브 출력이다. */
    val native: Boolean get() = screen.streamId.startsWith(SCREEN_PREFIX) &&
        !camera.streamId.startsWith(SCREEN_PREFIX)

    /**
     * Any source whose lane is not SCREEN resolves to the camera stream.
     */
    fun streamOf(source: ReplaySource): String =
        if (source.lane == ReplaySource.SCREEN) screen.streamId else camera.streamId

    /**
     * Unknown ids give null; the init check keeps the two ids distinct, so at most one branch
     * matches.
     */
    fun sourceOf(streamId: String): ReplaySource? = when (streamId) {
        screen.streamId -> ReplaySource.SCREEN
        camera.streamId -> ReplaySource.CAMERA
        else -> null
    }

    companion object {
        const val SCREEN_PREFIX = "screen_"

        /** 화면 먼저. */
        fun of(group: CaptureOutputGroup) = ReplayOutputGroup(
            group.version, group.domainExecutionId, group.timelineOriginElapsedMs,
            group.sources.sortedBy { it.source != "screen" }, group.audioOwner,
        )
    }
}

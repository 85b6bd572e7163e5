/*
 * Holds one screen and one camera capture source bound to a shared execution and timeline origin,
 * plus an optional audio owner, and its constructor throws IllegalArgumentException for any
 * combination breaking the pairing rules.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class CaptureOutputGroup(
    val version: Int = 1,
    val domainExecutionId: Long,
    val timelineOriginElapsedMs: Long,
    val sources: List<CaptureOutputSource>,
    val audioOwner: CaptureAudioOwner?
) {
    init {
        require(
            version == 1 &&
                domainExecutionId > 0 &&
                timelineOriginElapsedMs >= 0
        )
        // Exactly two entries covering both kinds, so two screens or two cameras fail.
        require(
            sources.size == 2 &&
                sources.map { it.source }.toSet() == setOf("screen", "camera")
        )
        // Both sources must share camera and boot ids, yet differ in stream and execution ids.
        require(
            sources.map { it.cameraId }.distinct().size == 1 &&
                sources.map { it.bootId }.distinct().size == 1
        )
        require(
            sources.map { it.streamId }.distinct().size == 2 &&
                sources.map { it.executionId }.distinct().size == 2
        )
        require(
            sources.all {
                // The final equality means screen streams must start with "screen_" and camera
                // streams must not.
                it.executionId > 0 &&
                    it.cameraId.isNotBlank() &&
                    it.bootId.isNotBlank() &&
                    it.streamId.length in 1..64 &&
                    it.streamId.all { character ->
                        character.isLetterOrDigit() || character == '_' || character == '-'
                    } &&
                    (it.source == "screen") == it.streamId.startsWith("screen_")
            }
        )
        // Audio can only belong to the screen stream, on track 2.
        audioOwner?.let { owner ->
            require(owner.trackId == 2)
            require(owner.streamId == sources.single { it.source == "screen" }.streamId)
        }
    }
}

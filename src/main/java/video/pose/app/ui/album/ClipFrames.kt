package video.pose.app.ui.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import video.pose.app.album.CameraRotation
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipTrim
import video.pose.app.album.TrimKey
import video.pose.app.album.effectiveFrame

/**
 * Frames clips from two sources: the trims held per clip and camera, and the rotation per camera.
 *
 * Each kind of frame comes in two shapes: [now] is a plain read of whatever the stores hold at the
 * moment it is called, and [of] is a flow that emits a new frame whenever either store changes.
 */
class ClipFrames(
    val trims: StateFlow<Map<TrimKey, ClipTrim>>,
    val rotations: StateFlow<Map<String, CameraRotation>>,
) {
    /** The thumbnail frame of [clip] from the current values of both stores. */
    fun now(clip: Clip): ClipFrame? = thumbnailFrame(clip, trims.value, rotations.value)

    /** The thumbnail frame of [clip], recomputed whenever the trims or rotations change. */
    fun of(clip: Clip): Flow<ClipFrame?> = combine(trims, rotations) { held, defaults -> thumbnailFrame(clip, held, defaults) }.distinctUntilChanged()

    /** The frame of [clip] as seen by the camera [cameraId], from the current values of both stores. */
    fun now(clip: Clip, cameraId: String): ClipFrame? = cameraFrame(clip, cameraId, trims.value, rotations.value)

    /**
     * Flow counterpart of the camera frame. Both stores are StateFlows, so the first frame comes
     * out at once, and distinctUntilChanged drops updates where a change to another clip or camera
     * leaves this frame equal.
     */
    fun of(clip: Clip, cameraId: String): Flow<ClipFrame?> = combine(trims, rotations) { held, defaults -> cameraFrame(clip, cameraId, held, defaults) }.distinctUntilChanged()

    /**
     * The frame for a clip known only by its [key]: the trimmed frame held for that key and camera,
     * combined with the camera's rotation by [effectiveFrame].
     */
    fun now(key: ClipKey, cameraId: String, startedMs: Long?, fileImport: Boolean? = false): ClipFrame {
        // No trim held for this key and camera gives null, and effectiveFrame then gets a null
        // frame.
        val held = trims.value[TrimKey(key, cameraId)]
        // A camera with no stored rotation passes null here.
        return effectiveFrame(held?.frame, rotations.value[cameraId], startedMs, fileImport)
    }

    fun of(key: ClipKey, cameraId: String, startedMs: Long?, fileImport: Boolean? = false): Flow<ClipFrame> = combine(trims, rotations) { held, defaults ->
        val trim = held[TrimKey(key, cameraId)]
        // Same lookup as the plain read, so the flow and now agree for the same store values.
        effectiveFrame(trim?.frame, defaults[cameraId], startedMs, fileImport)
    }.distinctUntilChanged()
}

package video.pose.app.album

import kotlin.math.roundToInt

internal class PinDefaultsLambda(
    private val angles: CameraPictureAngles,
) {
    suspend operator fun invoke(
        list: List<Clip>,
        held: Map<TrimKey, ClipTrim>,
        defaults: Map<String, CameraRotation>,
    ): Pair<Boolean, List<Pair<TrimKey, ClipFrame>>> {
        // Once angles are pinned, no local angles are offered, so nothing new is pinned.
        val local = if (angles.pinned) {
            emptyMap()
        } else {
            angles.values.value
        }

        val localAnglesToPin = localAnglesToPin(
            list,
            held,
            defaults,
            local,
        )
        // The flag reports whether any clips are listed; the collector pins nothing while it is
        // false.
        return list.isNotEmpty() to localAnglesToPin
    }
}

/**
 * The detected picture angle of each listed clip's camera that holds no frame yet, as the frame to
 * pin: the camera's default rotation with the angle of the capture's day; zero angles are left out.
 */
internal fun localAnglesToPin(
    list: List<Clip>,
    held: Map<TrimKey, ClipTrim>,
    defaults: Map<String, CameraRotation>,
    local: Map<String, List<CameraPictureAngleEntry>>,
): List<Pair<TrimKey, ClipFrame>> = list.flatMap { clip ->
    clip.angles.mapNotNull { angle ->
        val key = TrimKey(clip.key, angle.cameraId)
        if (held[key]?.frame != null) return@mapNotNull null
        val degrees = normalizePictureAngle(pictureAngleDegrees(local, angle.cameraId, clip.startedWallEpochMs))
            .roundToInt().coerceIn(ClipFrame.MIN_ANGLE, ClipFrame.MAX_ANGLE)
        if (degrees == 0) null else key to ClipFrame(defaults[angle.cameraId]?.rotation ?: 0, null, degrees)
    }
}

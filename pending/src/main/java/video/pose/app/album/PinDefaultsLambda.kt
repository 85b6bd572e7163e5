package video.pose.app.album

private class PinDefaultsLambda(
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
            angles.values?.value ?: emptyMap()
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

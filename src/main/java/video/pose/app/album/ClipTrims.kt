package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow

/**
 * The album's per-camera trim records, run trims and camera rotations, with the writes the player
 * makes on them. Members past [clear] have inert defaults for stores that keep no frame ledger.
 */
interface ClipTrims {
    val trims: StateFlow<Map<TrimKey, ClipTrim>>
    val runTrims: StateFlow<Map<ClipKey, RunTrim>>
    val cameraRotations: StateFlow<Map<String, CameraRotation>>

    suspend fun apply(clip: ClipKey, trim: RunTrim)
    suspend fun remove(clip: ClipKey)
    suspend fun setFrame(key: TrimKey, frame: ClipFrame?, angleOnly: Boolean = false)
    suspend fun ignore(key: TrimKey)
    suspend fun clear(clip: ClipKey)

    val frameOwnership: FrameOwnershipView? get() = null

    suspend fun frameWriteId(key: TrimKey): Long = 0L

    suspend fun pullFrames() {}

    suspend fun pinScreenIdentity(key: TrimKey) {}

    /** Writes the frame and answers the ledger receipt; null when the store keeps no ledger. */
    suspend fun writeFrameOwned(key: TrimKey, frame: ClipFrame?): FrameWriteReceipt? {
        setFrame(key, frame)
        return null
    }
}

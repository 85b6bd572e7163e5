package video.pose.core.album

/**
 * Owner-only camera authority minted from a deliberate local owner action.
 *
 * The type owns the recording anchor. Its construction is private to this
 * class; callers obtain it only through [request].
 */
class LocalCameraOwnerAuthority private constructor(
    val recording: AlbumRecordingId,
) {

    /**
     * A decision holds either an authority or a refusal reason, never both.
     */
    sealed interface Decision {
        data class Granted(val authority: LocalCameraOwnerAuthority) : Decision
        data class Refused(val reason: Refusal) : Decision
    }

    enum class Refusal {
        /** The record is not owned by the camera being acted through. */
        NOT_THIS_CAMERA,

        /** The recording has nothing that can be opened. */
        NOTHING_TO_PLAY,
    }

    /**
     * Fixed text, so printing an authority never shows which recording it covers.
     */
    override fun toString(): String = "LocalCameraOwnerAuthority"

    companion object {
        /**
         * Request authority for one recording under a local owner action.
         *
         * Refuses a row that belongs to another camera and a row that cannot
         * be opened.
         */
        fun request(
            action: LocalOwnerAction,
            self: String,
            item: CameraRecordingItem,
        ): Decision =
            when {
                // Ownership is checked before openability, so a row from another camera is refused
                // as NOT_THIS_CAMERA even when it also cannot be opened.
                item.id.cameraDeviceId != self -> Decision.Refused(Refusal.NOT_THIS_CAMERA)
                !item.state.openAllowed -> Decision.Refused(Refusal.NOTHING_TO_PLAY)
                else -> Decision.Granted(LocalCameraOwnerAuthority(item.id))
            }
    }
}

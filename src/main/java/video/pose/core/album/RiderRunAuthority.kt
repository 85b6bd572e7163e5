package video.pose.core.album

/**
 * All authority of a rider request lives here and is bound to a [Decision.Granted] authority, never
 * to bare strings.
 *
 * A [RiderRunAuthority] only exists because ownership, camera membership, pairing and the run-level
 * "Ask" permission were verified together against one [RiderRunItem].
 */
class RiderRunAuthority private constructor(val run: AlbumRunId, val cameraId: String) {
    sealed interface Decision {
        data class Granted(val authority: RiderRunAuthority) : Decision

        data class Refused(val reason: Refusal) : Decision
    }

    enum class Refusal {
        /** The run belongs to a different rider device. */
        NOT_OWN_RUN,

        /** The camera is not a participant of this run. */
        NOT_A_CAMERA_OF_THIS_RUN,

        /** The camera is not paired, so there is nobody to ask. */
        NOT_PAIRED,

        /** Pairing state has not loaded yet. */
        PAIRING_UNKNOWN,

        /** The camera's state does not allow an ask, so there is nothing to replay. */
        NOTHING_TO_REPLAY,
    }

    /**
     * Prints no run or camera id, so logging an authority never exposes either.
     */
    override fun toString(): String = "RiderRunAuthority"

    companion object {
        fun request(
            self: String,
            item: RiderRunItem,
            cameraId: String,
        ): Decision {
            // Ownership is checked first, so another rider's run is refused as NOT_OWN_RUN even
            // when the camera is not in it.
            if (item.id.riderDeviceId != self) {
                return Decision.Refused(Refusal.NOT_OWN_RUN)
            }

            val contribution = item.contribution(cameraId)
            val state = contribution?.state ?: return Decision.Refused(Refusal.NOT_A_CAMERA_OF_THIS_RUN)

            if (state.access == AlbumPairing.UNPAIRED) {
                return Decision.Refused(Refusal.NOT_PAIRED)
            }
            // Refused separately from UNPAIRED, so pairing that has not loaded is never reported
            // as unpaired.
            if (state.access == AlbumPairing.UNKNOWN) {
                return Decision.Refused(Refusal.PAIRING_UNKNOWN)
            }
            if (!state.askAllowed) {
                return Decision.Refused(Refusal.NOTHING_TO_REPLAY)
            }

            // The constructor is private, so every authority comes from passing all checks above.
            return Decision.Granted(RiderRunAuthority(item.id, cameraId))
        }
    }
}

package video.pose.app.chat

/** Outcome of one camera-access update. */
sealed interface CameraAccessAnswer {
    /** Stored; [value] is the new current mode/allowed/revision. */
    data class Stored(val value: CameraAccessWire) : CameraAccessAnswer

    /** The update was refused as invalid. */
    object Invalid : CameraAccessAnswer

    /** Stale edit: the setting changed since the revision was read; [current] is what is stored now. */
    data class Conflict(val current: CameraAccessWire) : CameraAccessAnswer

    /** Relay/network/session failure. */
    object Unavailable : CameraAccessAnswer
}

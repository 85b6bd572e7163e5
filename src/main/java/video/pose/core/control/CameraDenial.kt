package video.pose.core.control

/** Reasons a camera operation is denied. */
enum class CameraDenial {
    /**
     * Renaming or reordering entries changes their names and ordinals, which callers may rely on.
     */
    CONTROL_OFF,
    ALLOW_OFF,
    CAMERA_OFF,
    NOT_PARTICIPANT,
    KEY_MISMATCH,
    NO_PAIRING,
    NO_ROSTER,
    NOT_MEMBER,
    NOT_ACCEPTED,
    NO_SOURCE,
    REVOKED,
    NOT_READY,
}

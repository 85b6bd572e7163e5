package video.pose.app.calls

/**
 * A control the notification can offer.
 */
enum class ServiceAction {
    RETURN,
    /**
     * The notification offers only one of MUTE or UNMUTE, by mic state.
     */
    MUTE,
    UNMUTE,
    HANG_UP,
    /** Shown only while the user is sharing their own screen. */
    STOP_SHARE,
}

package video.pose.app.ui.talk

/**
 * Enumerates four delivery states; declaration order fixes each constant's ordinal.
 */
enum class TalkDelivery {
    LOCAL,
    ACKED,
    UPLOADED,
    REFUSED
}

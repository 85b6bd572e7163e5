package video.pose.app.ui.talk

/**
 * Lists seven disabled reasons as plain constants without attached data.
 */
enum class TalkDisabledReason {
    LISTEN_OFF,
    IN_CALL,
    NO_MICROPHONE,
    NOT_JOINED,
    RECEIVE_ONLY,
    VOICEOVER,
    CONNECTING,
}

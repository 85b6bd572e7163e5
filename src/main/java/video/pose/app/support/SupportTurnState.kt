package video.pose.app.support

/** A user turn's delivery state. */
enum class SupportTurnState {
    /**
     * SupportTurnUi defaults to this, so turns with no delivery problem need not set it.
     */
    COMPLETED,

    /** A reply is streaming in right now. */
    STREAMING,

    STOPPED,

    FAILED,

    NOT_SENT,

    TOO_MANY,
}

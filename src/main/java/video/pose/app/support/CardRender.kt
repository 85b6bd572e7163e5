package video.pose.app.support

/**
 * How one card renders for its [ActionState].
 */
enum class CardRender {
    PENDING,
    RUNNING,
    DISPATCHED,
    DONE,
    FAILED,
    UNKNOWN,
    CANCELLED,
    EXPIRED,
    UNDONE,
    ASK_AGAIN,
    WRONG_DEVICE;

    /**
     * valueOf throws if an ActionState name has no entry here.
     */
    companion object {
        /** The render of the same name as [state]. */
        fun of(state: ActionState): CardRender = valueOf(state.name)
    }
}

package video.pose.app.calls

/* A control request from a call surface to the live call. */
data class CallRequest(
    val kind: Kind,
    val on: Boolean = false,
    val corner: String? = null,
) {
    /**
     * Every request names a kind; on defaults to false and corner to null, so kinds that need no
     * switch or corner can be sent with the kind alone.
     */
    enum class Kind {
        MIC,
        CAMERA,
        CAMERA_STRIP,
        /* Move a camera preview to the given screen-share corner. */
        CAMERA_CORNER,
        /* The data-saver switch for the live call. */
        DATA_SAVER,
        /* Start/stop publishing the shared video. */
        VIDEO_SURFACE,
        HANG_UP,
        /* The screen share was taken away outside the call surface. */
        STOP_SCREEN,
        /* Return to the app. */
        RETURN,
        /* Return while this app's own fullscreen share is already visible. */
        PRESENT_VIDEO,
        /* Start/stop recording the call. */
        RECORDING,
        /* Answer a "still here?" prompt from inside the call. */
        STILL_HERE,
        /* Open the invite sheet for the live room. */
        INVITE,
        /* Replay the room's last offer by hand. */
        RECONNECT,
    }
}

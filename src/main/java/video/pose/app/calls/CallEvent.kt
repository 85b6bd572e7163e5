package video.pose.app.calls

/** One-shot UI effects of the calls feature. */
sealed interface CallEvent {
    /** Raise the call screen for the given generation. */
    data class OpenCallScreen(
        val generation: Long,
        val cameraOn: Boolean = false,
        /** A foreground arrival to consume once, if any. */
        val returnToAppSeq: Long? = null,
    ) : CallEvent

    /** Bring the existing call screen forward. */
    data object ReturnToCall : CallEvent

    /** Video recording is about to open over the live call. */
    data object PresentVideo : CallEvent

    /** Another screen owns the call. */
    data class ScreenBusy(val owner: String) : CallEvent

    /** A runtime toast. */
    data class Toast(val key: video.pose.app.calls.ToastKey, val who: String = "") : CallEvent

    /** Hand the invite link to the OS share sheet. */
    data class ShareLink(val url: String) : CallEvent

    /** Ask for camera admission; [onJoin] tells whether it comes from joining. */
    data class CameraWanted(
        val onJoin: Boolean = false,
    ) : CallEvent

    /** The local membership ended. */
    data class Ended(
        val callId: String,
        val group: String,
        val lengthMs: Long,
        val names: List<String>,
        val spans: Int,
    ) : CallEvent
}

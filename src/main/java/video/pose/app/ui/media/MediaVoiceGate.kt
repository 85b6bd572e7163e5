package video.pose.app.ui.media

/** Whether the voice gate is [open], with its [tap] and [close] actions. */
internal class MediaVoiceGate(val open: Boolean, val tap: () -> Unit, val close: () -> Unit)

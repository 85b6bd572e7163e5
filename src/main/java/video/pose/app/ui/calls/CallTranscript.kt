/*
 * Holds transcript display state. The captions are read fresh from the live supplier on every
 * access.
 */
package video.pose.app.ui.calls

class CallTranscript(
    val group: String,
    private val live: () -> InCallCaptions,
    val shown: Boolean,
    val setShown: (Boolean) -> Unit,
) {
    val captions: InCallCaptions get() = live()
}

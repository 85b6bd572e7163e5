/*
 * Bundles the admit, stop and press callbacks; invoking it calls press with no action.
 */
package video.pose.app.ui

class RecordingKeyHandler(
    val admits: (Boolean) -> RecordingKeyAction?,
    val stop: (Boolean) -> Boolean? = { null },
    val press: (Boolean, RecordingKeyAction?) -> Boolean,
) {
    operator fun invoke(endOnly: Boolean): Boolean = press(endOnly, null)
}

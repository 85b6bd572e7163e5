/*
 * Ready when the press count changed or the key action is BEGIN.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderControl

internal fun readyPressesPredicate(
    presses: Long,
    view: RiderControl.View,
): Boolean = view.presses != presses || recordingKeyAction(view) == RecordingKeyAction.BEGIN

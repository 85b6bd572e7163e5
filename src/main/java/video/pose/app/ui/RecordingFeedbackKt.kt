@file:JvmName("RecordingFeedbackKt")

package video.pose.app.ui

import video.pose.app.rider.RiderControl

/**
 * Speaks the count two with the preferred Chinese word; other values are
 * returned unchanged.
 */
internal fun spokenCount(value: Any?, lang: String): Any? =
    if (value == 2) {
        // Only an Int 2 matches; a Long or String "2" falls through unchanged.
        when (lang) {
            "zh-Hans" -> "两"
            "zh-Hant" -> "兩"
            else -> value
        }
    } else {
        value
    }

/**
 * Key action for a control view: END while an end is possible or retryable,
 * otherwise BEGIN when a run may begin.
 */
internal fun recordingKeyAction(v: RiderControl.View): RecordingKeyAction? =
    when {
        !v.valid || v.restartRequired -> null
        // END wins over BEGIN when both are allowed, and nothing is offered while a restart is
        // required.
        v.canRetryEnd || v.canEnd -> RecordingKeyAction.END
        v.canBegin -> RecordingKeyAction.BEGIN
        else -> null
    }

/*
 * Maps each lab command to a call on RiderControl's run-limit or countdown lab setting and reports
 * the outcome together with the current settings in a single line.
 */
package video.pose.app.lab

import video.pose.app.rider.RiderControl

/** Handles run-limit lab commands and formats their status line. */
object RunLimitLab {
    /** Applies one run-limit command and returns its status line. */
    fun handle(cmd: String?, seconds: Int?): String {
        // refused holds a reason string, or null when the command was accepted; "status" changes
        // nothing and is always accepted.
        val refused = when (cmd) {
            "status" -> null
            "set" -> when {
                seconds == null -> "seconds_missing"
                // A false return means the value was rejected; for example, seconds 5 outside the
                // range gives "seconds_outside_range:5".
                !RiderControl.labMaxDuration(seconds) -> "seconds_outside_range:$seconds"
                else -> null
            }
            "clear" -> "not_a_debug_build".takeUnless { RiderControl.labMaxDuration(null) }
            "countdown" -> when {
                seconds == null -> "seconds_missing"
                !RiderControl.labCountdown(seconds) -> "seconds_outside_range:$seconds"
                else -> null
            }
            "countdown_clear" -> "not_a_debug_build".takeUnless { RiderControl.labCountdown(null) }
            else -> "unknown_cmd"
        }
        val result = refused?.let { "refused reason=$it" } ?: "ok"
        val selected = RiderControl.labMaxDurationSelected ?: "none"
        val countdown = RiderControl.labCountdownSelected ?: "none"
        // Settings are read after the command ran, so an accepted "set" already shows its new
        // value. The default of 60 is a fixed literal, not read from RiderControl.
        return "run_limit cmd=${cmd ?: "none"} result=$result " +
            "seconds=${RiderControl.newRunMaxDurationSeconds} selected=$selected " +
            "default=60 " +
            "range=${RiderControl.LAB_MAX_DURATION_RANGE.first}..${RiderControl.LAB_MAX_DURATION_RANGE.last} " +
            "countdown=$countdown"
    }
}

@file:JvmName("PreviewControlWireKt")

package video.pose.core.interval

/**
 * Exact, case-sensitive names of preview states.
 */
private val PREVIEW_STATES =
    setOf("OPENING", "LIVE", "CLOSED", "EXPIRED", "STOPPED", "FAILED", "REFUSED")

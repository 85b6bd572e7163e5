@file:JvmName("PreviewControlWireKt")

package video.pose.core.interval

/**
 * Exact, case-sensitive names of preview states.
 */
internal val PREVIEW_STATES =
    setOf("OPENING", "LIVE", "CLOSED", "EXPIRED", "STOPPED", "FAILED", "REFUSED")

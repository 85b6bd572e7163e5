/*
 * Defines eight fixed string codes, each naming one way a capture can end or fail.
 */
package video.pose.app.calls

/**
 * Note codes for capture ends and failures.
 */
object CaptureNote {
    const val FGS_DENIED = "fgs_denied"
    const val NOT_VISIBLE = "not_visible"
    const val MINIMIZED = "minimized"
    const val LOCKED = "locked"
    const val REVOKED = "revoked"
    const val NO_CONSENT = "no_consent"
    const val STOPPED = "stopped"
    const val FAILED = "failed"
}

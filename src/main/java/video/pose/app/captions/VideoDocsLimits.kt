/*
 * Holds the version tag and the size and count ceilings for video docs as compile-time constants.
 */
package video.pose.app.captions

/** Size and count bounds for video docs. */
object VideoDocsLimits {
    const val VERSION = "video-docs-v1"
    const val MAX_VERSIONS = 32
    const val MAX_POINTS = 8
    const val MAX_LINES = 20_000
    const val MAX_TITLE = 160
    const val MAX_SUMMARY = 800
    const val MAX_POINT_TEXT = 300
    const val MAX_LINE_TEXT_BYTES = 4096
    /**
     * Two mebibytes: 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
    const val MAX_ROWS = 16
    const val MAX_ERROR_BYTES = 16 * 1024
}

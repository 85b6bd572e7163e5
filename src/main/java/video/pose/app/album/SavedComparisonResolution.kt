/*
 * Three fixed resolution values that carry no data or behavior.
 */
package video.pose.app.album

enum class SavedComparisonResolution {
    ACCEPT_REMOTE,
    KEEP_LOCAL,
    RETRY_REFUSED,
}

/*
 * Five row states; declaration order fixes each constant's ordinal.
 */
package video.pose.app.album.threads

enum class RowState {
    LIVE,
    SENDING,
    FAILED,
    FROZEN,
    CONFLICT,
}

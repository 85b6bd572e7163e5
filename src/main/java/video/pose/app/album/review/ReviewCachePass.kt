/*
 * Names the three outcomes a cache pass reports: idle, progressed or blocked.
 */
package video.pose.app.album.review

enum class ReviewCachePass {
    IDLE,
    PROGRESSED,
    BLOCKED,
}

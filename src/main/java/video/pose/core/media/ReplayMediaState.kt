/*
 * Lists the states replay media can be in, with no behaviour attached.
 */
package video.pose.core.media

enum class ReplayMediaState {
    PENDING, COMPLETE, TRUNCATED, UNAVAILABLE
}

/*
 * A copy's progress: not started, fetching, done or failed.
 */
package video.pose.app.album

enum class CopyProgress { NONE, FETCHING, DONE, FAILED }

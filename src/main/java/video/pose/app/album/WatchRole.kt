/*
 * Names the two roles a watch-session participant holds: presenter or follower.
 */
package video.pose.app.album

enum class WatchRole { PRESENTER, FOLLOWER }

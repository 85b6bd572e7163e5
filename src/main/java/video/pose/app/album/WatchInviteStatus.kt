/*
 * Lists the invite states; the DAO's SQL matches these names as literal text.
 */
package video.pose.app.album

public enum class WatchInviteStatus { UNKNOWN, LIVE, ENDED, UNAVAILABLE }

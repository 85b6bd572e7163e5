/*
 * Pairs an excluded id with the ExcludeReason for leaving it out.
 */
package video.pose.app.album

data class SyncExcluded(val id: String, val reason: ExcludeReason)

/*
 * Pairs an account id with an epoch number in one value object.
 */
package video.pose.app.album

data class SavedComparisonIdentity(val accountId: String, val epoch: Long)

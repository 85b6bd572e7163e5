/*
 * Carries a count and an optional label for a notice about another account.
 */
package video.pose.app.album

data class OtherAccountNotice(val count: Int, val label: String?)

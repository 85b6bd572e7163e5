/*
 * Pairs an account with an epoch, passed first to the catalogue's reserve, reserveRun and publish
 * calls.
 */
package video.pose.app.album.demos

data class DemoAuthority(val account: String, val epoch: Long)

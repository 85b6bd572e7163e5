/*
 * Identity predicate: with first(), it waits for the first true value.
 */
package video.pose.app.ui.album.compare

internal val tickerPredicate: suspend (Boolean) -> Boolean = { it }

/*
 * Returns false for its only possible Unit argument, which is never read.
 */
package video.pose.app.rider

internal fun followDeclined(unit: Unit) = false

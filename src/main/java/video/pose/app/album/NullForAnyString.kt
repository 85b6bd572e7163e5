/*
 * Supplies a function that answers null for any string.
 */
package video.pose.app.album

internal val nullForAnyString: (String) -> Nothing? = { null }

/*
 * Supplies a string function that ignores its argument and always returns null.
 */
package video.pose.app.album

internal val returnNullForString: (String) -> Nothing? = { null }

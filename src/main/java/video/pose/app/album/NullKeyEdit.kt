/*
 * A suspending function taking a run key and two strings that always returns null.
 */
package video.pose.app.album

private suspend fun nullKeyEdit(key: RunKey, first: String, second: String): Any? = null

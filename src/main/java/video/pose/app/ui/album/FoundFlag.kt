/*
 * Identity predicate for Flow.first, so waiting ends at the first true.
 */
package video.pose.app.ui.album

internal val foundFlag: suspend (Boolean) -> Boolean = { it }

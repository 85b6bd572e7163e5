/*
 * Two-case choice of text limit for marks: Legacy or Annotation.
 */
package video.pose.app.ui.album

sealed interface MarkTextLimit {
    data object Legacy : MarkTextLimit
    data object Annotation : MarkTextLimit
}

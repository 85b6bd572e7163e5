/*
 * Single-method lease, usable as a lambda, that gives back focus taken through
 * AnnotationAudioFocus.request.
 */
package video.pose.app.album.annotation

fun interface AnnotationAudioFocusLease {
    fun abandon()
}

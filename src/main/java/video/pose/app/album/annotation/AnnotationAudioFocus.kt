/*
 * Requests audio focus with a callback to run on loss, returning a lease or null.
 */
package video.pose.app.album.annotation

interface AnnotationAudioFocus {
    fun request(onLoss: () -> Unit): AnnotationAudioFocusLease?
}

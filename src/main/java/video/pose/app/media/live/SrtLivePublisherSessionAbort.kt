/*
 * Aborts a session by disposing it, then finishing it with the reason "aborted".
 */
package video.pose.app.media.live

internal fun SrtLivePublisher.Session.abort() {
    dispose()
    finish("aborted")
}

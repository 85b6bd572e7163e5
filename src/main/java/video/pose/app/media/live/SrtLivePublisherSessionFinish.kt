/*
 * Reports in-flight loss, ignoring any exception from it, then disposes and finishes with
 * "publisher_error".
 */
package video.pose.app.media.live

private fun SrtLivePublisher.Session.finish(throwable: Throwable) {
    runCatching { reportInFlightLoss() }
    dispose()
    finish("publisher_error")
}

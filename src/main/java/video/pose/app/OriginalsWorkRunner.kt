/*
 * Asks the mount's uploader for work once per run call.
 */
package video.pose.app

import video.pose.app.media.originals.OriginalsMount

private class OriginalsWorkRunner(private val mount: OriginalsMount) {
    suspend fun run() {
        mount.uploader.askForWork()
    }
}

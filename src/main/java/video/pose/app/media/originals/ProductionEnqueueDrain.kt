/*
 * Enqueues a drain through OriginalsMount for context c with one fixed string.
 */
package video.pose.app.media.originals

internal suspend fun productionEnqueueDrain(c: android.content.Context) {
    OriginalsMount.enqueueDrain(c, "pose.production.v3.originals")
}

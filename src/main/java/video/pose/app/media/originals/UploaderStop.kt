/*
 * Empty suspend step; invoking it has no effect and returns immediately.
 */
package video.pose.app.media.originals

/** No-op suspend step. */
internal class UploaderStop {
    @Suppress("RedundantSuspendModifier")
    suspend operator fun invoke() {}
}

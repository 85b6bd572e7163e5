/*
 * Suspend step that returns its Boolean argument unchanged, so true yields true.
 */
package video.pose.app.media.originals

internal class UploaderIdentity {
    suspend operator fun invoke(value: Boolean): Boolean = value
}

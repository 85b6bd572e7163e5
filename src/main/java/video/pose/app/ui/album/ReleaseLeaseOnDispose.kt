/*
 * Releases the decoder lease, if one exists, when the Compose effect is disposed.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult

internal class ReleaseLeaseOnDispose(
    private val lease: ArchiveDecoderLease?,
) : DisposableEffectResult {
    override fun dispose() {
        lease?.release()
    }
}

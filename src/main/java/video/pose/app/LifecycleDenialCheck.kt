package video.pose.app

import kotlin.jvm.internal.Ref
import video.pose.app.album.AlbumAuthority
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.media.ReplayRun

/// Whether a local run may be served: its lifecycle row is not trashed, expired or
/// purged, and the album authority reports no live denial for it.
internal class LifecycleDenialCheck(
    private val mount: OriginalsMount,
    private val authorityRef: Ref.ObjectRef<AlbumAuthority?>,
) {
    suspend fun check(run: ReplayRun): Boolean {
        val deniedStates = setOf("TRASH", "EXPIRED", "PURGED")
        val lifecycle = mount.db.albumDao().lifecycle(mount.deviceId, run.key.sessionId, run.key.runId)
        // A missing lifecycle row has a null state, which is not in the set, so it falls through
        // to the authority check.
        if (lifecycle?.state in deniedStates) {
            return false
        }
        // The authority must be set before the first check, or this throws.
        val authority = authorityRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property authority has not been initialized")
        return authority.liveDenial(run) == null
    }
}

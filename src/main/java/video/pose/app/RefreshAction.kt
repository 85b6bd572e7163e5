/*
 * Rebuilds the app view from the uploader's snapshot and upload access, then signals the backend
 * usable once per graph when a credential appears. Data comes from the uploader projection, or
 * from a fresh snapshot taken only when no projection is published, and goes into one atomic
 * update of graph._view. Any exception in the run is caught by runCatching and recorded as a
 * storage fault.
 */
package video.pose.app

import kotlinx.coroutines.flow.update
import video.pose.app.media.originals.OriginalsMount
import video.pose.app.media.originals.UploadAccess

internal class RefreshAction(
    private val mount: OriginalsMount,
    private val graph: AppGraph,
) {
    suspend fun run(): Result<Unit> = runCatching {
        // The snapshot is taken outside the update lambda, which MutableStateFlow.update may rerun
        // when another writer changes the view first.
        val fresh = if (mount.uploader.projection.value == null) mount.uploader.snapshot() else null
        graph._view.update { current ->
            val access = mount.access.current()
            // Without any snapshot the view is left as it is.
            val snap = mount.uploader.projection.value ?: fresh ?: return@update current
            val uploadLabel = if (access == UploadAccess.Ready) "Enrolled"
                else if (access is UploadAccess.Blocked && access.enrolled) "Credential refused (${access.reason})"
                else if (access is UploadAccess.Blocked) "Enrollment needs attention"
                else "Waiting for enrollment"
            val setup = if (access == UploadAccess.Ready) AppGraph.Setup.READY
                else if (access is UploadAccess.Blocked && access.enrolled) AppGraph.Setup.CREDENTIAL_REFUSED
                else if (access is UploadAccess.Blocked) AppGraph.Setup.ENROLLMENT_BLOCKED
                else AppGraph.Setup.WAITING_ENROLLMENT
            current.copy(
                storage = "Storage ready",
                enrollment = uploadLabel,
                pendingOriginals = snap.runnable,
                attentionOriginals = snap.needsAttention,
                uploadReason = snap.reason,
                retrying = snap.retrying,
                originalsPaused = snap.paused,
                uploadDeviceId = mount.deviceId,
                uploadVerifiedBytes = snap.verified,
                setup = setup,
            )
        }
        // The first credential seen marks the backend usable and starts realtime publishing.
        val originals = mount.namespace.records.value
        // compareAndSet lets only the first refresh that sees a credential make these calls, even
        // when refreshes run concurrently.
        if (originals?.credential != null && graph.credentialSeen.compareAndSet(false, true)) {
            graph.control?.backendUsable()
            graph.publishRealtime()
        }
    }.onFailure {
        // The Elvis operator keeps an earlier fault, so a storage failure never replaces a fault
        // that is already set.
        graph._view.update {
            it.copy(
                storageError = "Storage status unavailable",
                fault = it.fault ?: AppGraph.Fault.STORAGE,
            )
        }
    }
}

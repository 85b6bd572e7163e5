package video.pose.app.album

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import video.pose.app.interval.PoseV2Database

// ── THE PIPELINE CHOICE ──────────────────────────────────────────────────

/**
 * Decides how a clip's frames are assembled. The decision is pure (no I/O, no
 * clock), so it is cheap to call per export.
 *
 * When [framed] is false the clip's transform is ignored. A trim always re-encodes;
 * otherwise a clip with no transform, or one that only rotates, is remuxed, and
 * anything else (crop, angle, horizontal flip) is re-encoded.
 */
fun exportPlan(frame: ExportFrame, trim: RunTrim?, framed: Boolean = true): ExportPlan {
    // When framed is false, shown is null even for a transformed clip, so without a trim it falls
    // through to a remux with zero quarter-turns.
    val shown = frame.frame?.canonical()?.takeIf { framed }
    return when {
        // Trim keeps only a sub-range, which only the re-encode path can produce.
        trim != null -> ExportPlan.Encode(shown, trim, frame)
        // Zero quarter-turns, so the remux leaves orientation as recorded.
        shown == null -> ExportPlan.Remux(0)
        shown.crop == null && shown.angle == 0 && !shown.flipH ->
            ExportPlan.Remux(shown.rotation)   // orientation only, no zoom
        else -> ExportPlan.Encode(shown, null, frame)
    }
}

/**
 * Turns this remux plan into a re-encode that burns its quarter-turns into the
 * pixels instead of only the container.
 */
fun ExportPlan.Remux.burnt(frame: ExportFrame): ExportPlan.Encode =
    ExportPlan.Encode(
        frame = ClipFrame(quarterTurns, null),
        trim = null,
        resolved = frame,
    )

/**
 * Chooses between a remote framing read and the local one for export, for one camera of a clip.
 */
class ExportFrames(
    private val remote: FrameRemote,
    private val local: suspend (ClipKey, String, Clip?) -> ClipFrame?,
    private val unsent: suspend (ClipKey, String) -> Boolean = { _, _ -> false },
    private val retain: suspend (ClipKey, String, RemoteFrame) -> Unit = { _, _, _ -> },
    private val heldSeq: suspend (ClipKey, String) -> Long? = { _, _ -> null },
) {
    /**
     * The framing to render `clip` with right now. While this camera's frame edit is unsent,
     * the local framing is used without a remote read. Otherwise the remote read is used
     * unless an edit appeared while it was taken or the local seq has caught up with it.
     * `offline` reports that the local framing was used because no remote read was available.
     */
    suspend fun resolve(
        key: ClipKey,
        cameraId: String,
        clip: Clip? = null,
    ): ExportFrame {
        val unsentNow =
            try {
                unsent(key, cameraId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed dirty check counts as not unsent, so the remote read is still tried.
                false
            }
        val held =
            if (unsentNow) {
                null
            } else {
                try {
                    remote.current(key, cameraId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: FrameReadChanged) {
                    // A changed read must reach the caller rather than falling back to the local
                    // framing as if offline.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        // Fails before retaining anything from a read that is no longer current.
        held?.requireCurrentRead()
        if (held != null) {
            try {
                retain(key, cameraId, held)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Retaining the remote read is best effort.
            }
        }
        // retain suspends, so the read's fence is checked again before the read can decide what is
        // rendered.
        held?.requireCurrentRead()
        // Both are read after the remote read, so an edit or sync that landed while it was
        // in flight is seen here.
        val editedSince = if (held != null) quiet { unsent(key, cameraId) } == true else false
        val seqNow = quiet { heldSeq(key, cameraId) }
        val frame =
            if (held != null) {
                // The local seq has caught up when it is at or past the remote one, e.g. held.seq
                // 7 and seqNow 7 renders the local framing.
                if (editedSince || (seqNow != null && seqNow >= held.seq)) {
                    ExportFrame(local(key, cameraId, clip)?.canonical(), seqNow, offline = false)
                } else {
                    // The remote version is newer than the local seq and no edit is pending
                    // locally, so the remote read is rendered.
                    ExportFrame(frame = held.value?.canonical(), seq = held.seq, offline = false)
                }
            } else {
                // While unsent, the remote read was skipped on purpose, so this is not offline and
                // no synced seq applies. Otherwise the remote read failed.
                ExportFrame(local(key, cameraId, clip)?.canonical(), seq = if (unsentNow) null else seqNow, offline = !unsentNow)
            }
        // Checked once more so a frame chosen from a read whose fence changed during the local
        // reads is never returned.
        held?.requireCurrentRead()
        // A failure while logging never fails the resolve.
        runCatching {
            Log.i("PoseExportFrame", "frame seq=${frame.seq} offline=${frame.offline} unsent=$unsentNow framed=${frame.frame != null}")
        }
        return frame
    }

    /** Runs a local read, treating any failure other than cancellation as no answer. */
    private suspend fun <T> quiet(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    private fun RemoteFrame.requireCurrentRead() {
        // A read without a fence is never treated as changed.
        if (readFence?.isCurrent() == false) throw FrameReadChanged()
    }

    companion object {
        /** True when this camera's frame item is still dirty locally. */
        internal fun unsent(
            db: PoseV2Database,
            owner: String,
        ): suspend (ClipKey, String) -> Boolean =
            { key, cameraId ->
                db.clipMetadataDao()
                    .sync(owner, key.sessionId, key.runId, ClipMetadataItems.frameItem(cameraId))
                    ?.dirty == true
            }

        /** The local sync seq of this camera's frame item, or null when it has none yet. */
        internal fun heldSeq(
            db: PoseV2Database,
            owner: String,
        ): suspend (ClipKey, String) -> Long? =
            { key, cameraId ->
                db.clipMetadataDao()
                    .sync(owner, key.sessionId, key.runId, ClipMetadataItems.frameItem(cameraId))
                    ?.seq
                    ?.takeIf { it > 0 }
            }

        /** The clip's effective framing for the camera, composed from the loaded trims. */
        fun local(trims: ClipTrims): suspend (ClipKey, String, Clip?) -> ClipFrame? =
            { key, cameraId, clip ->
                val own = trims.trims.value[TrimKey(key, cameraId)]?.frame
                effectiveFrame(
                    own = own,
                    rotation = trims.cameraRotations.value[cameraId],
                    clipStartMs = clip?.startedWallEpochMs,
                    imports = clip?.fileImport,
                    notUploaded = clip?.notUploaded == true,
                )
            }

        /** The same composition as [local], over rows read directly from the database. */
        internal fun local(db: PoseV2Database, owner: String): suspend (ClipKey, String, Clip?) -> ClipFrame? =
            { key, cameraId, clip ->
                val dao = db.clipTrimDao()
                val own =
                    dao
                        .trim(owner, key.sessionId, key.runId, cameraId)
                        ?.frameJson
                        ?.let { ClipFrame.decode(Json.parseToJsonElement(it)) }
                val rotation = dao.cameraRotation(owner, cameraId)?.let { CameraRotation(it.rotation, it.setAtMs) }
                effectiveFrame(own, rotation, clip?.startedWallEpochMs, clip?.fileImport, notUploaded = clip?.notUploaded == true)
            }
    }
}

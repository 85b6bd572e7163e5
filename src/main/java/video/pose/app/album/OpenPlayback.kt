/*
 * Opens a recorded segment for playback and keeps its inputs open until the returned Playable is
 * released. For another camera's segment it first takes a copy-read lease. It then resolves a
 * proof, opens its inputs and resolves the proof again to confirm that projection and inventory
 * did not change. The Playable's release sets the retired flag, then closes the registration, the
 * inputs and the lease. Early returns and thrown errors free whatever was already taken.
 */
package video.pose.app.album

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

internal suspend fun OwnLocalAlbumSource.openPlayback(
    request: AlbumReadRequest,
    completed: Ref.ObjectRef<Playable?>,
): Playable? {
    if (!request.current(this)) return null
    var held = emptyList<OwnLocalAlbumInput>()
    var registration: java.lang.AutoCloseable? = null
    var copyLease: java.lang.AutoCloseable? = null
    fun releaseHeld() {
        // runCatching lets every input close even if one fails; the lease closes last.
        held.forEach { opened -> runCatching { opened.close() } }
        copyLease?.close()
    }
    try {
        val segmentKey = request.key
        if (segmentKey.cameraId != deviceId) {
            copyLease = copyReadHold(segmentKey)
            if (copyLease == null) {
                releaseHeld()
                return null
            }
        }
        val resolved = proof(segmentKey)
        if (resolved == null) {
            releaseHeld()
            return null
        }
        currentCoroutineContext().ensureActive()
        held = inputs(resolved)
        // Give up if the proof no longer matches the one the inputs were opened for.
        val confirmed = proof(segmentKey)
        if (
            confirmed == null ||
            confirmed.projection != resolved.projection ||
            confirmed.inventory != resolved.inventory
        ) {
            releaseHeld()
            return null
        }
        val retired = MutableStateFlow(false)
        val opaqueRegistration = request.hold(this, retired)
        registration = opaqueRegistration
        if (opaqueRegistration == null) {
            releaseHeld()
            return null
        }
        currentCoroutineContext().ensureActive()
        // Marks the copy as used only after registration and the cancellation check succeed.
        if (segmentKey.cameraId != deviceId) copyReadUsed(segmentKey)
        val heldValue = held
        val copyLeaseValue = copyLease
        // Relies on held and inventory being aligned by index; followers are left out of files,
        // duration and sources but kept for paired. Example: no row duration and leaders of
        // 2_500_900 and 1_000_999 µs give 2500 + 1000 = 3500 ms.
        val result = Playable(
        files = heldValue
            .filterIndexed { index, _ -> !resolved.inventory[index].follower }
            .map { File(it.readPath) },
        durationMs = resolved.row.durationMs ?: heldValue
            .filterIndexed { index, _ -> !resolved.inventory[index].follower }
            .sumOf { input -> (input.source?.durationUs ?: 0L) / 1_000 },
        fenced = retired,
        sources = heldValue
            .filterIndexed { index, _ -> !resolved.inventory[index].follower }
            .map(OwnLocalAlbumInput::source),
        paired = resolved.projection.pairedPlayback(
            resolved.inventory,
            heldValue.map { File(it.readPath) },
        ),
        release = {
            retired.value = true
            opaqueRegistration.close()
            heldValue.forEach { opened -> runCatching { opened.close() } }
            copyLeaseValue?.close()
        },
    )
        completed.element = result
        return result
    } catch (cause: Throwable) {
        // The registration is non-null only when a failure comes after hold succeeded.
        registration?.close()
        releaseHeld()
        throw cause
    }
}

package video.pose.app.album.annotation

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.MarkAudio
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks
import video.pose.app.speech.SpeechPrincipal

/**
 * One annotation's admitted voice note, over an injected domain, recorder
 * factory, local player and remote clip fetch. No Android framework types;
 * the admission gate and the principal ride in, never a concrete repository.
 */
class AnnotationVoice(
    private val domain: AnnotationAttachmentDomain,
    private val root: File,
    private val principal: () -> SpeechPrincipal?,
    val admitted: () -> Boolean,
    private val recorderFor: (File) -> AnnotationAudioRecorder,
    private val player: AnnotationAudioPlayer,
    private val remote: suspend (RunKey, String, MarkAudio, SpeechPrincipal) -> AnnotationAudioCapture?,
    private val scope: CoroutineScope,
) {
    /** A staged draft handle and the recorder writing into it. */
    class Take(
        internal val handle: AnnotationDraftHandle,
        val recorder: AnnotationAudioRecorder,
    )

    val playing: StateFlow<Boolean>
        get() = player.playing

    // The take currently recording, if any.
    @Volatile
    private var live: Take? = null

    /**
     * Begin a voice-only hold: prepare a staged domain handle for the
     * principal, then start recording. Returns null when not admitted, when
     * there is no principal or when preparing fails; when recording cannot
     * start, the staged handle is discarded and null is returned.
     */
    suspend fun begin(seed: AnnotationSeed): Take? {
        // A gate that throws counts as not admitted, so no handle is prepared.
        if (!runCatching(admitted).getOrDefault(false)) return null
        val owner = principal() ?: return null
        val handle = runCatching { domain.prepare(seed, owner) }.getOrNull() ?: return null
        val take = Take(handle, recorderFor(handle.root))
        // Set before start so interrupt can signal the recorder while it is still starting.
        live = take
        if (take.recorder.start()) return take
        // A take that never started recording is not live, and its staged handle is dropped here.
        live = null
        domain.discard(handle)
        return null
    }

    /** Seal the take. Non-null means a fully captured note (= "attach it"). */
    suspend fun stop(take: Take): AnnotationAudioCapture? =
        take.recorder.stop() ?: sealed(take)

    /** A committed (non-failed) seal, read from the recorder's state. */
    fun sealed(take: Take): AnnotationAudioCapture? =
        take.recorder.state.value
            .let { (it as? AnnotationAudioState.Sealed)?.completion }
            ?.takeIf { it.failure == null }
            ?.capture

    /** Discard a staged take's handle on the CALLER's scope; no-op while a save holds it. */
    suspend fun discard(take: Take) {
        // A save holds this take, so discarding now would delete the handle being committed.
        if (claimedTakes.contains(take)) return
        // Identity check: a newer live take is left untouched.
        if (live === take) live = null
        take.recorder.cancel()
        take.recorder.takeCompletion()
        domain.discard(take.handle)
    }

    /**
     * Discard on the long-lived scope: the recorder's cancel is signalled
     * synchronously, then [discard] runs in the background with its failures
     * ignored. No-op while a save holds the take.
     */
    fun discardLater(take: Take) {
        if (claimedTakes.contains(take)) return
        // Signalled before launching so recording stops at once, not only when the coroutine runs.
        take.recorder.signalCancel()
        // Failures are swallowed so a failed discard never cancels the shared scope.
        scope.launch { runCatching { discard(take) } }
    }

    // Takes with a save in progress; discard and discardLater leave them alone.
    private val claimedTakes =
        Collections.newSetFromMap<Take>(ConcurrentHashMap())

    fun claim(take: Take) {
        claimedTakes.add(take)
    }

    fun release(take: Take) {
        claimedTakes.remove(take)
    }

    /** Signal the live take's recorder to cancel, without suspending. */
    fun interrupt() {
        live?.recorder?.signalCancel()
    }

    /**
     * Seal the take if needed and add it to [marks] as a new mark's audio,
     * holding the take against discards for the whole save.
     */
    suspend fun save(
        take: Take,
        marks: RunMarks,
        key: ClipKey,
        riderId: String,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String,
        drawing: MarkDrawing?,
    ): String {
        // Claimed before sealing, so a discard arriving during stop or add is skipped.
        claimedTakes.add(take)
        try {
            // Stop's result is ignored; the seal is re-read, so a failed seal throws below instead
            // of saving.
            if (sealed(take) == null) stop(take)
            val capture = checkNotNull(sealed(take)) { "voice note not sealed" }
            // Update the recovery seed with the final text and drawing.
            domain.updateSeed(take.handle, text, drawing, null)
            val id = marks.add(
                key,
                riderId,
                cameraId,
                streamId,
                sourcePtsUs,
                text,
                drawing,
                MarkAudioDraft(capture),
            )
            // Reached only after add succeeds; if add throws, the take stays live and can still be
            // discarded.
            if (live === take) live = null
            take.recorder.takeCompletion()
            return id
        } finally {
            // Released even on failure so later discards are no longer blocked.
            claimedTakes.remove(take)
        }
    }

    fun play(capture: AnnotationAudioCapture) = player.play(capture)

    /**
     * Play a rider mark's note: the local file if it checks out, else one
     * fetched through [remote]. Returns false only when no audio can be
     * produced at all.
     */
    suspend fun play(key: RunKey, mark: RunMark): Boolean {
        val audio = mark.audio
        // A mark without audio never reaches the remote fetch.
        if (audio == null) return false
        // Only a regular file under root whose length matches the record is
        // used; canonical containment keeps a tampered stem from escaping root.
        audio.stem.takeIf { it.isNotEmpty() }?.let { File(root, it) }
            ?.takeIf {
                it.isFile && it.length() == audio.bytes &&
                    it.canonicalFile.toPath().startsWith(root.canonicalFile.toPath())
            }
            ?.let { local ->
                player.play(
                    AnnotationAudioCapture(
                        local,
                        audio.bytes,
                        audio.sha256,
                        audio.parts,
                        audio.durationMs,
                        audio.preSkipSamples,
                    ),
                )
                // Non-local return from play; the remote fetch is skipped.
                return true
            }
        // Without a principal the remote fetch is not tried.
        val owner = principal() ?: return false
        // A null fetch result means no audio could be produced.
        val capture = remote(key, mark.id, audio, owner) ?: return false
        player.play(capture)
        return true
    }

    fun stopPlaying() = player.stop()

    /** Sweep this surface's unsaved handles with the domain's default age. */
    suspend fun sweep(): Int = domain.sweepUnsaved()
}

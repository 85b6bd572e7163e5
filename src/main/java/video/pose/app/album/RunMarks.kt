package video.pose.app.album

import java.io.IOException
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.MarkAudioDraft
import video.pose.app.speech.SpeechPrincipal

/**
 * Shared annotations on clips, keyed by [RunKey].
 */
interface RunMarks {
    /**
     * Marks are grouped per RunKey. A key with no marks may be missing from the map entirely.
     */
    val marks: StateFlow<Map<RunKey, List<RunMark>>>

    /** Removes all marks of [riderId] on [key]. */
    suspend fun clear(key: ClipKey, riderId: String)

    /**
     * Returns the new mark's id. RunMarksMomentDeps looks the mark up by this id.
     */
    suspend fun add(
        key: ClipKey,
        riderId: String,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String,
        drawing: MarkDrawing?,
    ): String

    /** [audio] null = text-only mark.  The default REFUSES a
     *  non-null draft and otherwise delegates to the plain [add]. */
    @Throws(IOException::class)
    suspend fun add(
        key: ClipKey,
        riderId: String,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String,
        drawing: MarkDrawing?,
        audio: MarkAudioDraft?,
    ): String {
        // error throws IllegalStateException, not the declared IOException, so callers that catch
        // only IOException will not catch this refusal.
        if (audio != null) error("annotation audio domain unavailable")
        // A null draft falls through to the plain add, so stores that implement only that overload
        // still accept text-only marks.
        return add(key, riderId, cameraId, streamId, sourcePtsUs, text, drawing)
    }

    /** Adds a threaded mark.  Default: unsupported, always throws. */
    suspend fun addThreaded(
        key: ClipKey,
        riderId: String,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String,
        drawing: MarkDrawing?,
        id: String,
        anchorScope: String,
        inTransaction: suspend (SpeechPrincipal) -> Unit,
    ): String {
        // This default never calls inTransaction and never adds a mark.
        error("threaded marks unavailable")
    }

    /**
     * Append one reply segment to an existing mark's text.
     *
     * Default = Unavailable.
     */
    suspend fun appendSpeech(
        key: ClipKey,
        riderId: String,
        id: String,
        text: String,
    ): RunMarkEditResult = RunMarkEditResult.Unavailable

    /**
     * Whole-field text edit of an existing mark.
     *
     * Default = Unavailable.
     */
    suspend fun editText(
        key: ClipKey,
        riderId: String,
        id: String,
        text: String,
    ): RunMarkEditResult = RunMarkEditResult.Unavailable

    /** Removes the mark [id]. */
    suspend fun remove(key: ClipKey, riderId: String, id: String)

    /** Keeps the original audio [capture] of a mark.  Default: false. */
    suspend fun retainOriginal(key: ClipKey, riderId: String, id: String, capture: AnnotationAudioCapture): Boolean = false

    /** Re-dispatches retained speech under [requestId]. Default: null. */
    suspend fun rerunSpeech(key: ClipKey, riderId: String, id: String, requestId: String): MarkSpeech? = null
}

/*
 * Saves a review mark by one of three paths. With shared marks on and both a take and a voice
 * present, it saves through the voice. With shared marks on otherwise, it adds a plain run mark.
 * With shared marks off, it adds a local review mark. The voice path then resets the take, capture
 * and voice UI state.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviews
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunMarks
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.ui.t

/** Saves the composed mark; a failed voice save still keeps the text and drawing. */
internal class SaveMarkAction(
    private val annotationVoice: AnnotationVoice?,
    private val sharedMarksOn: Boolean,
    private val take: AnnotationVoice.Take?,
    private val runMarks: RunMarks,
    private val markedKey: ClipKey,
    private val rider: String,
    private val camera: String,
    private val target: ReviewFrame,
    private val text: String,
    private val drawing: MarkDrawing?,
    private val reviews: ClipReviews,
    private val reviewNotice: MutableState<String?>,
    private val voiceTake: MutableState<AnnotationVoice.Take?>,
    private val voiceCapture: MutableState<AnnotationAudioCapture?>,
    private val voiceUi: MutableState<MarkVoiceUi>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val voice = annotationVoice
        if (sharedMarksOn && take != null && voice != null) {
            // Each branch releases the take exactly once. Cancellation and non-Exception
            // throwables are rethrown after release, while an ordinary Exception becomes false.
            val saved = try {
                voice.save(take, runMarks, markedKey, rider, camera, target.streamId, target.sourcePtsUs, text, drawing)
                voice.release(take)
                true
            } catch (c: CancellationException) {
                voice.release(take)
                throw c
            } catch (e: Exception) {
                voice.release(take)
                false
            } catch (t: Throwable) {
                voice.release(take)
                throw t
            }
            // Only the Exception path reaches here, and the take is already released before
            // discard is called.
            if (!saved) {
                // Supported voice-path failure must never cost the typed text or drawing.
                runMarks.add(markedKey, rider, camera, target.streamId, target.sourcePtsUs, text, drawing)
                voice.discard(take)
                reviewNotice.value = t("Voice note not saved", "语音评论未保存")
            }
            // These resets run after both a successful save and the fallback, but not when an
            // exception was rethrown.
            voiceTake.value = null
            voiceCapture.value = null
            voiceUi.value = MarkVoiceUi.IDLE
        } else if (sharedMarksOn) {
            runMarks.add(markedKey, rider, camera, target.streamId, target.sourcePtsUs, text, drawing)
        } else {
            // Without shared marks, the rider and drawing are dropped, and only the camera, frame
            // position and text reach the review store.
            reviews.addMark(markedKey, camera, target.streamId, target.sourcePtsUs, text)
        }
    }
}

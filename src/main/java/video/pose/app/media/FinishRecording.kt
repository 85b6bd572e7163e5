/*
 * Ends one voiceover recording segment: it seals the face track, picks an interruption reason,
 * runs the finalizer, then releases the lifetime generation and completes the caller's deferred
 * with the result.
 */
package video.pose.app.media

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import video.pose.app.album.VoiceoverFinalizer
import video.pose.app.album.VoiceoverInterruption
import video.pose.app.album.VoiceoverKey

internal suspend fun VoiceoverSession.finishRecording(
    recording: VoiceoverSession.Recording,
    done: VoiceoverRecorder.Outcome,
    generation: Long,
    failedAlone: Boolean,
    key: VoiceoverKey,
    outcome: CompletableDeferred<VoiceoverFinalizer.Result>,
) {
    val keepFace = recording.sealFace(done.normal)
    // 生命周期代际已不是本段的代际，说明本段录音被中断。
    val lost = lifetime.snapshot.generation != generation
    // Branch order sets priority: a storage error wins only when failedAlone is set and the
    // failure text starts with write, sync or open; otherwise a changed generation wins over a
    // normal end, so "sync" plus lost gives STORAGE.
    val interruption = when {
        // 写入、同步、打开文件失败归为存储问题。
        failedAlone && done.failed?.let {
            it.startsWith("write") || it.startsWith("sync") || it.startsWith("open")
        } == true -> VoiceoverInterruption.STORAGE
        lost && lifetime.snapshot.reason == "background" ->
            VoiceoverInterruption.BACKGROUND
        lost && lifetime.snapshot.reason == "following" ->
            VoiceoverInterruption.FOLLOWING
        lost -> VoiceoverInterruption.CAPTURE
        done.normal -> recording.interruption()
        else -> VoiceoverInterruption.CAPTURE
    }
    finalizer.written(key)
    val r = try {
        finalizer.run(
            key = key,
            interrupted = interruption,
            truncatedMs = done.truncatedMs,
            keepFace = keepFace,
        )
    } catch (e: CancellationException) {
        // Cancellation skips lifetime.done and outcome; other errors become FAILED, so both still
        // run.
        throw e
    } catch (e: Exception) {
        VoiceoverFinalizer.Result.FAILED
    }
    lifetime.done(generation)
    outcome.complete(r)
}

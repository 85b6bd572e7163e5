/*
 * Controls annotation recording and exposes its state and elapsed time. Suspending start, stop and
 * cancel sit beside non-suspending signalStop and signalCancel, and takeCompletion returns a
 * completion or null. retrySeal takes a session id and returns a completion or null.
 */
package video.pose.app.album.annotation

import kotlinx.coroutines.flow.StateFlow

interface AnnotationAudioRecorder {
    val state: StateFlow<AnnotationAudioState>
    fun elapsedMs(): Long
    fun signalStop(): Boolean
    fun signalCancel(): Boolean
    fun takeCompletion(): AnnotationAudioCompletion?

    suspend fun retrySeal(sessionId: String): AnnotationAudioCompletion?

    suspend fun start(): Boolean
    suspend fun cancel()
    suspend fun stop(): AnnotationAudioCapture?
}

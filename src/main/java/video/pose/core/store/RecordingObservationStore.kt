/*
 * Declares suspending storage of RecordingObservation records looked up by camera id.
 */
package video.pose.core.store

import video.pose.core.model.Capture
import video.pose.core.model.RecordingObservation

interface RecordingObservationStore {
    suspend fun upsertRecordingObservation(observation: RecordingObservation)
    suspend fun recordingObservation(cameraId: String): RecordingObservation?
    suspend fun commitRecordingTransition(
        captures: List<Capture>,
        observation: RecordingObservation,
    )
}

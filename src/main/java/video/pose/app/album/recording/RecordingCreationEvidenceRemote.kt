/*
 * Suspending lookup of creation evidence for a recording output key, returned as an answer.
 */
package video.pose.app.album.recording

interface RecordingCreationEvidenceRemote {
    suspend fun resolve(
        key: RecordingOutputKey
    ): RecordingOutputAnswer<RecordingCreationEvidence>
}

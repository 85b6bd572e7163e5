/*
 * Declares suspending storage for sessions, their runs and their cameras, with runs and session
 * cameras listed per session id.
 */
package video.pose.core.store

import video.pose.core.model.Run
import video.pose.core.model.SessionCamera
import video.pose.core.model.SnowSession

interface SessionStore {
    suspend fun sessions(): List<SnowSession>
    suspend fun session(sessionId: String): SnowSession?
    suspend fun activeSession(): SnowSession?
    suspend fun upsertSession(session: SnowSession)
    suspend fun upsertRun(run: Run)
    suspend fun runs(sessionId: String): List<Run>
    suspend fun run(runId: String): Run?
    suspend fun upsertSessionCamera(sc: SessionCamera)
    suspend fun sessionCameras(sessionId: String): List<SessionCamera>
    /**
     * Unlike upsertSessionCamera, takes an expected Ltk and returns a Boolean.
     */
    suspend fun joinSessionCamera(sc: SessionCamera, expectedLtk: String): Boolean
    /**
     * Sets one camera's selection within a session at changedAt, with the same expected Ltk and
     * Boolean result.
     */
    suspend fun updateSessionCameraSelection(
        sessionId: String,
        cameraId: String,
        selected: Boolean,
        changedAt: Long,
        expectedLtk: String,
    ): Boolean
}

package video.pose.app.album

import kotlinx.coroutines.flow.Flow

/**
 * Trim and camera rotation rows.
 */
interface ClipTrimDao {
    /** Observes trim rows for [owner]. */
    fun trimsChanged(owner: String): Flow<List<ClipTrimRow>>

    /** Reads trim rows for [owner] in [state]. */
    suspend fun trimsIn(owner: String, state: String): List<ClipTrimRow>

    /** Reads every current trim row. */
    suspend fun trims(owner: String): List<ClipTrimRow>

    /** Reads one camera trim row. */
    suspend fun trim(owner: String, sessionId: String, runId: String, cameraId: String): ClipTrimRow?

    /** Stores one camera trim row. */
    suspend fun putTrim(row: ClipTrimRow)

    /** Deletes one camera trim row. */
    suspend fun deleteTrim(owner: String, sessionId: String, runId: String, cameraId: String)

    /** Observes run trim rows for [owner]. */
    fun runTrimsChanged(owner: String): Flow<List<RunTrimRow>>

    /** Reads every current run trim row. */
    suspend fun runTrims(owner: String): List<RunTrimRow>

    /** Reads the run trim row. */
    suspend fun runTrim(owner: String, sessionId: String, runId: String): RunTrimRow?

    /** Stores the run trim row. */
    suspend fun putRunTrim(row: RunTrimRow)

    /** Deletes the run trim row. */
    suspend fun deleteRunTrim(owner: String, sessionId: String, runId: String)

    /** Deletes camera trim rows for one run. */
    suspend fun deleteTrims(owner: String, sessionId: String, runId: String)

    /** Reads camera rotations for [owner]. */
    suspend fun cameraRotations(owner: String): List<CameraRotationRow>

    /** Reads the rotation for one camera id. */
    suspend fun cameraRotation(owner: String, cameraId: String): CameraRotationRow?

    /** Observes camera rotations for [owner]. */
    fun cameraRotationsChanged(owner: String): Flow<List<CameraRotationRow>>

    /** Stores a camera rotation. */
    suspend fun putCameraRotation(row: CameraRotationRow)

    /** Deletes a camera rotation. */
    suspend fun deleteCameraRotation(owner: String, cameraId: String)
}

package video.pose.app.album

import kotlinx.coroutines.flow.StateFlow

interface CameraPictureAngles {
    /**
     * By default pinning is unsupported: pinned stays false and markPinned reports false.
     */
    val pinned: Boolean get() = false
    val values: StateFlow<Map<String, List<CameraPictureAngleEntry>>>
    suspend fun markPinned(): Boolean = false
    suspend fun setDegrees(cameraId: String, recordedAtMs: Long, degrees: Float): Boolean
}

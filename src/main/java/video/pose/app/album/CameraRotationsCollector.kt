/*
 * Turns camera rotation rows into a camera-id-to-CameraRotation map and publishes it as the trims'
 * camera rotations.
 */
package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

private class CameraRotationsCollector<T>(
    private val trims: RoomClipTrims,
    private val scope: CoroutineScope,
) : FlowCollector<List<CameraRotationRow>> {

    override suspend fun emit(value: List<CameraRotationRow>) {
        // Rows whose CameraRotation constructor throws are skipped; when two rows share a camera
        // id, toMap keeps the later one.
        trims._cameraRotations.value = value.mapNotNull { row ->
            runCatching { CameraRotation(row.rotation, row.setAtMs) }.getOrNull()?.let {
                row.cameraId to it
            }
        }.toMap()
    }

}

/*
 * Suspending hooks that warm the camera up for a recording preset and cool it down again.
 */
package video.pose.core.camera

import video.pose.core.protocol.RecordingPreset

interface CameraWarmup {
    suspend fun warmUp(preset: RecordingPreset)

    suspend fun coolDown()
}

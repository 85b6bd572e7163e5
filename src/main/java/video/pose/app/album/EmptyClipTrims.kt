/*
 * Provides a ClipTrims that does nothing: trims, runTrims and cameraRotations stay empty maps, and
 * apply, remove, setFrame, ignore and clear have no effect.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyClipTrims : ClipTrims {
    override val trims: StateFlow<Map<TrimKey, ClipTrim>> = MutableStateFlow(emptyMap())
    override val runTrims: StateFlow<Map<ClipKey, RunTrim>> = MutableStateFlow(emptyMap())
    override val cameraRotations: StateFlow<Map<String, CameraRotation>> =
        MutableStateFlow(emptyMap())
    override suspend fun apply(clip: ClipKey, trim: RunTrim) = Unit
    override suspend fun remove(clip: ClipKey) = Unit

    override suspend fun setFrame(key: TrimKey, frame: ClipFrame?, angleOnly: Boolean) = Unit
    override suspend fun ignore(key: TrimKey) = Unit

    override suspend fun clear(clip: ClipKey) = Unit
}

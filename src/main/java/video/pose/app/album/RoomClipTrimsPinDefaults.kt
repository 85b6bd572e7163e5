package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Combines the clip list with the stored trims and camera rotations and
 * pins default angles for the clips whenever that combination changes.
 */
internal class RoomClipTrimsPinDefaults(
    private val clips: StateFlow<List<Clip>>,
    private val trims: RoomClipTrims,
    private val angles: CameraPictureAngles,
    private val angled: HashSet<TrimKey>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // combine emits only after all three flows have a value, and repeats of an equal
            // combined value are skipped.
            combine(clips, trims.trims, trims.cameraRotations, PinDefaultsLambda(angles)::invoke)
                .distinctUntilChanged()
                .collect(PinDefaultsCollector<Unit>(angles, angled, scope, trims))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the enclosing scope still stops; the broad catch below
            // would otherwise swallow it.
            throw error
        } catch (_: Exception) {
            // Failures other than cancellation end the collection quietly.
        }
    }
}

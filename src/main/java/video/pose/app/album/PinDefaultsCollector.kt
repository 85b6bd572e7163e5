package video.pose.app.album

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Pins each not yet attempted local angle, then marks the angles as pinned.
// Failures are ignored; nothing is pinned while no clips are listed.
internal class PinDefaultsCollector<T>(
    private val angles: CameraPictureAngles,
    private val angled: HashSet<TrimKey>,
    private val scope: CoroutineScope,
    private val trims: RoomClipTrims,
) : FlowCollector<Pair<Boolean, List<Pair<TrimKey, ClipFrame>>>> {

    override suspend fun emit(value: Pair<Boolean, List<Pair<TrimKey, ClipFrame>>>) {
        val (listed, anglePins) = value
        if (!angles.pinned && listed) {
            anglePins.forEach { (key, frame) ->
                if (angled.add(key)) {
                    runCatching {
                        trims.pinAngle(key, frame.angle, frame)
                    }
                }
            }

            // Runs even when some pins failed; afterwards later emissions pin nothing.
            runCatching {
                angles.markPinned()
            }
        }
    }

}

package video.pose.app.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import video.pose.app.rider.RiderReplay
import video.pose.core.media.IndexedPlaybackSelection

/** Reference to PoseRoot's startWatch, bound to the replay and navigation state. */
internal class StartWatchAction(
    private val replay: RiderReplay,
    private val watchCameraId: MutableState<String>,
    private val playerFrom: MutableState<Screen>,
    private val screen: MutableState<Screen>,
) : FunctionReferenceImpl(
        1,
        Intrinsics.Kotlin::class.java,
        "startWatch",
        "PoseRoot\$startWatch(Lvideo/pose/app/rider/RiderReplay;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lvideo/pose/core/media/IndexedPlaybackSelection;)V",
        0,
    ),
    Function1<IndexedPlaybackSelection, Unit> {
    /**
     * Arity is 1: only the selection comes from the caller. Replay, camera id and both screen
     * states are fixed when the action is built.
     */
    override fun invoke(selection: IndexedPlaybackSelection) {
        // Arguments follow the order in the signature string above.
        startWatch(replay, watchCameraId, playerFrom, screen, selection)
    }
}

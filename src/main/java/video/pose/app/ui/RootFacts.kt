/*
 * Turns rider control and home state into plain fact snapshots, and narrows a State to a derived
 * State of one projection.
 */
package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import video.pose.app.rider.RiderControl
import video.pose.app.ui.home.Face
import video.pose.app.ui.home.HomeState

/**
 * Remembered per source State, and structural equality means an equal projection does not notify
 * readers.
 */
@Composable
fun <T, R> State<T>.narrow(project: (T) -> R): State<R> = remember(this) {
    derivedStateOf(structuralEqualityPolicy()) { project(value) }
}

fun rootRiderFacts(view: RiderControl.View): RootRiderFacts = RootRiderFacts(
    run = view.run,
    canReplay = view.canReplay,
    presses = view.presses,
    runActive = view.runActive,
    endRequested = view.endRequested,
    canRetryEnd = view.canRetryEnd,
    runUnresolved = view.runUnresolved,
    selectedCameraIds = view.selectedCameraIds,
)

/**
 * Any one of these three facts is enough to make recording take priority.
 */
fun recordingOutranksLogin(
    state: Face.Local?,
    facts: RootRiderFacts,
): Boolean = state.reportedStart() || facts.runActive || facts.canRetryEnd

/** This phone's camera has reported that its recording starts or runs. */
fun Face.Local?.reportedStart(): Boolean = this == Face.Local.STARTING || this == Face.Local.RECORDING

fun rootHomeFacts(home: HomeState): RootHomeFacts = RootHomeFacts(
    // Each row is copied with its eighth and tenth properties cleared.
    phones = home.phones.map {
        // Rows that differ only in the cleared properties compare equal, so states narrowed over
        // these facts do not change for them.
        it.copy(
            it.component1(),
            it.component2(),
            it.component3(),
            it.component4(),
            it.component5(),
            it.component6(),
            it.component7(),
            null,
            it.component9(),
            null,
        )
    },
    local = home.local,
)

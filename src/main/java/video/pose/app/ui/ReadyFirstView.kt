/*
 * Suspends until the observed recording view passes the ready predicate for the given press count,
 * then returns that view.
 */
package video.pose.app.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import video.pose.app.rider.RiderControl

internal suspend fun readyFirstView(
    recordingView: State<RiderControl.View>,
    presses: Long,
): RiderControl.View =
    snapshotFlow { recordingView.value }.first { view ->
        readyPressesPredicate(presses, view)
    }

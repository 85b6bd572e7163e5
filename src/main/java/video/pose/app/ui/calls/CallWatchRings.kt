package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import video.pose.app.album.Loader
import video.pose.app.album.ReadyState
import video.pose.app.album.SyncParticipant
import video.pose.app.album.SyncView

/** What the watch layer hands the call stage: the names of the room's participants, this device's id and the tiled ids. */
val LocalPresentNames = compositionLocalOf<PresentNames?> { null }
val LocalPresentSelf = compositionLocalOf<String?> { null }
val LocalPresentTiled = compositionLocalOf { emptySet<String>() }

private fun SyncParticipant.loader(self: String?) = Loader(
    id, state, progressPct,
    offline = state == ReadyState.OFFLINE, self = id == self, unavailable = state == ReadyState.UNAVAILABLE,
)

/** Whether a participant of [view] is still being waited on. */
internal fun anyLoading(view: SyncView): Boolean = view.participants.any { it.loader(view.self).loading }

/** The load ring of each participant's tile, keyed by participant id; [self] marks this device. */
internal fun tileRings(view: SyncView, self: String?): Map<String, Loader> =
    view.participants.associate { it.id to it.loader(self) }

/** [value] once it has held for [ms], so a short blip doesn't show. */
@Composable
internal fun rememberDebounced(value: Boolean, ms: Long = 500L): Boolean {
    var shown by remember { mutableStateOf(value) }
    LaunchedEffect(value) {
        delay(ms)
        shown = value
    }
    return shown
}

package video.pose.app.ui.talk.schedule

import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.Clip
import video.pose.app.ui.media.SessionWindow

/**
 * Hands a schedule sheet the recorded clips and a way to open the recordings of a
 * session window.
 */
class ScheduleRecordingsDoor(
    val clips: StateFlow<List<Clip>>,
    val open: (SessionWindow) -> Unit,
)

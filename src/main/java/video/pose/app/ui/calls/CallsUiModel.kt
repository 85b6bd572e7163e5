package video.pose.app.ui.calls

import video.pose.app.calls.CallInboxItem
import video.pose.app.calls.CallTimelineEntry

/** Everything the UI needs from the calls module: the live call, if any,
 *  the ways into it, and whether this member is in one. */
class CallsUiModel(
    val live: CallInboxItem?,
    val inCall: Boolean,
    val blocked: Boolean,
    /** Whether this member may start a call. */
    val canCall: Boolean,
    val onStart: () -> Unit,
    val onJoin: () -> Unit,
    val onOpen: () -> Unit,
    /** Invoked when an action is not possible because calls are blocked. */
    val onBlocked: () -> Unit,
    val rejoin: Boolean = false,
    /** Earlier calls, for the timeline sheet. */
    val timeline: List<CallTimelineEntry> = emptyList(),
)

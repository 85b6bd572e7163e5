package video.pose.app.ui.talk.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleMath
import video.pose.app.ui.talk.TalkActions
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkRow

/**
 * The in-chat scheduling host: renders the pinned schedule ([Pinned]) and its
 * details / cancel / start-time dialogs ([Overlays]). The local UI state
 * (expansion, picked entry and the dialog targets) lives in [HostState];
 * changes to a schedule go through [TalkActions].
 */
class ScheduleHost(
    private val model: TalkModel,
    private val actions: TalkActions,
    val now: State<Long>,
    val choice: ScheduleMath.PinChoice?,
    private val state: HostState,
) {
    /** Callbacks that open the details sheet, the start-time dialog and the cancel dialog for a row. */
    val env = ScheduleEnv(
        now, { state.details = it }, { state.timeFor = it }, { state.cancelFor = it },
    )

    private fun channelName(): String? =
        scheduleChannelName(model.groups, model.groupName)

    /**
     * The first row with a matching id wins. A null id or an unknown id yields null.
     */
    private fun row(id: String?): TalkRow? = model.rows.find { it.id == id }

    /** Pinned schedule strip; tapping toggles the expanded view, picking an entry expands it. */
    @Composable
    fun Pinned(modifier: Modifier = Modifier) {
        // With no pin choice, nothing is rendered.
        val shown = choice ?: return
        val id = shown.shown.id
        val talkRow = row(id)
        // Manage actions appear only when the row exists and has canManageSchedule. A missing row
        // gets no manage actions.
        val manage = if (talkRow?.canManageSchedule == true) {
            ScheduleManage(
                onEditStart = { state.timeFor = id },
                onCancel = { state.cancelFor = id },
            )
        } else null

        // The recordings row shows the effective snapshot; manage routes on `id` above.
        val live = shown.shown.schedule
        SchedulePinned(
            pin = shown,
            now = now.value,
            expanded = state.expanded,
            manage = manage,
            channelName = row(id)?.name,
            onTap = { state.expanded = !state.expanded },
            onPick = { state.picked = it; state.expanded = true },
            modifier = modifier,
        ) { ScheduleRecordingsRow(live, model, now.value) }
    }

    /** The details bottom sheet + the cancelation / start-time dialogs. */
    @Composable
    fun Overlays() {
        // Details sheet for the row's effective schedule; cleared when the row has none.
        state.details?.let { rowId ->
            val snapshot = row(rowId)?.schedule?.effective ?: run { state.details = null; return@let }
            // The row is looked up again on each composition. If it vanishes or loses its
            // schedule, details is reset to null and the sheet closes.
            ScheduleDetailsSheet(
                sch = snapshot,
                channelName = row(rowId)?.name,
                now = now.value,
                onDismiss = { state.details = null },
            ) { ScheduleRecordingsRow(snapshot, model, now.value, 12.dp) }
        }

        // Cancel confirmation; cleared when the row has no schedule.
        state.cancelFor?.let { rowId ->
            row(rowId)?.schedule ?: run { state.cancelFor = null; return@let }
            // Only the schedule's presence is checked here. The dialog's channel name comes from
            // the model's group, not from the row.
            CancelScheduleDialog(
                channelName = channelName(),
                onConfirm = { state.cancelFor = null; actions.cancelSchedule(rowId) },
                onDismiss = { state.cancelFor = null },
            )
        }

        // Start-time dialog; confirming reschedules with the picked start.
        state.timeFor?.let { rowId ->
            val snapshot = row(rowId)?.schedule?.effective ?: run { state.timeFor = null; return@let }
            // Confirming rebuilds the schedule from the effective snapshot, carrying over title,
            // tz and activities so only startMs changes. timeFor is cleared before the action
            // runs.
            StartTimeDialog(
                startMs = snapshot.startMs,
                now = now.value,
                onConfirm = { startMs ->
                    state.timeFor = null
                    actions.rescheduleSchedule(
                        rowId,
                        ChatSchedule.Schedule(
                            title = snapshot.title, startMs = startMs,
                            tz = snapshot.tz, activities = snapshot.activities,
                        ),
                    )
                },
                onDismiss = { state.timeFor = null },
            )
        }
    }

    /** Local UI state of the schedule host. */
    class HostState {
        var expanded by mutableStateOf(false)
        var picked by mutableStateOf<String?>(null)
        /**
         * These hold row ids. Null means that sheet or dialog is closed.
         */
        var details by mutableStateOf<String?>(null)
        var cancelFor by mutableStateOf<String?>(null)
        var timeFor by mutableStateOf<String?>(null)
    }
}

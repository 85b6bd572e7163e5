/*
 * Wires the schedule display of the talk screen: rememberScheduleHost builds schedule candidates
 * from the model's rows, keeps one shared wall-clock state and uses ScheduleMath to pick the
 * pinned schedule from the candidates, the clock and the user's pick. ScheduleWakeTimer advances
 * that clock only at the next status boundary or local midnight, and recomputes early on time-zone
 * or clock broadcasts. The returned ScheduleHost exposes the pinned strip, the dialogs and a
 * ScheduleEnv whose callbacks store row ids in HostState. Overlays reads those ids back, and
 * routes cancel and reschedule to TalkActions.
 */
package video.pose.app.ui.talk.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.chat.ChatMeta
import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleMath
import video.pose.app.chat.ScheduleZones
import video.pose.app.ui.talk.TalkActions
import video.pose.app.ui.talk.TalkGroup
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkNotice
import video.pose.app.ui.talk.TalkRow
import video.pose.app.ui.talk.talkGroupDisplayName

/**
 * The in-chat scheduling host: renders the pinned schedule ([Pinned]) and its
 * details / cancel / start-time dialogs ([Overlays]). The local UI state
 * (expansion, picked entry and the dialog targets) lives in [HostState];
 * changes to a schedule go through [TalkActions].
 */

/**
 * 会話画面の schedule 表示の配線。
 *
 * [rememberScheduleHost] は時計 + pin 状態を 1 つだけ持ち、候補が何行あっても wall-clock タイマは 1 本にまとめる。
 * status は [ScheduleMath] の関数で時計から導出する。
 */

/** [LocalScheduleEnv] 経由の schedule 表示文脈。 */
internal val LocalScheduleEnv = staticCompositionLocalOf<ScheduleEnv?> { null }

/**
 * 送信結果が [ChatMeta.Sent.REFUSED] のときだけ schedule が古くなったことを知らせる通知を返す。
 * それ以外は null。
 */
internal fun scheduleRescheduleNotice(sent: ChatMeta.Sent): TalkNotice? =
    if (sent == ChatMeta.Sent.REFUSED) TalkNotice.SCHEDULE_STALE else null

/**
 * Draws nothing unless a ScheduleEnv is provided through LocalScheduleEnv and the row carries a
 * schedule. Reading env.now.value here makes the card recompose on every clock tick.
 */
@Composable
internal fun TalkScheduleRow(row: TalkRow, onLongPress: () -> Unit) {
    val env = LocalScheduleEnv.current ?: return
    val schedule = row.schedule ?: return

    // Manage callbacks are built only for rows that allow managing; otherwise the card gets null.
    val manage = if (row.canManageSchedule) {
        ScheduleManage(
            onEditStart = { env.onEditStart(row.id) },
            onCancel = { env.onCancel(row.id) },
        )
    } else null

    ScheduleCard(
        schedule = schedule.effective,
        own = row.own,
        nowMs = env.now.value,
        manage = manage,
        onDetails = { env.onDetails(row.id) },
        onLongPress = onLongPress,
    )
}

/** 会話画面 1 つに 1 つだけ立てる、schedule 表示の共有源(時計 + 部分画面用 pin 状態)。 */

@Composable
internal fun rememberScheduleHost(
    model: TalkModel,
    actions: TalkActions,
    visible: Boolean,
): ScheduleHost {
    // Dialog targets and the pick live here, outside the model, so new rows do not reset open
    // dialogs.
    val state = remember { ScheduleHost.HostState() }
    // Starts at the current wall time and is later changed only by wakeDelayMs.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // 候補は rows だけから作る。時計はキーに含めない。
    val candidates = remember(model.rows) {
        // Keyed on the rows list alone, so clock ticks reuse the same candidate list, and the
        // timer is not restarted by its own ticks.
        model.rows.mapNotNull { row ->
            row.schedule?.let { ScheduleMath.Candidate(row.id, it.effective, row.sentAtMs) }
        }
    }
    // Re-picked whenever the clock ticks or the user picks another entry.
    val pinned =
        remember(candidates, now.longValue, state.picked) {
            ScheduleMath.choosePinned(candidates, now.longValue, state.picked)
        }
    // Keyed on the null-ness, so it runs only when a pin appears or disappears; collapsing on
    // disappearance means the next pin starts collapsed.
    LaunchedEffect(pinned == null) {
        if (pinned == null) state.expanded = false
    }
    // The timer restarts when the candidates, the shown schedule or visibility change.
    ScheduleWakeTimer(candidates, pinned?.shown?.schedule, visible, now)

    // A new host, and with it a new env, is built only when the model, the actions or the pin
    // change; the clock and HostState are shared by every instance.
    return remember(model, actions, pinned) {
        ScheduleHost(model, actions, now, pinned, state)
    }
}

/**
 * 次の status 境界(または日付端)に合わせて時計を打つ wall-clock タイマ。
 * 表示中で候補があるときだけ動き、RESUMED の間だけ待ちを回す。その間は TZ 変更・時刻変更の broadcast を
 * 購読し、届いたら待ちを打ち切って境界を再計算する。backlog は CONFLATED で畳む。
 */
@Composable
private fun ScheduleWakeTimer(
    candidates: List<ScheduleMath.Candidate>,
    pinned: ScheduleMath.Effective?,
    visible: Boolean,
    now: MutableLongState,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current.applicationContext
    LaunchedEffect(candidates, pinned, visible, lifecycleOwner) {
        // With the screen hidden or no candidates, no timer runs and the clock stays at its last
        // value.
        if (!visible || candidates.isEmpty()) return@LaunchedEffect
        // The block is cancelled when the lifecycle drops below RESUMED and restarted on resume,
        // so the receiver is registered only while resumed.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // CONFLATED keeps at most one pending wake, so a burst of broadcasts causes one
            // recompute and trySend never suspends.
            val tzChanged = Channel<Unit>(Channel.CONFLATED)
            val tzReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(
                        ctx: Context?,
                        intent: Intent?,
                    ) {
                        // 既定 TZ のキャッシュを捨てて、新しい TZ を読み直させる。
                        if (intent?.action == Intent.ACTION_TIMEZONE_CHANGED) TimeZone.setDefault(null)
                        tzChanged.trySend(Unit)
                    }
                }
            val tzFilter =
                IntentFilter().apply {
                    addAction(Intent.ACTION_TIMEZONE_CHANGED)
                    addAction(Intent.ACTION_TIME_CHANGED)
                }
            // Registered on the application context, so it does not depend on the composable's own
            // context.
            ContextCompat.registerReceiver(context, tzReceiver, tzFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            try {
                // The loop ends only by cancellation of the lifecycle block.
                while (true) {
                    // Each pass also ticks the shared clock, so every wake, timed or broadcast,
                    // refreshes the status.
                    val delayMs = wakeDelayMs(candidates, pinned, now)
                    // 次の境界まで待つ。TZ / 時刻変更で起こされたら待ちを捨ててループ先頭で再計算する。
                    withTimeoutOrNull(delayMs) { tzChanged.receive() }
                }
            } finally {
                // Runs on cancellation too, pairing every registration with one unregistration.
                context.unregisterReceiver(tzReceiver)
            }
        }
    }
}

/**
 * [now] を現在時刻に更新し、次の wake(status 境界または日付端)までの待ち [ms] を返す。最低 250 ms。
 */
private fun wakeDelayMs(
    candidates: List<ScheduleMath.Candidate>,
    pinned: ScheduleMath.Effective?,
    now: MutableLongState,
): Long {
    val nowMs = System.currentTimeMillis()
    now.longValue = nowMs
    val schedules = candidates.map { it.schedule }
    // Read on every pass, so a zone change takes effect on the next wake.
    val zone = ZoneId.systemDefault()
    // A boundary 100 ms away, or one already passed, gives 250 ms, which stops a tight loop around
    // a boundary.
    return (scheduleWakeMs(nowMs, schedules, pinned, zone) - nowMs).coerceAtLeast(250L)
}

/**
 * Returns the earlier of ScheduleMath's next wake and the next local midnight, or midnight alone
 * when there is no next wake. A wake 3 h away with midnight 1 h away gives midnight.
 */
internal fun scheduleWakeMs(
    nowMs: Long,
    schedules: List<ScheduleMath.Effective>,
    pinned: ScheduleMath.Effective?,
    zone: ZoneId,
): Long {
    val midnightMs = ScheduleZones.nextMidnightMs(nowMs, zone)
    return ScheduleMath.nextWakeMs(nowMs, schedules, pinned)?.let { minOf(it, midnightMs) } ?: midnightMs
}

/** 選択中の group の表示名。選択中の group が無いか表示名が無ければ [fallback]。 */
internal fun scheduleChannelName(
    groups: List<TalkGroup>,
    fallback: String,
): String {
    // Takes the first selected group; later selected groups are ignored.
    val group = groups.firstNotNullOfOrNull { g -> g.takeIf { it.selected } }
    return group?.let { talkGroupDisplayName(it.name, it.ownerLabel, it.id) } ?: fallback
}

/**
 * Built by rememberScheduleHost for one pin choice; its composables read the shared clock and
 * mutate the shared HostState.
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

    private fun row(id: String?): TalkRow? = model.rows.find { it.id == id }

    /** Pinned schedule strip; tapping toggles the expanded view, picking an entry expands it. */
    @Composable
    fun Pinned(modifier: Modifier = Modifier) {
        // No strip at all when nothing is pinned.
        val shown = choice ?: return
        val id = shown.shown.id
        val talkRow = row(id)
        // Manage actions need the pinned row to still be in the model and to allow managing.
        val manage = if (talkRow?.canManageSchedule == true) {
            ScheduleManage(
                onEditStart = { state.timeFor = id },
                onCancel = { state.cancelFor = id },
            )
        } else null

        // The recordings row shows the effective snapshot; manage routes on `id` above.
        val live = shown.shown.schedule
        // Picking stores the id that choosePinned receives as the user's pick, then expands the
        // strip.
        SchedulePinned(
            choice = shown,
            nowMs = now.value,
            expanded = state.expanded,
            manage = manage,
            creatorName = row(id)?.name,
            onToggle = { state.expanded = !state.expanded },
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
            // The sheet is titled with the row's name, while the cancel dialog uses the selected
            // group's name.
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
            // The target is cleared before the action runs, so the dialog closes whatever the
            // action does.
            CancelScheduleDialog(
                channelName = channelName(),
                onConfirm = { state.cancelFor = null; actions.cancelSchedule(rowId) },
                onDismiss = { state.cancelFor = null },
            )
        }

        // Start-time dialog; confirming reschedules with the picked start.
        state.timeFor?.let { rowId ->
            val snapshot = row(rowId)?.schedule?.effective ?: run { state.timeFor = null; return@let }
            // The picker opens at the current start and cannot go below the clock's last tick.
            // Confirming keeps title, zone and activities and replaces only the start.
            StartTimeDialog(
                selectedMs = snapshot.startMs,
                minMs = now.value,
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
        /**
         * True shows the expanded strip; reset when the pin goes away.
         */
        var expanded by mutableStateOf(false)
        /**
         * Row id of the user's picked entry, null when nothing has been picked.
         */
        var picked by mutableStateOf<String?>(null)
        /**
         * Each of these three holds the row id whose sheet or dialog is open; null means closed.
         */
        var details by mutableStateOf<String?>(null)
        var cancelFor by mutableStateOf<String?>(null)
        var timeFor by mutableStateOf<String?>(null)
    }
}

package video.pose.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.ui.narrow
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The camera row: this phone's stop chip, one cell per visible phone and a
 * "Connect" cell at the end.
 */
@Composable
fun CamerasRow(
  state: HomeState,
  actions: HomeActions,
  stopChip: Boolean = false,
  seenAtMs: Map<String, Long>? = null,
  // Peers hosted by this phone: always treated as online, never recency-filtered.
  localPeerIds: Set<String> = emptySet(),
  // Live source for the row and for the battery levels of its cells; when
  // null the snapshot [state] is used as is.
  readings: State<HomeState>? = null,
) {
  // Read the live readings through a narrowed projection; fall back to the snapshot.
  val live = readings?.narrow(::camerasRowStateSelector)?.value ?: state
  // A blocked headline turns off picking and the long-press menu in every cell at once.
  val choosable = live.headline !is Face.Blocked
  // One ticker for the whole row, not one timer per cell: it wakes when the
  // next sighting goes stale (360s after its last beat) so the row re-filters.
  var now by remember { mutableStateOf(System.currentTimeMillis()) }
  // Keyed on seenAtMs, so a new sightings map restarts the loop. The loop ends once no sighting is
  // still waiting to go stale, so a row with nothing fresh runs no timer.
  LaunchedEffect(seenAtMs) {
    now = System.currentTimeMillis()
    while (true) {
      val next = (seenAtMs ?: emptyMap()).values.asSequence()
          .filterNotNull().map { it + 360_000L }
          .filter { it > now }.minOrNull() ?: return@LaunchedEffect
      // The deadline is measured against a fresh clock and kept at 1ms or more. A deadline already
      // passed still yields a real delay rather than a zero-length spin.
      delay((next - System.currentTimeMillis()).coerceAtLeast(1))
      // Writing now recomposes the row so it re-filters. The deadline just passed no longer
      // satisfies it > now, so the next pass waits on the following one.
      now = System.currentTimeMillis()
    }
  }
  // The shared rule ([PhoneRow.visibleInRecordRow]) decides which devices earn
  // a cell; this feeder supplies whether a peer counts as online: hosted
  // locally, or seen within the last 360s.
  val visibleRows = live.phones.filter { p ->
    val freshEnough = p.id in localPeerIds ||
        (seenAtMs?.get(p.id)?.let { now - it < 360_000L } ?: false)
    // This is the same 360s window the ticker wakes on, so a peer drops out at the moment the
    // ticker fires.
    p.visibleInRecordRow(freshEnough)
  }
  // The empty note sits above the row rather than replacing it, so the Connect cell stays
  // reachable with no phones.
  if (visibleRows.isEmpty()) {
    Text(
      text = copy(Face.NoPhone),
      modifier = Modifier.padding(horizontal = Pose.gutter),
      style = MaterialTheme.typography.bodySmall,
    )
  }
  LazyRow(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 64.dp)
      // The row's ends are trimmed by 8dp inside the gutter; the end spacer
      // below gives the trailing 8dp back.
      .padding(start = Pose.gutter - 8.dp, end = Pose.gutter - 8.dp),
    contentPadding = PaddingValues(end = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.Top,
  ) {
    if (stopChip) {
      // This phone's own stop, reachable beside the other cameras.
      live.local?.let { self ->
        item(key = "stop-this-camera") { StopThisCameraChip(self, actions.stopThisCamera) }
      }
    }
    // Key by phone identity so a reordering moves cells instead of recycling them.
    items(visibleRows, key = { it.id }) { p ->
      PhoneCell(p, choosable, actions, live.armed, readings)
    }
    // Keyed and placed after the phones, so Connect always stays last.
    item(key = "connect") {
      ConnectCell(onConnect = actions.connect)
    }
  }
}

/** One camera phone: avatar plus caption; tap picks it, long-press opens its menu.
 * [readings] is the optional live source for the avatar's battery level. */
@Composable
private fun PhoneCell(
  row: PhoneRow,
  choosable: Boolean,
  actions: HomeActions,
  armed: Boolean,
  readings: State<HomeState>?,
) {
  // A tap only picks phones that are available or already selected.
  val canTap = choosable && (row.available || row.selected)
  var menuOpen by remember { mutableStateOf(false) }
  // Only choosable gates the clickable. A phone that cannot be picked still opens its menu on
  // long-press, and its tap does nothing.
  Column(
    modifier = Modifier
      .width(72.dp)
      .heightIn(min = 64.dp)
      .combinedClickable(
        enabled = choosable,
        role = Role.Checkbox,
        onLongClick = { menuOpen = true },
      ) { if (canTap) actions.choose(row.id) }
      .semantics {
        selected = row.selected
        // Marked disabled for accessibility even while the clickable stays enabled for long-press.
        if (!canTap) disabled()
      }
      .padding(top = 2.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    RecordPhoneToken(row, armed, readings)
    // Caption tone: a pending upload warns, selection is primary, a phone
    // that is neither recently active nor this phone is disabled, the rest secondary.
    val captionColor = when {
      // Order matters: a pending upload outranks selection, so a selected phone awaiting upload
      // shows the warning tone.
      row.awaitingUpload -> Pose.warning
      row.selected -> Pose.textPrimary
      !row.recentlyActive && row.link != Link.SELF -> Pose.textDisabled
      else -> Pose.textSecondary
    }
    Text(
      row.name,
      color = captionColor,
      style = MaterialTheme.typography.labelMedium,
      textAlign = TextAlign.Center,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.width(72.dp).padding(horizontal = 2.dp),
    )
    PhoneMenu(menuOpen, row, { menuOpen = false }, { actions.preview(row.id) },
      { actions.editPhone(row.id) })
  }
}

/** "Connect phone": a dashed ring with a plus and a caption, sized like a
 * phone cell (72dp wide, at least 64dp tall). */
@Composable
private fun ConnectCell(onConnect: () -> Unit) {
  Column(
    modifier = Modifier
      .width(72.dp)
      .heightIn(min = 64.dp)
      .combinedClickable(role = Role.Button, onClick = onConnect)
      .semantics { contentDescription = t("Connect phone", "连接手机") }
      .padding(top = 2.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
      DashedCircle(38.dp)
      Icon(
        Icons.Rounded.Add, contentDescription = null,
        tint = Pose.primary, modifier = Modifier.size(20.dp),
      )
    }
    Text(
      t("Connect", "连接"),
      color = Pose.primary,
      style = MaterialTheme.typography.labelMedium,
      textAlign = TextAlign.Center,
      maxLines = 1,
      modifier = Modifier.width(72.dp).padding(horizontal = 2.dp),
    )
  }
}

/** A dashed 1dp ring of the given diameter. */
@Composable
private fun DashedCircle(diameter: Dp, color: Color = Pose.primary) =
  Canvas(Modifier.size(diameter)) {
    val stroke = 1.dp.toPx()
    // The radius is inset by half the stroke so the ring stays inside the canvas. At 38dp with a
    // 1dp stroke, the radius is 18.5dp and the outer edge lands at 19dp. Dashes are 6dp on and 5dp
    // off.
    drawCircle(
      color,
      radius = size.minDimension / 2 - stroke / 2,
      style = Stroke(
        stroke,
        pathEffect = PathEffect.dashPathEffect(
          floatArrayOf(6.dp.toPx(), 5.dp.toPx()), phase = 0f,
        ),
      ),
    )
  }

/**
 * Whether a phone earns a cell in the record row. Browser rows only count
 * while selected, mid-run or awaiting upload; beyond that a phone must be
 * this phone or local, [online], recently active, mid-run, awaiting upload,
 * or carry a recording-related badge.
 */
fun PhoneRow.visibleInRecordRow(online: Boolean = false): Boolean =
  (!browser || selected || unfinishedRun || awaitingUpload) &&
    (link == Link.SELF || link == Link.LOCAL ||
      online || recentlyActive || unfinishedRun || awaitingUpload ||
      badge in setOf(
        Badge.STARTING,
        Badge.RECORDING,
        Badge.LAST_RECORDING,
        Badge.STOPPING,
      ))

/**
 * Record-row phone avatar. When [source] is given, the battery level is read
 * live from it through a derived state, so a battery change recomposes only
 * this token.
 */
@Composable
private fun RecordPhoneToken(row: PhoneRow, armed: Boolean, source: State<HomeState>?) {
  val battery = if (source != null) {
    // Keyed on row.id and source, so a different phone or source rebuilds the derived state.
    remember(row.id, source) {
      // Structural equality means only a real change in the percent recomposes the token.
      derivedStateOf(structuralEqualityPolicy()) {
        source.value.phones.firstOrNull { it.id == row.id }?.batteryPercent
      }
    }
  } else {
    null
  }
  // When a live source exists, its value wins even when it is null, for example if the phone is
  // missing from the live list. Every other field comes from the snapshot row.
  val shown = if (battery != null) row.copy(batteryPercent = battery.value) else row
  PhoneTokenView(shown, 32.dp, armed)
}

/** What the camera row draws from the state: the headline, the phones, the background camera
 * (whose armed flag the cells read) and this phone. */
internal fun camerasRowStateSelector(state: HomeState): HomeState =
  HomeState(
    headline = state.headline, phones = state.phones, background = state.background,
    local = state.local,
  )

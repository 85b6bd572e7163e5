package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Test tag on the in-player chip's container. */
const val DemoStreamCopyChipTag: String = "demoStreamCopyChip"

/** Pads this modifier down below a header that is [headerPx] pixels tall, plus an 8.dp gap. */
@Composable
fun Modifier.belowHeader(headerPx: Int): Modifier {
  val density = LocalDensity.current
  // Converts with the current density, so a 96px header at density 2 gives 48.dp, plus the gap
  // makes 56.dp of top padding.
  return padding(top = with(density) { headerPx.toDp() } + 8.dp)
}

/**
 * The in-player "offline copy" surface for the demo album: a live download-percent /
 * indeterminate chip with a retry-on-error affordance (a persistent status row instead of an
 * ephemeral Snackbar).
 *
 * It reads the demo source's per-clip byte progress + copy state ([DemoClipSource.progress] /
 * [DemoClipSource.copyStates]) and maps that to a [DemoStreamCopyState] for the active clip only
 * via [demoStreamCopyState]. A null state renders no chip. Tapping the failure-state CTA
 * re-triggers the download for the active clip. The [shown] gate suppresses the chip entirely.
 *
 * Only rendered for a [DemoClipSource]; any other source paints nothing.
 */
@Composable
fun DemoStreamCopyChip(
  source: AlbumClips,
  key: ClipKey,
  camera: String,
  shown: Boolean,
  modifier: Modifier = Modifier,
) {
  // Cast before collecting the flows, so a non-demo source paints nothing and never subscribes.
  val demo = source as? DemoClipSource ?: return
  // Checked before collecting, so a hidden chip holds no flow subscriptions.
  if (!shown) return
  val progressBySession by demo.progress.collectAsStateWithLifecycle()
  val copyStateBySession by demo.copyStates.collectAsStateWithLifecycle()
  // Both maps are looked up by session id only, so every camera of one session shows the same
  // state; a null mapping means no chip.
  val copyState =
      demoStreamCopyState(
          status = copyStateBySession[key.sessionId],
          percent = progressBySession[key.sessionId],
      ) ?: return
  DemoCopyPill(
      state = copyState,
      modifier = modifier,
      onRetry = remember(demo, key, camera) { { demo.download(key, camera) } },
  )
}

/**
 * Maps the active clip's demo download state (its copy [status], and its byte [percent] when known)
 * to a [DemoStreamCopyState], or null when nothing should show. An `OFFLINE` or `UNAVAILABLE` clip
 * is not downloading and has no copy to retry, so it renders no chip. A `FAILED` copy maps to
 * [DemoStreamCopyState.Failed]; anything else (including no status) maps to
 * [DemoStreamCopyState.Downloading] with the percent clamped to 0..100, or null → indeterminate.
 * Pure, so it is unit-testable without Compose.
 */
internal fun demoStreamCopyState(status: DemoCopyStatus?, percent: Int?): DemoStreamCopyState? =
if (status == DemoCopyStatus.FAILED) {
  DemoStreamCopyState.Failed
} else if (status == DemoCopyStatus.OFFLINE || status == DemoCopyStatus.UNAVAILABLE) {
  // Not downloading: no retry control, no chip.
  null
} else {
  // A percent outside 0..100 is clamped, so 130 becomes 100 and -5 becomes 0; a null percent stays
  // null and gives the indeterminate bar.
  DemoStreamCopyState.Downloading(percent = percent?.coerceIn(0, 100))
}

/**
 * The bare status pill that backs [DemoStreamCopyChip] — the `videoChip` container. The
 * indeterminate-vs-determinate bar follows [DemoStreamCopyState] (null percent → indeterminate bar;
 * a real percent → determinate bar with a percent label); the Failed state swaps the label for a
 * retry [TextButton] that fires [onRetry]. Split out so the Compose render can be checked by passing
 * a state directly; the host [DemoStreamCopyChip] supplies the state from the source flows.
 */
@Composable
fun DemoCopyPill(
  state: DemoStreamCopyState,
  modifier: Modifier = Modifier,
  onRetry: () -> Unit,
) {
  val shape = RoundedCornerShape(12.dp)
  Column(
      modifier =
          modifier
              .testTag(DemoStreamCopyChipTag)
              .clip(shape)
              .background(Pose.videoChip)
              .border(1.5.dp, Pose.videoChipEdge, shape)
              .padding(horizontal = 12.dp, vertical = 6.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    when (state) {
      is DemoStreamCopyState.Downloading -> {
        val pct = state.percent
        val barModifier = Modifier.width(160.dp)
        if (pct != null) {
          // The progress lambda takes 0f..1f; float division turns 45 into 0.45f, where integer
          // division would give 0 for anything under 100.
          LinearProgressIndicator(progress = { pct / 100f }, modifier = barModifier)
        } else {
          LinearProgressIndicator(modifier = barModifier)
        }
        val caption =
            if (pct != null) {
              t("Downloading {pct}%", "下载中 {pct}%", "pct" to pct)
            } else {
              t("Downloading", "下载中")
            }
        Text(text = caption, modifier = Modifier.padding(top = 4.dp), color = Pose.onVideo)
      }
      DemoStreamCopyState.Failed -> {
        TextButton(onClick = onRetry) {
          Text(t("Copy failed — retry", "拷贝失败，重试"), color = Pose.onVideo)
        }
      }
    }
  }
}

package video.pose.app.ui

import android.graphics.Bitmap
import android.view.SurfaceView
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.theme.Pose

@Composable
private fun rememberPoster(
  posters: ViewfinderPosters?,
  key: String?,
  surface: SurfaceView?,
  live: Boolean,
): Bitmap? {
  // seeded from the in-memory cache, reset whenever the key changes
  var poster by remember(key) { mutableStateOf(key?.let { posters?.cached(it) }) }
  // while not live, load the saved poster
  LaunchedEffect(posters, key, live) {
    if (posters != null && key != null && !live) {
      // A missing saved poster keeps the cached one.
      posters.load(key)?.let { poster = it }
    }
  }
  // while live, grab a frame after a short wait and save it every five seconds
  LaunchedEffect(posters, key, surface, live) {
    if (posters != null && key != null && surface != null && live) {
      delay(400)
      // Runs until the effect is cancelled, when live, key, surface or posters change or the
      // screen leaves composition.
      while (true) {
        // A frame that can't be copied is skipped. Saving doesn't update the shown poster; it
        // changes only through the cache seed or load.
        ViewfinderPosters.copy(surface)?.let { posters.save(key, it) }
        delay(5_000)
      }
    }
  }
  return poster
}

/** Whether the viewfinder should show the connection as failed. */
internal fun viewfinderFailed(
  state: RiderPreview.View,
  shown: RiderReplay.View,
): Boolean =
  state.open && !state.suspended && (
    state.notice != null && state.retryable ||
    state.stale && state.retryable ||
    !state.transferredToRun && state.notice == null && shown.outcome in GAVE_UP
  )

/**
 * The status line the viewfinder prints, or null when there is none.
 */
internal fun viewfinderLine(
  state: RiderPreview.View,
  shown: RiderReplay.View,
  live: Boolean,
  failed: Boolean,
  name: String = "",
): String? =
  when {
    !state.open -> null
    // A notice outranks every other line, including the failed text.
    state.notice != null -> state.notice
    state.stale && !live -> t(
      "{name} isn't available in background — turn it on on that phone, or open Pose Video there.",
      "{name} 未开启后台可用——请在那台手机上开启，或打开 Pose Video。",
      "name" to name,
    )
    // Comes after the background message, so a stale, retryable, not-live state shows that message
    // rather than "Can't connect".
    failed -> t("Can't connect", "无法连接")
    state.suspended || state.waiting -> t("Connecting…", "连接中…")
    // an empty replay text shows no line
    state.transferredToRun && shown.outcome !in WAITING -> replayCopy(shown).takeIf { it.isNotEmpty() }
    // Reached when not transferred to run, or the replay outcome is still waiting.
    !live -> t("Connecting…", "连接中…")
    shown.outcome == RiderReplay.Outcome.BUFFERING ||
      shown.outcome == RiderReplay.Outcome.BUFFERING_INCOMPLETE ||
      shown.outcome == RiderReplay.Outcome.BUFFERING_UNREACHABLE
      -> t("Buffering", "缓冲中")
    else -> null
  }

@Composable
private fun HudLine(text: String) {
  Text(
    text,
    modifier = Modifier
      .padding(horizontal = 24.dp)
      .clip(RoundedCornerShape(8.dp))
      .videoPlate(RoundedCornerShape(8.dp))
      .padding(horizontal = 10.dp, vertical = 4.dp),
    color = Pose.onVideo,
    style = MaterialTheme.typography.bodyMedium,
    textAlign = TextAlign.Center,
  )
}

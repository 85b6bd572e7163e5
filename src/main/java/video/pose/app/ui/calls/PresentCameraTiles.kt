package video.pose.app.ui.calls

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.MaterialTheme
import video.pose.app.album.Loader
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import video.pose.app.calls.CallSession
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.VideoUi
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * How long a new remote speaker has to hold before the camera order follows it.
 */
private const val SPEAKER_SETTLE_MS = 2_000L

/** Whether the tile below should draw its media edge to edge. */
val LocalFullBleedTile: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * The published camera tiles in the order [PresentVideoPlan] gives them,
 * following the current speaker only once it has settled.
 */
@Composable
fun rememberPresentCameras(people: List<StageTile>, swapped: Boolean): List<StageTile> {
  val cameras = people.filter { it.published && it.uid != null }
  // Only the first speaking remote camera counts. This is null when nobody remote is speaking.
  val speaker = cameras.firstOrNull { it.speaking && !it.mine }?.id
  // A speaker change only reaches the order after it has held for two seconds.
  val settled = remember { mutableStateOf(speaker) }
  // Each speaker change cancels the pending delay and restarts it. A speaker who holds for less
  // than two seconds never reaches the order.
  LaunchedEffect(speaker) {
    delay(SPEAKER_SETTLE_MS)
    settled.value = speaker
  }
  return PresentVideoPlan.cameras(cameras, 0, swapped, settled.value)
}

@Composable
fun PresentCameraMosaic(
  tiles: List<StageTile>,
  total: Int,
  main: Boolean,
  modifier: Modifier,
  drawOverflow: Boolean = true,
  tile: @Composable (StageTile, Modifier) -> Unit,
) {
  BoxWithConstraints(modifier) {
    // One or two main cameras on a tall, narrow stage bleed edge to edge.
    val twoCameraFullBleed = main && tiles.size <= 2 &&
      maxHeight > maxWidth && maxWidth < 600.dp && maxHeight > 500.dp
    if (main && tiles.size == 2) {
      // Two cameras: the first fills the stage, the last floats in a corner.
      CompositionLocalProvider(LocalFullBleedTile provides twoCameraFullBleed) {
        tile(tiles.first(), Modifier.fillMaxSize())
      }
      val corner = LocalPresentCameraCorner.current
      // The floating tile sits opposite the corner given by LocalPresentCameraCorner.
      val opposite = when (corner) {
        Corner.TOP_START -> Alignment.TopEnd
        Corner.TOP_END -> Alignment.TopStart
        Corner.BOTTOM_START -> Alignment.BottomEnd
        Corner.BOTTOM_END -> Alignment.BottomStart
      }
      // When full-bleed, the floating tile keeps 96dp clear at the top and 128dp at the bottom,
      // and ignores the corner.
      Box(if (twoCameraFullBleed) {
        Modifier.fillMaxSize().padding(top = 96.dp, bottom = 128.dp)
      } else {
        Modifier.fillMaxSize()
      }) {
        Box(
          Modifier
            .align(if (twoCameraFullBleed) Alignment.TopEnd else opposite)
            .padding(if (twoCameraFullBleed) 12.dp else 8.dp)
            .size(width = 96.dp, height = 128.dp),
        ) {
          tile(tiles.last(), Modifier.fillMaxSize())
        }
      }
      // The two-camera layout is complete, so the grid below is skipped.
      return@BoxWithConstraints
    }

    // A side strip with more than 4 cameras shows only 4 cells, and the fourth holds the overflow
    // count. For example, 7 cameras show 3 tiles and "+4".
    val shown = if (!main && total > 4) 4 else tiles.size
    val overflow = !main && total > 4
    val columns = when {
      main -> when {
        shown <= 2 -> 1
        else -> 2
      }
      // A wide strip lays one or two cameras out in a row.
      shown < 3 -> if (maxWidth > maxHeight) shown.coerceAtLeast(1) else 1
      else -> 2
    }
    // Ceiling division, so a partly filled last row still counts. For example, 3 cameras in 2
    // columns give 2 rows.
    val rows = (shown + columns - 1) / columns
    // A side strip with enough room gets wider gaps.
    val roomy = !main && minOf(maxWidth, maxHeight) >= (if (shown <= 2) 96.dp else 158.dp)
    val gap = if (roomy) 6.dp else 4.dp
    // Gaps fall only between columns. For example, 200dp wide, 2 columns and a 4dp gap give (200 -
    // 4) / 2 = 98dp cells.
    val cellW = (maxWidth - gap * (columns - 1)) / columns
    val cellH =
      (maxHeight - gap * (rows - 1).coerceAtLeast(0)) / rows.coerceAtLeast(1)
    for (index in 0 until shown) {
      // The overflow cell takes index 3, so it never holds a tile even when the tiles list is
      // longer.
      val isOverflow = overflow && index == 3
      val item = if (isOverflow) null else tiles.getOrNull(index)
      // If the tiles list is shorter than shown, the extra cells get index-based keys and draw
      // nothing.
      val itemKey = if (isOverflow) "camera-overflow" else item?.id ?: "empty-$index"
      // Each cell is keyed by its tile, so a reorder animates it to its new slot.
      key(itemKey) {
        // Row-major placement. Index 3 in 2 columns lands at column 1, row 1.
        val targetX = (index % columns) * (cellW + gap)
        val targetY = (index / columns) * (cellH + gap)
        val x by animateDpAsState(targetX, tween(200), label = "camera-cell-x")
        val y by animateDpAsState(targetY, tween(200), label = "camera-cell-y")
        // Fixed per-cell size so the animating offset can never shrink or grow it.
        Box(Modifier.offset(x = x, y = y).size(width = cellW, height = cellH)) {
          if (isOverflow) {
            // The fourth cell counts the cameras that are not shown.
            if (drawOverflow) {
              Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
                  .background(Pose.videoChip)
                  .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
              ) { Text("+${total - 3}", color = Pose.onVideo, fontSize = 15.sp) }
            }
          } else if (item != null) {
            // Only a single remaining camera may bleed here.
            CompositionLocalProvider(
              LocalFullBleedTile provides (twoCameraFullBleed && tiles.size == 1),
            ) { tile(item, Modifier.fillMaxSize()) }
          }
        }
      }
    }
  }
}

@Composable
fun PresentCameraTile(
  tile: StageTile,
  session: CallSession,
  remote: List<RemoteAudio>,
  video: VideoUi,
  renderer: VideoRenderer,
  modifier: Modifier,
  /** Whether the remote stream is requested in its low variant. */
  low: Boolean,
) {
  // A remote with no matching audio entry counts as not muted.
  val muted = if (tile.mine) !session.micOn else remote.firstOrNull { it.uid.toLong() == tile.uid }?.muted == true
  val ringTarget = if (tile.speaking) Pose.primary else Color.Transparent
  // The speaking ring fades in quickly and out slowly.
  val ringColor by animateColorAsState(ringTarget, tween(if (tile.speaking) 120 else 600), label = "speaking-ring")
  // Full-bleed media has no corners and no ring.
  val fullBleed = LocalFullBleedTile.current && (tile.mine || tile.video)
  val outerShape = if (fullBleed) RectangleShape else RoundedCornerShape(12.dp)
  val decorated = if (fullBleed) {
    modifier.background(Pose.black)
  } else {
    modifier.clip(outerShape).background(Pose.sunken).border(2.5.dp, ringColor, outerShape)
  }
  val semanticTile = decorated.semantics(mergeDescendants = false) {
    // Politely announce the tile's name and whether it is speaking.
    liveRegion = LiveRegionMode.Polite
    contentDescription = "${tile.name}${if (tile.speaking) ", ${t("speaking", "\u53d1\u8a00\u4e2d")}" else ""}"
  }
  Box(semanticTile) {
    // Full-bleed remote media is fitted to the feed's aspect.
    val shown = if (tile.mine) null else video.videoOf(tile.uid)
    val mediaModifier = if (fullBleed) {
      Modifier.fillMaxSize().containedFrame(shown?.aspect)
    } else {
      Modifier.fillMaxSize()
    }
    when {
      tile.mine -> renderer.Local(mediaModifier.selfMirror(video.cameraFront))
      // A remote tile without a uid draws no media.
      tile.video -> tile.uid?.let { renderer.Remote(it, low, mediaModifier) }
      else -> Text(tile.name.take(1), Modifier.align(Alignment.Center), color = Pose.textPrimary)
    }
    // The name chip appears only on remote tiles that are not full-bleed.
    if (!fullBleed && !tile.mine) {
      // Name chip with the mute indicator.
      Row(
        Modifier
          .align(Alignment.BottomStart)
          .padding(4.dp)
          .clip(RoundedCornerShape(9.dp))
          .background(Pose.videoChip)
          .border(1.dp, Pose.videoChipEdge, RoundedCornerShape(9.dp))
          .padding(horizontal = 4.dp)
          .heightIn(min = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          tile.name,
          Modifier.weight(1f, fill = false),
          color = Pose.onVideo,
          fontSize = 13.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        if (muted) Icon(
          Icons.Rounded.MicOff,
          null,
          Modifier.size(12.dp),
          tint = Pose.onVideo,
        )
      }
    }
    if (tile.paused) Icon(
      Icons.Rounded.VideocamOff,
      t("Video paused", "\u753b\u9762\u5df2\u6682\u505c"),
      Modifier.align(Alignment.TopEnd).padding(4.dp).size(14.dp)
        .testTag("videoPaused"),
      tint = Pose.onVideo,
    )
  }
}

@Composable
fun PresentCameraSwitch(
  tiles: List<StageTile>,
  total: Int,
  modifier: Modifier,
  onSwitch: () -> Unit,
  main: Boolean = false,
) {
  PresentCameraMosaic(
    tiles = tiles,
    total = total,
    main = main,
    modifier = modifier,
    drawOverflow = false,
  ) { item, cell ->
    val fullBleed = LocalFullBleedTile.current
    Box(cell.cameraTouch(aspect = null, contained = fullBleed, enabled = item.mine)) {
    // Only the own camera carries the switch button, set lower when full-bleed.
    if (item.mine) {
      // A full-bleed own tile gets a larger button, set 96dp below the top.
      if (fullBleed) {
        SwitchCameraButton(
          onClick = onSwitch,
          modifier = Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 8.dp),
          size = 48.dp,
          discSize = 40.dp,
        )
      } else SwitchCameraButton(onSwitch, Modifier.align(Alignment.TopEnd), 44.dp, 24.dp)
      CameraExtras()
    }
    }
  }
}

/**
 * Over the camera mosaic, laid out as [PresentCameraMosaic] lays the cameras: a ring on each tile
 * whose viewer is still loading the shared video, with its progress when known and their name.
 */
@Composable
fun PresentLoadRings(
  tiles: List<StageTile>,
  total: Int,
  main: Boolean,
  rings: Map<String, Loader>,
  nameOf: (String) -> String,
  modifier: Modifier,
) {
  PresentCameraMosaic(tiles, total, main, modifier, drawOverflow = false) { tile, cell ->
    val loader = rings[tile.id]?.takeIf { it.loading }
    if (loader != null) {
      Box(cell, contentAlignment = Alignment.Center) {
        val pct = loader.pct
        if (pct != null) {
          CircularProgressIndicator(progress = { pct / 100f }, color = Pose.primary)
        } else {
          CircularProgressIndicator(color = Pose.primary)
        }
        Text(
          nameOf(tile.id).ifBlank { tile.name },
          Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp),
          color = Pose.onVideo,
          style = MaterialTheme.typography.labelSmall,
          maxLines = 1,
        )
      }
    }
  }
}

package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Test tag for the tile's comments badge. */
const val TileCommentsBadgeTag = "tileCommentsBadge"

/** Test tag for the tile's recordings (gold) badge. */
const val TileRecordingsBadgeTag = "tileRecordingsBadge"

/**
 * Per-tile badge counts for the album grid: the number of playable recordings and the number of
 * comments that are neither deleted nor failed.
 */
fun tileBadgeCounts(marks: List<RunMark>, voiceovers: List<RunVoiceover>): TileBadgeCounts =
  TileBadgeCounts(
    recordings = voiceovers.count { v -> v.playable },
    comments = marks.count { mark -> !mark.deleted && !mark.failed },
  )

/** One stable empty map - the default for "no annotations have landed yet", so callers do not
 *  allocate a fresh one per recomposition. */
val noTileBadges: State<Map<ClipKey, TileBadgeCounts>> = mutableStateOf(emptyMap())

/**
 * Badge counts for the whole grid in one pass.
 *
 * - Includes only clips with at least one playable recording or one real comment; clips without
 *   any are left out of the map.
 * - Keys off [Clip.riderId] with the caller's own device as the fallback for clips without a rider.
 */
fun tileBadgeCountsByClip(
  clips: List<Clip>,
  marks: Map<RunKey, List<RunMark>>,
  voiceovers: Map<RunKey, List<RunVoiceover>>,
  selfDevice: String,
): Map<ClipKey, TileBadgeCounts> = buildMap {
  for (clip in clips) {
    // The lookup pairs the rider, or this device when the clip has none, with the clip key. The
    // result is keyed by the clip key alone.
    val key = RunKey(clip.riderId ?: selfDevice, clip.key)
    val counts =
      tileBadgeCounts(marks = marks[key].orEmpty(), voiceovers = voiceovers[key].orEmpty())
    // Clips whose counts are empty are never stored, so a tile missing from the map draws no
    // badges.
    if (!counts.empty) put(clip.key, counts)
  }
}

/**
 * Whether a tile badge starts the thing it describes: only with an action, and never while
 * selecting or picking.
 */
fun tileBadgeTapEnabled(action: Boolean, selecting: Boolean, picker: Boolean): Boolean =
  action && !selecting && !picker

/**
 * Spoken name of the recordings badge for screen readers; the chip itself shows only an icon and
 * a bare number.
 *
 * @param count The number of recordings the mic badge shows.
 */
fun recordingsBadgeWords(count: Int): String =
  t("{n} recordings", "{n} \u6761\u5f55\u5236", "n" to count)

/** Spoken name of the comments badge - see [recordingsBadgeWords]. */
fun commentsBadgeWords(count: Int): String =
  t("{n} comments", "{n} \u6761\u8bc4\u8bba", "n" to count)

/**
 * The badges shown on a tile. [TileBadgeCounts.empty] rows render nothing.
 *
 * - The gold mic badge becomes a button when [onPlayNewestRecording] is given: a tap plays the
 *   newest recording, a long press runs [onLongPress].
 * - The bubble badge shows the number of comments on the clip.
 */
@Composable
fun TileBadgeRow(
  counts: TileBadgeCounts,
  /** Plays this clip's newest recording; null leaves the gold badge without a gesture. */
  onPlayNewestRecording: (() -> Unit)?,
  modifier: Modifier = Modifier,
  /** Long-press action of the gold badge; only used with [onPlayNewestRecording]. */
  onLongPress: (() -> Unit)? = null,
) {
  // Empty counts draw no Row at all, so the tile gains no spacing or height from it.
  if (counts.empty) return
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Each badge appears only when its own count is above zero; the gold badge always comes first.
    if (counts.recordings > 0) {
      GoldBadge(
        count = counts.recordings,
        onPlayNewestRecording = onPlayNewestRecording,
        onLongPress = onLongPress,
      )
    }
    if (counts.comments > 0) {
      BadgeChip(
        icon = Icons.Rounded.ChatBubbleOutline,
        count = counts.comments,
        words = commentsBadgeWords(counts.comments),
        gold = false,
        modifier = Modifier.testTag(TileCommentsBadgeTag),
      )
    }
  }
}

@Composable
private fun GoldBadge(
  count: Int,
  onPlayNewestRecording: (() -> Unit)?,
  onLongPress: (() -> Unit)?,
) {
  val words = recordingsBadgeWords(count)
  val chip: @Composable () -> Unit = {
    BadgeChip(
      icon = Icons.Outlined.Mic,
      count = count,
      words = words,
      gold = true,
      modifier = Modifier.testTag(TileRecordingsBadgeTag),
    )
  }
  // Without a play action the chip is drawn bare, with no click semantics and no enlarged touch
  // area.
  if (onPlayNewestRecording == null) {
    chip()
    return
  }
  // The minimum interactive size pads the touch target around the small chip without growing it.
  // Clipping to a circle keeps the press ripple round.
  Box(
    Modifier.minimumInteractiveComponentSize()
      .clip(CircleShape)
      .combinedClickable(
        onClick = onPlayNewestRecording,
        onLongClick = onLongPress,
        role = Role.Button,
      ),
    contentAlignment = Alignment.Center,
  ) {
    chip()
  }
}

@Composable
private fun BadgeChip(
  icon: ImageVector,
  count: Int,
  words: String,
  gold: Boolean,
  modifier: Modifier = Modifier,
) {
  // Gold and non-gold chips take matching foreground, fill and edge colors from the same palette,
  // so text and icon contrast with their own fill.
  val onColor = if (gold) Pose.onGold else Pose.onVideo
  val background = if (gold) Pose.gold else Pose.videoChip
  val border = if (gold) Pose.goldEdge else Pose.videoChipEdge
  // The chip is named by its words rather than the bare number it shows.
  Row(
    modifier
      .clip(CircleShape)
      .background(background)
      .border(1.5.dp, border, CircleShape)
      .padding(horizontal = 6.dp, vertical = 3.dp)
      .semantics { contentDescription = words },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon carries no description of its own. The Row's words already name the whole chip, so
    // a screen reader reads it once.
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = onColor)
    Spacer(Modifier.width(2.dp))
    // A single line keeps a large count from wrapping; the chip widens instead.
    Text(
      text = count.toString(),
      color = onColor,
      maxLines = 1,
      style = MaterialTheme.typography.labelMedium,
    )
  }
}

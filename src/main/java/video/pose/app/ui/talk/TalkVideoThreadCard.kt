package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.comparisons.compareBy
import video.pose.app.album.threads.CardPreview
import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.album.threads.clockOf
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Prefix of video-thread keys in mixed row lists. */
internal const val VIDEO_THREAD_KEY_PREFIX = "vt:"

/**
 * A video-thread card in a talk. Tapping the card body calls [onOpen]; when the
 * card has a preview recording, a round button beside it calls [onPlay].
 */
@Composable
fun TalkVideoThreadCard(
  card: VideoThreadCardModel,
  picture: (suspend () -> TalkPicture?)?,
  onOpen: () -> Unit,
  onPlay: () -> Unit,
) {
  val previewLine = cardPreviewLine(card.preview)
  val commentsCd = t("{n} comments", "{n} 条评论", "n" to card.liveCount)
  // A count of zero or below counts as no unread: there is no badge and no unread part in the
  // description.
  val unreadRead = card.unread?.takeIf { it > 0 }
  val unreadCd = unreadRead?.let {
    t("{n} unread", "{n} 条未读", "n" to it)
  }
  val cardCd = listOfNotNull(
    card.title.takeIf { it.isNotEmpty() },
    previewLine,
    commentsCd,
    unreadCd,
  ).joinToString(", ")
  Row(
    modifier = Modifier
      .clip(TalkCardShape)
      .background(Pose.surface)
      .border(1.5.dp, Pose.surfaceBorder, TalkCardShape)
      .clickable(role = Role.Button, onClick = onOpen)
      .semantics { contentDescription = cardCd }
      .padding(8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Thumbnail: the loaded picture, or a movie icon while there is none.
    Box(
      modifier = Modifier
        .width(88.dp)
        .height(56.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(Pose.sunken),
      contentAlignment = Alignment.Center,
    ) {
      // Keyed by threadId, so a different thread starts from the movie icon and loads again.
      val pic = remember(card.threadId) { mutableStateOf<TalkPicture?>(null) }
      LaunchedEffect(card.threadId) {
        // A failed load leaves the picture null, so the movie icon stays.
        pic.value = runCatching { picture?.invoke() }.getOrNull()
      }
      val p = pic.value
      if (p != null) {
        TalkFramedPicture(p)
      } else {
        Icon(
          Icons.Rounded.Movie,
          contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = Pose.textDisabled,
        )
      }
    }
    Spacer(Modifier.width(10.dp))
    Column(
      modifier = Modifier.widthIn(max = 170.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      if (card.title.isNotEmpty()) {
        Text(
          text = card.title,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.titleSmall,
          color = Pose.textPrimary,
        )
      }
      Text(
        text = previewLine,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
        color = Pose.textSecondary,
      )
      Spacer(Modifier.height(2.dp))
      val unread = unreadRead
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          text = commentsCd,
          style = MaterialTheme.typography.labelMedium,
          color = Pose.primary,
        )
        if (unread != null) {
          Spacer(Modifier.width(6.dp))
          // Unread count badge.
          Box(
            modifier = Modifier.clip(CircleShape).background(Pose.primary).padding(horizontal = 6.dp, vertical = 1.dp),
            contentAlignment = Alignment.TopStart,
          ) {
            Text(
              text = unread.toString(),
              style = MaterialTheme.typography.labelSmall,
              color = Pose.onPrimary,
            )
          }
        }
      }
    }
    // Play button, a separate tap target beside the card body.
    if (card.previewRecording != null) {
      Spacer(Modifier.width(4.dp))
      Box(
        modifier = Modifier
          .size(48.dp)
          .clip(CircleShape)
          .clickable(role = Role.Button, onClick = onPlay)
          .semantics { contentDescription = t("Play", "播放") },
        contentAlignment = Alignment.Center,
      ) {
        // A voice-comment preview shows a mic; every other preview shows a play arrow.
        Icon(
          imageVector = when (card.preview) {
            is CardPreview.VoiceComment -> Icons.Rounded.Mic
            else -> Icons.Rounded.PlayArrow
          },
          contentDescription = null,
          modifier = Modifier.size(24.dp),
          tint = Pose.primary,
        )
      }
    }
  }
}

/**
 * The preview line of a video-thread card: the author (if not blank) and a
 * description of the preview content, joined by " · "; empty parts are left out.
 */
internal fun cardPreviewLine(p: CardPreview): String {
  val author = p.author?.takeIf { it.isNotBlank() }
  val content = when (p) {
    // Newlines collapse to spaces; a blank text on a drawing shows the ✎ mark alone.
    is CardPreview.Text ->
      p.text.replace('\n', ' ').ifBlank { if (p.drawing) "✎" else "" }
    is CardPreview.VoiceComment ->
      "${t("Voice comment", "语音评论")} · ${clockOf(p.durationMs)}"
    is CardPreview.Voiceover ->
      "${t("Voice-over", "讲解")} · ${clockOf(p.durationMs)}"
    is CardPreview.Feedback ->
      // Range start → end (microseconds to milliseconds), then the total duration.
      "${t("Feedback video", "反馈视频")} · ${clockOf(p.startUs / 1_000)} → ${clockOf(p.endUs / 1_000)} · ${clockOf(p.durationMs)}"
    is CardPreview.Pending -> ""
  }
  // Example: author "A" with text "hi" gives "A · hi". A Pending preview with no author gives "".
  return listOfNotNull(author, content.takeIf { it.isNotEmpty() }).joinToString(" · ")
}

/**
 * Bucket video-thread cards into the slots between row seqs.
 * slot[i] sits before rowSeqs[i]; the last slot holds the cards newer than every
 * row. Returns rowSeqs.size+1 buckets, each sorted by (activitySeq, threadId).
 *
 * Unless the history is complete (or the floor is 0), cards older than the
 * history floor, or without a floor not newer than the first known row seq,
 * are left out.
 */
internal fun placeVideoThreadCards(
  rowSeqs: List<Long?>,
  cards: List<VideoThreadCardModel>,
  historyComplete: Boolean = true,
  historyFloorSeq: Long? = null
): List<List<VideoThreadCardModel>> {
  val firstRowSeq = rowSeqs.firstOrNull { it != null }
  // Keep only the newest card per thread.
  val dedup = cards.groupBy { it.threadId }.values.map {
    // groupBy never makes an empty group, so maxBy always finds a card. On equal activitySeq the
    // first card in input order wins.
    it.maxBy { c -> c.activitySeq }
  }.filter { card ->
    historyComplete || when {
      // With no floor, a card is kept only if it is strictly newer than the first known row seq.
      // If no row has a seq, every card is dropped.
      historyFloorSeq == null -> firstRowSeq != null && card.activitySeq > firstRowSeq
      // A floor of 0 keeps every card.
      historyFloorSeq == 0L -> true
      else -> card.activitySeq >= historyFloorSeq
    }
  }
  val sorted = dedup.sortedWith(
    compareBy({ it.activitySeq }, { it.threadId })
  )
  val slots = List(rowSeqs.size + 1) { mutableListOf<VideoThreadCardModel>() }
  var i = 0
  for (r in rowSeqs.indices) {
    val below = rowSeqs[r] ?: continue
    // A card goes before a row only when its activitySeq is strictly lower, so a card with the
    // same seq as a row lands after that row. Rows with a null seq are skipped, so their slot
    // stays empty and their cards move to the next row that has a seq.
    while (i < sorted.size && sorted[i].activitySeq < below) {
      slots[r].add(sorted[i]); i++
    }
  }
  while (i < sorted.size) {
    // Everything at or above the last known row seq, or every kept card when no row has a seq,
    // goes into the final slot.
    slots[rowSeqs.size].add(sorted[i]); i++
  }
  return slots
}

/**
 * The index to scroll to after the keys changed, when the previous top key was
 * a video-thread key and the key that followed it is no longer directly after
 * it; null when no correction is needed.
 */
internal fun bumpScrollCorrection(prev: TalkViewAnchor?, newKeys: List<String>): Int? {
  prev ?: return null
  val topKey = prev.firstKey ?: return null
  val bottomKey = prev.nextKey ?: return null
  if (!topKey.startsWith(VIDEO_THREAD_KEY_PREFIX)) return null
  val newBottom = newKeys.indexOf(bottomKey)
  // If the following key is gone, there is nothing to anchor to, so no correction is made.
  if (newBottom < 0) return null
  val newTop = newKeys.indexOf(topKey)
  // Example: the previous top was "vt:…" followed by key K. If the new list still has the card
  // right before K, nothing moves. Otherwise the list scrolls to K's new index, so the row that
  // was under the card stays on screen.
  if (newTop >= 0 && newTop + 1 == newBottom) return null
  return newBottom
}

/*
 * Draws a single-row strip that shows one comment of a video, with arrows that step through the
 * comments and a tap target that opens the full list. The strip takes the items from CommentsState
 * and passes them, with the playback position and the id last stepped to, to railItem to choose
 * the shown comment; stepByMoment then finds its neighbours. Arrow taps and the accessibility
 * actions both go through one handler that records the stepped id and asks the caller to seek. The
 * frame chip and the middle text read from the same shown comment.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Each kind gets one line of text: TEXT falls back to an empty string when its text is null,
 * drawings and voice notes prefer their own text over a localized label, and the other kinds
 * always show a fixed label even if they carry text. Because the when is used as an expression
 * with no else, a new CommentKind value will not compile until it gets a branch here.
 */
internal fun railText(item: CommentItem): String = when (item.kind) {
    CommentKind.TEXT -> item.text.orEmpty()
    CommentKind.MARK -> t("Marked", "已标记")
    CommentKind.DRAWING, CommentKind.WHOLE_DRAWING -> item.text ?: t("Drawing", "绘图")
    CommentKind.VOICE_NOTE -> item.text ?: t("Voice note", "语音评论")
    CommentKind.VOICE_OVER -> t("Voice-over", "讲解")
    CommentKind.FEEDBACK_VIDEO -> t("Feedback video", "反馈视频")
}

/** The one-line comment strip: previous arrow, the shown comment with its
 *  frame chip, next arrow. Nothing is drawn when there are no comments. */
@Composable
fun CommentRail(
    key: VideoKey,
    comments: CommentsState,
    positionMs: Long,
    frames: CommentFrames,
    onSeek: (CommentItem) -> Unit,
    onOpen: (CommentItem?) -> Unit,
    modifier: Modifier = Modifier,
    // When true the rail is drawn without its rounded card around it.
    compact: Boolean = false,
) {
    // The check is on rows, not on items, so the rail is drawn whenever rows exist.
    if (comments.rows.isEmpty()) return
    // The id of the comment last stepped to with the arrows, if any.
    var shownId by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on the comments object, so items is read again only when a different CommentsState
    // arrives.
    val all = remember(comments) { comments.items }
    // The choice is recomputed as playback moves or after an arrow step; shownId is kept in
    // saveable state, so it lasts across configuration changes.
    val shown = remember(all, positionMs, shownId) { railItem(all, positionMs, shownId) }
    // Both neighbours are keyed on shown, and the last argument gives the direction (-1 back, 1
    // forward). A null result means there is no comment that way and disables that arrow.
    val prev = remember(all, positionMs, shown) { stepByMoment(all, positionMs, shown?.id, -1) }
    val next = remember(all, positionMs, shown) { stepByMoment(all, positionMs, shown?.id, 1) }
    // A null target is ignored, so a disabled direction does nothing. The id is stored before
    // onSeek so that the next composition picks the stepped comment.
    val go: (CommentItem?) -> Unit = remember(onSeek) {
        { item -> if (item != null) { shownId = item.id; onSeek(item) } }
    }
    val barShape = RoundedCornerShape(16.dp)
    // In compact mode this is an empty Modifier. Otherwise the padding comes before clip, so the
    // rounded card is inset from the row's edges.
    val shape = if (compact) Modifier else Modifier
        .padding(horizontal = 8.dp)
        .clip(barShape)
        .background(Pose.sunken)
        .border(1.5.dp, Pose.outline, barShape)
    Row(
        modifier = modifier.fillMaxWidth().then(shape).heightIn(min = 56.dp)
            .semantics {
                // Each action returns whether a target existed, which lets the accessibility
                // service report failure at either end of the list.
                customActions = listOf(
                    CustomAccessibilityAction(t("Previous comment", "上一条评论")) {
                        go(prev); prev != null
                    },
                    CustomAccessibilityAction(t("Next comment", "下一条评论")) {
                        go(next); next != null
                    },
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RailArrow(previous = true, enabled = prev != null, onClick = { go(prev) })

        // The weight gives the middle all the width that the arrows and the chip leave. onOpen may
        // receive null when no comment is shown.
        RailMiddle(shown, comments.count, Modifier.weight(1f), { onOpen(shown) })

        // The picture of the frame the shown comment is anchored to.
        if (shown != null) {
            // The picture is looked up by video key and by the comment's moment.
            val bitmap = rememberChipPicture(frames, key, shown.moment)
            val lines = chipLabel(shown.anchor)
            val spoken = chipSpoken(shown.anchor)
            // The chip is only tappable when its anchor has an atMs; otherwise null is passed and
            // it stays inert.
            FrameChip(
                bitmap,
                lines,
                spoken,
                if (shown.anchor.atMs != null) {
                    { onOpen(shown) }
                } else null,
            )
        }

        RailArrow(previous = false, enabled = next != null, onClick = { go(next) })
    }
}

@Composable
private fun RailMiddle(shown: CommentItem?, count: Int, modifier: Modifier, onOpen: () -> Unit) {
    // The count fills the {n} slot, so a rail with 3 comments is announced as "Open comments, 3".
    val spoken = t("Open comments, {n}", "打开评论，{n} 条", "n" to count)
    Row(
        modifier = modifier.heightIn(min = 48.dp)
            .clickable(
                onClickLabel = t("Open comments", "打开评论"),
                onClick = onOpen,
            )
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the avatar and text into this one node, so assistive
                // tools hear a single label for the whole middle.
                contentDescription = spoken
            }
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no comment chosen, only a generic "Comments" label fills the space.
        if (shown == null) {
            Text(
                t("Comments", "评论"),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Avatar(shown.author, 26)
            // The weighted box lets long comment text ellipsize on one line instead of pushing the
            // row wider.
            Box(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(
                    text = railText(shown),
                    color = Pose.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}

@Composable
private fun RailArrow(previous: Boolean, enabled: Boolean, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp),
        enabled = enabled,
    ) {
        Icon(
            if (previous) Icons.Rounded.ChevronLeft else Icons.Rounded.ChevronRight,
            contentDescription = if (previous) {
                t("Previous comment", "上一条评论")
            } else {
                t("Next comment", "下一条评论")
            },
            // Arrows that end nowhere say so by going quiet.
            tint = if (enabled) Pose.textSecondary else Pose.textDisabled,
        )
    }
}

/** The author's initial in a circle of [sizeDp]; an empty name leaves it blank. */
@Composable
internal fun Avatar(name: String, sizeDp: Int) {
    // sizeDp is the circle's diameter; RailMiddle passes 26.
    Box(Modifier.size(sizeDp.dp).clip(CircleShape).background(Pose.primaryTint), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), style = MaterialTheme.typography.labelLarge, color = Pose.primary)
    }
}

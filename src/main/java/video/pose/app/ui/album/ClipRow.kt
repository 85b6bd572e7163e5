/*
 * Renders one recording as a list row: a thumbnail with status overlays, a title column with tag,
 * trim and audio glyphs, duration or import text, and an optional review line. The row may also
 * end with a selection glyph, and an optional first-mark line can sit beneath it. ClipRow lays the
 * row out, LiveStateMark feeds the thumbnail's state mark from the live transfer-speed flow, and
 * MarkLine draws the mark strip. Widths for the title metadata and the review line are measured
 * with a TextMeasurer before layout, so each piece's share of the row is fixed up front. Whether
 * `selected` is null switches every tap target between opening and toggling.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviewMark
import video.pose.app.album.noTransferSpeeds
import video.pose.app.ui.joinNames
import video.pose.app.ui.media.MediaStarBadge
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Test tag of the voice-over mic in a [ClipRow]'s review line. */
const val ClipRowMicTag = "clipRowMic"

/** Centered line height with the font padding trimmed on both edges. */
private val TRIMMED_LINE = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/** The width the title always keeps beside the metadata. */
private val MinTitleWidth = 48.dp
/**
 * A tag whose width cap falls below this is not shown at all, rather than being squeezed to a
 * sliver.
 */
private val MinTagWidth = 24.dp // narrower than this the tag is dropped
/**
 * The thumbnail box is this wide, and MarkLine's start indent adds it so the mark strip lines up
 * with the title column.
 */
val RowThumbWidth = 88.dp
val RowThumbHeight = 56.dp
/**
 * Used both as the title column's start padding and in MarkLine's indent; the two must stay equal
 * to keep the mark strip aligned.
 */
private val RowThumbGap = 14.dp
/**
 * The voice-over mic and the gap after it are subtracted from the review line's width budget, so
 * they must match the drawn icon and spacer.
 */
private val reviewMicSize = 16.dp
private val badgeGap = 4.dp

/** Whether the first two characters of [text] fit in [budgetPx] (all of it, when shorter). */
private fun showsTwoCharacters(measurer: TextMeasurer, text: String, style: TextStyle, budgetPx: Int): Boolean =
    measurer.measure(text.take(2), style, maxLines = 1).size.width <= budgetPx

/** One recording in a vertical list.
 *
 *  With [selected] non-null the row is a bulk-select row: tap toggles instead of
 *  opening it, and the row ends with a radio-check glyph carrying the state. */
@Composable
fun ClipRow(
    clip: Clip,
    facts: TrainingRowFacts,
    onOpen: () -> Unit,
    onOpenAt: (() -> Unit)?,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean? = null, // null = normal mode; true/false = bulk-select rows
    onSelect: () -> Unit = {},
    speeds: StateFlow<Map<ClipKey, Long>> = noTransferSpeeds,
    /** The thumbnail's frames (default: no frames). */
    frames: ClipFrames = NoClipFrames,
    /** The review line (default: built from the facts' note, if any). */
    detail: ClipReviewLine? = facts.note?.let { ClipReviewLine(emptyList(), it, false) },
) = Column(modifier.fillMaxWidth()) {  // the mark line sits below the row
    // In select mode every tap toggles the selection instead of opening the clip.
    val primary = if (selected != null) onSelect else onOpen
    // The whole row takes taps and long presses; `primary` is onSelect in bulk-select mode and
    // onOpen otherwise.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = Pose.rowThumb)
            .combinedClickable(onLongClick = onLongPress, onClick = primary)
            .semantics {
                contentDescription = clipCaption(clip)
                // `this.` is needed because the `selected` parameter shadows the semantics
                // property; the state is only exposed in select mode.
                if (selected != null) this.selected = selected
            }
            .padding(horizontal = Pose.gutter, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail has its own click target and description but calls the same `primary`
        // action as the row.
        Box(
            Modifier.size(RowThumbWidth, RowThumbHeight)
                .clip(RoundedCornerShape(8.dp)).background(Pose.surface)
                .clickable(onClick = primary)
                .semantics {
                    contentDescription = clipChip(clip)
                },
            contentAlignment = Alignment.Center,
        ) {
            Thumbnail(clip, RowThumbWidth, frames)
            if (facts.favorite) MediaStarBadge(Modifier.align(Alignment.TopEnd).padding(3.dp))
            ImportRing(clip)
            // While recording, the top-start corner is taken by the REC chip drawn below, so the
            // state mark is skipped.
            if (!clip.recording) { // the REC label takes the corner while recording
                LiveStateMark(clip, speeds, clip.key, Modifier.align(Alignment.TopStart).padding(5.dp))
            }
            TransferSpeedLabel(speeds, clip.key, Modifier.align(Alignment.BottomStart).padding(5.dp))
            if (clip.recording) {
                Text(clipChip(clip), Modifier.align(Alignment.TopStart).padding(6.dp)
                    .clip(CircleShape).background(Pose.recordDot)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Pose.onRecord, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The column's max height scales with font scale, but never below 56dp; for example,
        // fontScale 1.5 gives 84dp, while 0.85 stays at 56dp.
        val fontScale = LocalDensity.current.fontScale
        Column(
            Modifier.weight(1f).padding(start = RowThumbGap)
                .heightIn(max = (56 * fontScale.coerceAtLeast(1f)).dp),
        ) {
            BoxWithConstraints {
                // The metadata reserves its measured width; the title fills the rest
                // and ellipsizes within it.
                val gap = 6.dp
                val measurer = rememberTextMeasurer()
                val meta = MaterialTheme.typography.bodyMedium.copy(
                    fontFeatureSettings = "tnum")
                val importLine = rememberImportLine(clip.importing)
                // This must choose the same text the trailing slot draws further down (REC, then
                // import line, then duration), so the reserved width matches what is shown.
                val metaText = if (clip.recording) "REC" else (importLine ?: facts.duration)
                // Each glyph reserves its 16dp size plus one row gap, the same spacing the inner
                // Row applies.
                val audioReserve = if (clip.audio) 16.dp + gap else 0.dp
                val trimReserve = if (facts.trimmed) 16.dp + gap else 0.dp
                val stripReserve = audioReserve + trimReserve
                // Null metadata reserves nothing; otherwise its measured pixel width converts to
                // dp plus a gap.
                val metaReserve = if (metaText == null) 0.dp
                    else with(LocalDensity.current) { measurer.measure(metaText, meta).size.width.toDp() } + gap
                // The tag may use what is left after the glyphs, metadata, the title's 48dp floor
                // and one gap, capped at 80dp. For example, maxWidth 240dp with audio and trim
                // (44dp) and metadata measuring 30dp (36dp) gives 240−80−48−6 = 106, capped to 80.
                // At maxWidth 150 the cap is 16dp, under MinTagWidth, so the tag is dropped.
                val tagCap = (maxWidth - (stripReserve + metaReserve) - MinTitleWidth - gap)
                    .coerceAtMost(80.dp)
                val tag = facts.tag?.takeIf { tagCap >= MinTagWidth }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The title takes the remaining weight and ellipsizes; a clock value, when
                    // present, is appended after " · ".
                    Text(facts.title + (facts.clock?.let { " · $it" } ?: ""), Modifier.weight(1f),
                        color = Pose.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.titleMedium.copy(
                            lineHeightStyle = TRIMMED_LINE))
                    if (tag != null) {
                        // The tag chip is limited to the computed cap and ellipsizes within it.
                        Text(tag, Modifier.widthIn(max = tagCap).clip(CircleShape)
                            .background(Pose.surface)
                            .semantics {
                                contentDescription = t("Tag: {words}", "标签：{words}",
                                    "words" to tag)
                            }
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                            color = Pose.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    if (facts.trimmed) {
                        Icon(Icons.Rounded.ContentCut, t("Trimmed", "已剪辑"), Modifier.size(16.dp),
                            tint = Pose.textSecondary)
                    }
                    if (clip.audio) AudioGlyph(Modifier, false, 16.dp, Pose.textSecondary)
                    if (clip.recording) {
                        Text("REC", color = Pose.recordDot, style = meta)
                    } else if (importLine != null) {
                        // The import text's colour depends on importTap(clip).
                        val chip = importChipStyled(importLine, Pose.textPrimary)
                        Text(chip, color = if (importTap(clip)) Pose.primary else Pose.textSecondary,
                            style = meta)
                    } else if (facts.duration != null) {
                        Text(facts.duration, color = Pose.textSecondary, style = meta)
                    }
                }
            }
            // The review line: optional mic, the reviewer's name (+N others), then
            // the comment; read by accessibility as one sentence.
            val line = detail
            if (line != null) {
                // A blank comment counts as no comment.
                val note = line.comment?.takeIf(String::isNotBlank)
                val name = line.name
                // The review line is only drawn when there is a name or a non-blank comment.
                if (name != null || note != null) {
                    // The spoken sentence joins the comment, the reviewer names and the voice-over
                    // flag with ", ", dropping any part that is absent.
                    val credit = listOfNotNull(note, line.reviewers.takeIf { it.isNotEmpty() }?.let {
                        t("reviewed by {names}", "{names} 已点评", "names" to joinNames(it))
                    }, if (line.voiceover) t("voice-over", "有讲解") else null)
                        .joinToString(", ")
                    // clearAndSetSemantics replaces the children's semantics, so the separate
                    // texts and the mic are announced only as this one sentence.
                    BoxWithConstraints(
                        Modifier.fillMaxWidth()
                            .clearAndSetSemantics { contentDescription = credit },
                    ) {
                        val after = MaterialTheme.typography.bodyMedium
                            .copy(lineHeightStyle = TRIMMED_LINE)
                        val measurer = rememberTextMeasurer()
                        val density = LocalDensity.current
                        val micPx = if (line.voiceover)
                            with(density) { (reviewMicSize + badgeGap).roundToPx() } else 0
                        // This is the pixel width available to name, overflow, divider and comment
                        // after the mic; it is clamped so the budgets below never go negative.
                        val fence = (constraints.maxWidth - micPx).coerceAtLeast(0)
                        // A zero or negative count of others shows no " +N" suffix.
                        val count = line.others.takeIf { it > 0 }
                        val overflow = count?.let { " +$it" }
                        val overflowPx = overflow?.let { measurer.measure(it, after, maxLines = 1).size.width } ?: 0
                        val divider = if (name != null && note != null) " · " else null
                        val dividerPx = divider?.let { measurer.measure(it, after, maxLines = 1).size.width } ?: 0
                        val namePx = name?.let { measurer.measure(it, after, maxLines = 1).size.width } ?: 0
                        // The comment only shows while at least two of its characters fit.
                        val nameShown = minOf(namePx, (fence - overflowPx - dividerPx).coerceAtLeast(0))
                        // The comment gets the leftover: 260−150−30−20 = 60px in the first case,
                        // and 0 in the second, so the comment is dropped there.
                        val noteBudget = (fence - nameShown - overflowPx - dividerPx).coerceAtLeast(0)
                        val noteShown = note?.takeIf { showsTwoCharacters(measurer, it, after, noteBudget) }
                        // The divider's width only counts against the slot when the comment is
                        // actually shown.
                        val slot = (fence - if (noteShown != null) dividerPx else 0).coerceAtLeast(0)
                        // The name group takes its natural width if that fits, otherwise the slot,
                        // but never less than the suffix. For example, min(180, max(30, 240)) =
                        // 180 with a comment shown; with the 400px name and no comment it is
                        // min(430, 260) = 260, filling the fence.
                        val groupPx = minOf(namePx + overflowPx, maxOf(overflowPx, slot))
                        val groupWidth = with(density) { groupPx.toDp() }

                        // Contents are pushed to the end; the mic sits first, next to the name.
                        Row(Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically) {
                            if (line.voiceover) {
                                Icon(Icons.Outlined.Mic, contentDescription = null, Modifier.size(reviewMicSize)
                                    .testTag(ClipRowMicTag),
                                    tint = Pose.textSecondary)
                                Spacer(Modifier.width(badgeGap))
                            }
                            if (name != null) {
                                // A fixed group width lets the name ellipsize while the " +N"
                                // suffix stays whole beside it.
                                Row(Modifier.width(groupWidth), horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top) {
                                    Text(name, Modifier.weight(1f),
                                        color = Pose.textPrimary, overflow = TextOverflow.Ellipsis,
                                        maxLines = 1, style = after)
                                    if (overflow != null) {
                                        Text(overflow, color = Pose.textPrimary,
                                            softWrap = false, maxLines = 1, style = after)
                                    }
                                }
                            }
                            // The divider is drawn only when the comment survives the width check,
                            // matching how `slot` was computed.
                            if (noteShown != null) {
                                if (divider != null) {
                                    Text(divider, color = Pose.textPrimary, softWrap = false,
                                        maxLines = 1, style = after)
                                }
                                // The comment takes whatever width remains after the fixed-width
                                // group and ellipsizes.
                                Text(noteShown, Modifier.weight(1f), color = Pose.textPrimary,
                                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                                    style = after)
                            } else if (name != null) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
        // Bulk-select rows end in a 48dp box whose own semantics carry the selected state.
        if (selected != null) {
            Box(
                Modifier.size(48.dp)
                    .semantics {
                        contentDescription = if (selected) t("Selected", "已选")
                        else t("Not selected", "未选")
                        this.selected = selected
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(if (selected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked, null,
                    Modifier.size(24.dp), tint = Pose.primary)
            }
        }
    }
    // Only the first mark is drawn, with the rest counted; in select mode its tap toggles
    // selection, otherwise it calls onOpenAt, which may be null.
    facts.firstMark?.let { MarkLine(it, facts.moreMarks, if (selected != null) onSelect else onOpenAt) }
}

/** The thumbnail's state mark, fed by the clip's live transfer speed. */
@Composable
private fun LiveStateMark(
    clip: Clip,
    speeds: StateFlow<Map<ClipKey, Long>>,
    key: ClipKey,
    modifier: Modifier = Modifier,
) {
    // remember keys the derived flow on `speeds` and `key`, so it is rebuilt only when either
    // changes; the rate starts at 0 until the flow emits.
    val rate by remember(speeds, key) { clipSpeedFlow(speeds, key) }.collectAsStateWithLifecycle(0L)
    Box(modifier) {
        // The mark shown is derived from both the clip and the current rate.
        StateMark(clipMark(clip, rate))
    }
}

/** The first review mark under a row, indented to the thumbnail's left edge;
 *  [more] counts the remaining marks. */
@Composable
private fun MarkLine(mark: ClipReviewMark, more: Int, onClick: (() -> Unit)?) {
    // The first non-blank line of the mark's text.
    val text = mark.text.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        .ifEmpty { t("Marked moment", "标记时刻") }
    // The start padding equals the row's gutter plus the thumbnail and its gap, so the strip
    // begins under the title column.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .padding(start = Pose.gutter + RowThumbWidth + RowThumbGap, end = Pose.gutter)
            .clip(RoundedCornerShape(12.dp)).background(Pose.surface)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics {
                contentDescription = t("Open at mark: {text}", "在此标记打开：{text}", "text" to text)
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Flag, null, Modifier.padding(start = 12.dp).size(14.dp),
            tint = Pose.textSecondary)
        Text(text, Modifier.weight(1f).padding(horizontal = 8.dp), color = Pose.textPrimary,
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
        // The "+N" count appears only when there are further marks, and it has its own spoken
        // description.
        if (more > 0) {
            Text("+$more",
                Modifier.semantics {
                    contentDescription = t("{more} more marks", "还有 {more} 个标记", "more" to more)
                },
                color = Pose.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        // The trailing play icon is tinted with the primary colour and has no content description
        // of its own.
        Icon(Icons.Rounded.PlayArrow, null, Modifier.padding(start = 6.dp, end = 12.dp).size(18.dp),
            tint = Pose.primary)
    }
}

/*
 * Turns a DaySummaryLink into a small tinted chip and its text. linkIcon picks an icon from the
 * link's kind and anchor. linkLabel builds the on-screen label, and linkMarkdownLabel builds a
 * clock-free variant of it for export. Both label functions take names from SummaryLabels lookups
 * and fall back to localized words from t when a lookup returns null. Run and Demo parts are
 * joined with " · ", and Message parts with a single space. LinkChip draws the icon and the
 * linkLabel text inside one 20dp capsule, optionally dimmed and struck through.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.captions.videoDocClock
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.RunAnchor
import video.pose.app.summary.daySummaryClock
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** Leading icon for each kind of link. */
internal fun linkIcon(link: DaySummaryLink, labels: SummaryLabels): ImageVector = when (link) {
    is DaySummaryLink.Run -> when (link.anchor) {
        // Only Run links map the doc-point anchor to the article icon; any anchor not listed falls
        // back to the play arrow.
        RunAnchor.DOC_POINT -> Icons.AutoMirrored.Rounded.Article
        RunAnchor.VOICEOVER -> Icons.Rounded.RecordVoiceOver
        RunAnchor.MARK -> Icons.Rounded.Flag
        RunAnchor.NOTE -> Icons.Rounded.EditNote
        else -> Icons.Rounded.PlayArrow
    }
    is DaySummaryLink.Demo -> when (link.anchor) {
        // Demo has no doc-point case, so that anchor falls through to the play-circle icon
        // together with any other unlisted anchor.
        RunAnchor.VOICEOVER -> Icons.Rounded.RecordVoiceOver
        RunAnchor.MARK -> Icons.Rounded.Flag
        RunAnchor.NOTE -> Icons.Rounded.EditNote
        else -> Icons.Rounded.PlayCircle
    }
    is DaySummaryLink.Message -> if (labels.message(link)?.voice == true) Icons.Rounded.Mic
    else Icons.Rounded.ChatBubbleOutline
}

/** Localized anchor word in Run/Demo labels; null for anchors without one. */
private fun anchorWord(anchor: RunAnchor): String? = when (anchor) {
    // Only these three anchors yield a leading word. For any other anchor, a Run label starts with
    // its title and a Demo label starts with "Public" instead.
    RunAnchor.VOICEOVER -> t("Narration", "讲解")
    RunAnchor.MARK -> t("Mark", "标记")
    RunAnchor.NOTE -> t("Note", "备注")
    else -> null
}

/** Anchors with a clock — narration and notes have no position. */
private fun timed(anchor: RunAnchor): Boolean =
    anchor != RunAnchor.VOICEOVER && anchor != RunAnchor.NOTE

/**
 * A Run with the MARK anchor, title "Standup" and atMs 65000 gives "Mark · Standup · " plus
 * videoDocClock(65000). A VOICEOVER Run prefers the voiceover creator over the title and never
 * gets a clock, because timed is false for it. A Demo with no anchor word and a null title gives
 * just "Public". A Demo with an anchor word and a null title puts "Public" second, as in "Mark ·
 * Public". Clocks are dropped when the time is zero or negative. A Message gives the sender or
 * "Message", then daySummaryClock only when sentAtMs is positive.
 */
internal fun linkLabel(link: DaySummaryLink, labels: SummaryLabels): String = when (link) {
    is DaySummaryLink.Run -> listOfNotNull(
        anchorWord(link.anchor),
        (if (link.anchor == RunAnchor.VOICEOVER)
            labels.voiceoverCreator(link) ?: labels.runTitle(link)
        else labels.runTitle(link)) ?: t("Recording", "录像"),
        if (link.atMs > 0 && timed(link.anchor)) videoDocClock(link.atMs) else null,
    ).joinToString(" · ")
    is DaySummaryLink.Demo -> listOfNotNull(
        anchorWord(link.anchor) ?: t("Public", "公众媒体"),
        labels.demoTitle(link)
            ?: t("Public", "公众媒体").takeIf { anchorWord(link.anchor) != null },
        if (link.atMs > 0 && timed(link.anchor)) videoDocClock(link.atMs) else null,
    ).joinToString(" · ")
    is DaySummaryLink.Message -> listOfNotNull(
        labels.message(link)?.sender ?: t("Message", "消息"),
        if (link.sentAtMs > 0) daySummaryClock(link.sentAtMs) else null,
    ).joinToString(" ")
}

/** Label for the markdown export: like [linkLabel], but Run and Demo labels
 *  carry no clock. */
internal fun linkMarkdownLabel(link: DaySummaryLink, labels: SummaryLabels): String = when (link) {
    is DaySummaryLink.Run ->
        if (link.anchor == RunAnchor.VOICEOVER) linkLabel(link, labels)
        else listOfNotNull(
            anchorWord(link.anchor),
            labels.runTitle(link) ?: t("Recording", "录像"),
        ).joinToString(" · ")
    is DaySummaryLink.Demo -> listOfNotNull(
        anchorWord(link.anchor) ?: t("Public", "公众媒体"),
        labels.demoTitle(link),
    ).joinToString(" · ")
    is DaySummaryLink.Message -> linkLabel(link, labels)
}

/**
 * A tinted capsule: icon + label. [struck] dims the chip and strikes
 * through its label.
 */
@Composable
fun LinkChip(
    link: DaySummaryLink,
    labels: SummaryLabels,
    modifier: Modifier = Modifier,
    struck: Boolean = false,
) {
    // The outer row carries the caller's modifier and applies alpha 0.6 to the whole capsule when
    // struck, so the icon and the text dim together.
    Row(
        modifier = modifier.then(if (struck) Modifier.alpha(0.6f) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The capsule itself: 20dp high, rounded, tinted.
        Row(
            modifier = Modifier
                .height(20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Pose.primaryTint)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the label text beside the icon already
            // carries the meaning.
            Icon(
                imageVector = linkIcon(link, labels),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Pose.onTint,
            )
            // The width cap is given as 168sp and converted to dp with the current density, so it
            // grows with the user's font scale alongside the 13sp text. Together with maxLines 1
            // and the ellipsis, this keeps long titles on one line inside the fixed 20dp capsule.
            Text(
                text = linkLabel(link, labels),
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Medium,
                    textDecoration = if (struck) TextDecoration.LineThrough else null,
                ),
                color = Pose.onTint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                // Cap the label width so long titles ellipsize.
                modifier = Modifier.widthIn(max = with(LocalDensity.current) { 168.sp.toDp() }),
            )
        }
    }
}

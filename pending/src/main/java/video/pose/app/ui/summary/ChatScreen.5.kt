package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import video.pose.app.captions.videoDocClock
import video.pose.app.summary.ChatCitation
import video.pose.app.summary.ChatTarget
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.daySummaryDateShort
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/** Kinds written by AI; their source rows carry an "AI-written" label. */
private val AI_WRITTEN = setOf("day_summary", "session_memory", "video_doc", "doc_point")

/** Kinds whose title is their own calendar day. */
private val DAY_KINDS = setOf("day_summary", "summary", "session_memory", "memory")

/** One source row; timed sources show the video clock. */
@Composable internal fun CitationRow(
    c: ChatCitation, target: ChatTarget?, labels: SummaryLabels, doors: ChatDoors, flashed: Boolean = false
) {
    val uri = LocalUriHandler.current
    // An explicit day wins; otherwise the day is derived from its start time.
    val citationDay = c.day ?: c.dayStartMs?.let { doors.dateOf(it) }
    val onTap: (() -> Unit)? = when {
        // Deleted source: there is nothing left to reopen.
        c.gone -> null
        // The first matching source wins: a web source opens its URL even if it also has a link or
        // day. Each tap handler is remembered per source, so recomposition keeps the same lambda.
        c.web != null -> remember(uri, c) { { uri.openUri(linkTarget(c.web)) } }
        c.link != null -> remember(doors, c) { { doors.openLink(c.link) } }
        c.dayStartMs != null -> remember(doors, c) { { doors.openDay(c.dayStartMs) } }
        else -> null
    }
    val day = citationDay
    // Day kinds are titled by their day. Other kinds fall back from a blank title to the link
    // label, then the web title, then empty text.
    val title = if (c.kind in DAY_KINDS && day != null) {
        dayCitationTitle(c.kind, day)
    } else c.title.ifBlank { c.link?.let { linkLabel(it, labels) } ?: c.web?.title.orEmpty() }
    val sub = when {
        c.gone -> t("Deleted", "已删除")
        c.web != null -> c.web.domain
        // An explicit sub label wins; the kind only decides when sub is null, so "aiWritten" can
        // label any kind.
        c.sub == "aiWritten" || (c.sub == null && c.kind in AI_WRITTEN) -> t("AI-written", "AI 写的")
        c.sub == "translated" || (c.sub == null && c.kind == "translation") -> t("Translation", "译文")
        else -> null
    }
    // The explicit time wins; otherwise Run and Demo links supply their own time, and other links
    // give none.
    val ms = c.atMs ?: (c.link as? DaySummaryLink.Run)?.atMs ?: (c.link as? DaySummaryLink.Demo)?.atMs
    // A zero or negative time shows no clock, and message links never show one, even when timed.
    val clock = ms?.takeIf { it > 0 && c.link !is DaySummaryLink.Message }?.let(::videoDocClock)
    val rowShape = RoundedCornerShape(8.dp)
    // Clickable comes before padding so the press area covers the whole 40dp-min row. Alpha comes
    // last so dimming covers all contents.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            // Clip so the flash background follows the rounded shape.
            .clip(rowShape)
            .background(if (flashed) Pose.primaryTint else Color.Transparent)
            .then(onTap?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier)
            .padding(vertical = 4.dp)
            .alpha(if (c.gone) 0.6f else 1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(c.n.toString(), color = Pose.primary,
            style = ChatType.small.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.widthIn(min = 14.dp))
        Icon(citationIcon(c, labels), null, tint = Pose.textSecondary, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = ChatType.row,
                color = Pose.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            sub?.let {
                Text(
                    it,
                    style = ChatType.small,
                    color = Pose.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The day, unless it is the target's own day or already the title.
        val visibleDay = day?.takeIf { it != target?.day && c.kind !in DAY_KINDS }
        visibleDay?.let {
            Text(
                text = daySummaryDateShort(it),
                style = ChatType.small,
                color = Pose.textSecondary,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
        when {
            // Only one trailing element shows, in this order: none for deleted, then the web icon,
            // then the clock, then the chevron.
            c.gone -> Unit // nothing to see — the row is already dimmed
            c.web != null -> Icon(
                Icons.AutoMirrored.Rounded.OpenInNew, null, tint = Pose.textSecondary,
                modifier = Modifier.padding(start = 6.dp).size(14.dp)
            )
            clock != null -> Text(
                text = clock,
                style = ChatType.small.copy(fontFeatureSettings = "tnum"),
                color = Pose.textSecondary,
                modifier = Modifier.padding(start = 8.dp)
            )
            // The chevron marks a tappable row that has no web icon or clock; message links get
            // none.
            onTap != null && c.link !is DaySummaryLink.Message -> Icon(
                Icons.Rounded.ChevronRight, null, tint = Pose.textSecondary,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

/*
 * Renders one day's summary as a scrolling page. SummaryPage turns the day's content, the optional
 * banner and the translating flag into a flat list of PageRow descriptors, then PageRowItem draws
 * each descriptor with a private composable. The live page state (updating, offline, stale,
 * counts, language) is not part of that list; it is passed to every row and read when the row is
 * drawn. MetaLine chooses the status text and the update or fold-in action, Overview collapses
 * long text to four lines, and HangingRow with PointText lays out bulleted points with an inline
 * link chip. Footer shows counts, transcription status, the language picker and the notice.
 */
package video.pose.app.ui.summary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit

import java.time.LocalDate

import video.pose.app.captions.CAPTION_MENU_LANGUAGES
import video.pose.app.captions.captionLanguageName
import video.pose.app.summary.DaySummaryContent
import video.pose.app.summary.DaySummaryLink
import video.pose.app.summary.DaySummaryPage
import video.pose.app.summary.DaySummaryPoint
import video.pose.app.summary.SummaryTabState
import video.pose.app.summary.daySummaryCountsText
import video.pose.app.summary.daySummaryEditedBy
import video.pose.app.summary.daySummaryNotice
import video.pose.app.summary.daySummaryUpdatedAt
import video.pose.app.summary.endsCjk
import video.pose.app.ui.home.phoneColor
import video.pose.app.ui.rememberEtaReading
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * Inline-content ids used by PointText; each id passed to appendInlineContent must match a key in
 * its inlineContent map, or nothing is drawn in that slot.
 */
private const val CHIP = "chip"
private const val GAP = "gap"

/** Text style for state messages. */
@Composable
fun stateText(): TextStyle = SummaryType.base(16.sp, 24.sp)

/** Renders one day's summary page as a lazy list of rows. */
@Composable
fun SummaryPage(
    state: SummaryTabState,
    page: DaySummaryPage,
    labels: SummaryLabels,
    language: String?,
    onLanguage: (String?) -> Unit,
    open: (DaySummaryLink) -> Unit,
    banner: Banner?,
    translating: Boolean,
    offline: Boolean,
    wide: Boolean,
    /** Called by the meta line's update action. */
    onUpdate: () -> Unit,
    onFoldIn: (() -> Unit)? = null,
) {
    // Only content, banner and translating decide which rows exist, so the list is rebuilt only
    // when one of those changes; other page fields reach the rows through PageRowItem.
    val content = page.content
    val rows = remember(content, banner, translating) {
        buildList {
            if (banner != null) add(PageRow.Notice(banner))
            if (translating) add(PageRow.Translating)
            add(PageRow.Title)
            add(PageRow.Meta)
            add(PageRow.Overview)
            if (content.points.isNotEmpty()) {
                add(PageRow.Section(t("Key points", "要点")))
                // Each point gets an id p0, p1 and so on, and a flag that is true only for index
                // 0.
                content.points.forEachIndexed { i, p -> add(PageRow.Point(p, "p$i", i == 0)) }
            }
            if (content.people.isNotEmpty()) {
                add(PageRow.Section(t("By person", "按人")))

                content.people.forEachIndexed { i, p ->
                    add(PageRow.Person(p.name, i == 0))
                    // Person points get ids of the form q<person>.<point>; for example, the third
                    // point of the second person is q1.2.
                    p.points.forEachIndexed { j, q -> add(PageRow.PersonPoint(q, "q$i.$j")) }
                }
            }
            if (content.actions.isNotEmpty()) {
                add(PageRow.Section(t("Next practice", "下次练习")))
                // Actions are numbered from 1, so the action at index 0 shows the marker 1.
                content.actions.forEachIndexed { i, a -> add(PageRow.Action(i + 1, a)) }
            }
            // The Sources heading and the footer are added on every page, even when there are no
            // points, people or actions.
            add(PageRow.Section(t("Sources", "来源")))
            add(PageRow.Footer)
        }
    }
    // The scroll position is saved per day.
    val list = rememberSaveable(state.day?.startMs, saver = LazyListState.Saver) { LazyListState() }
    // widthIn caps the column at 720dp before fillMaxWidth, so the list fills narrow screens but
    // stays at 720dp on wide ones. The whole page is dimmed to 60% opacity while an update runs.
    LazyColumn(
        Modifier
            .fillMaxHeight()
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .alpha(if (page.updating) 0.6f else 1f),
        list,
    ) {
        items(rows) { row -> PageRowItem(
            row,
            content,
            wide,
            state,
            page,
            offline,
            onUpdate,
            onFoldIn,
            labels,
            open,
            language,
            onLanguage,
        ) }
    }
}

/** A notice row; it may carry an action button. */
@Composable
private fun BannerRow(banner: Banner) {
    // Shows the banner text beside a warning icon; the icon has no content description, so only
    // the text is announced.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),

        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.WarningAmber,

            null,

            Modifier.size(20.dp),

            tint = Pose.warning,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            banner.text,

            Modifier.weight(1f),

            color = Pose.textPrimary,

            style = SummaryType.base(15.sp, 20.sp),
        )
        // The button appears only when the banner has action text, and tapping it calls the
        // banner's onAction.
        banner.action?.let { action ->
            TextButton(banner.onAction) { Text(action) }
        }
    }
}

/**
 * One-line status row: a head text, an optional offline marker, and, for stale pages, an update or
 * fold-in action.
 */
@Composable
private fun MetaLine(
    state: SummaryTabState,
    page: DaySummaryPage,
    offline: Boolean,
    onUpdate: () -> Unit,
    onFoldIn: (() -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Updating takes precedence over edited, which takes precedence over the update time.
        val date = LocalDate.now(state.zone)
        val head = when {
            // While updating, a known progress value gives a progress line with an ETA whose
            // memory is keyed by the page version; with no progress value the plain Updating text
            // is shown.
            page.updating -> page.progress?.let {
                summaryProgressLine(
                    it,
                    rememberEtaReading("summary:meta:${page.version}", it),
                )
            } ?: t("Updating…", "更新中…")
            // If the edit time is missing, the update time is used instead.
            page.edited -> daySummaryEditedBy(page.editedBy, page.editedAt ?: page.updatedAt, date, state.zone)
            // A non-positive update time is treated as unknown, and no head text is shown.
            page.updatedAt > 0 -> daySummaryUpdatedAt(page.updatedAt, date, state.zone)
            else -> null
        }
        // For example, an updated page viewed offline reads "<updated text> · Offline". If both
        // parts are null the text is empty.
        Text(
            listOfNotNull(head, if (offline) t("Offline", "离线") else null)
                .joinToString(" · "),
            Modifier.weight(1f),
            color = Pose.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = SummaryType.meta(),
        )
        // For an edited page the action folds the new content in instead of regenerating.
        val fold = page.edited && onFoldIn != null
        // The action needs a stale page, no update in progress and a connection. Edited pages also
        // need a fold-in handler, so an edited page without onFoldIn shows no action at all, while
        // an unedited page always offers Update.
        if (page.stale && !page.updating && !offline && (fold || !page.edited)) {
            Text(" · ", color = Pose.textSecondary, style = SummaryType.meta())
            Text(
                t("New content", "有新内容"),

                color = Pose.textSecondary,

                style = SummaryType.meta(),
            )
            // The 44dp minimum height and the vertical padding keep a usable touch target while
            // the label stays in meta size.
            Text(
                if (fold) t("Add new", "补充") else t("Update", "更新"),

                Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(8.dp))

                    .clickable(role = Role.Button) { if (fold) onFoldIn?.invoke() else onUpdate() }

                    .padding(horizontal = 8.dp, vertical = 12.dp),

                color = Pose.primary,

                style = SummaryType.meta().copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

@Composable
private fun Overview(text: String) {
    // Both flags are keyed by the text, so new overview text starts collapsed. Only the expanded
    // flag is saved across recreation.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    var overflows by remember(text) { mutableStateOf(false) }
    Column(Modifier.padding(top = 12.dp)) {
        Text(
            text,

            color = Pose.textPrimary,

            maxLines = if (expanded) Int.MAX_VALUE else 4,

            overflow = TextOverflow.Ellipsis,

            style = SummaryType.overview(),
            // Overflow is only measured while collapsed, so the toggle stays once expanded.
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
        // The toggle appears only when the four-line collapsed text was cut off, or while
        // expanded, so it can collapse again.
        if (overflows || expanded) {
            Text(
                if (expanded) {
                    t("Less", "收起")
                } else {
                    t("More", "展开")
                },

                Modifier
                    .heightIn(min = 44.dp)

                    .clickable(role = Role.Button) { expanded = !expanded }

                    .padding(vertical = 12.dp),

                color = Pose.primary,

                style = SummaryType.meta().copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** A bulleted point row; tapping it opens the point's link. */
@Composable
private fun HangingRow(
    point: DaySummaryPoint,
    labels: SummaryLabels,
    open: (DaySummaryLink) -> Unit,
    style: TextStyle,
    line: TextUnit,
    modifier: Modifier = Modifier,
) {
    // The row is clickable only when the point has a link; without one it is a plain bulleted row.
    val link = point.link
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))

            .then(if (link != null) Modifier.clickable(role = Role.Button) { open(link) } else Modifier)

            .padding(vertical = 6.dp),

        verticalAlignment = Alignment.Top,
    ) {
        // The dot's box is one line tall, so the dot centers on the first line.
        Box(
            Modifier.width(18.dp).height(with(LocalDensity.current) { line.toDp() }),
            contentAlignment = Alignment.CenterStart,
        ) { Box(Modifier.size(6.dp).clip(CircleShape).background(Pose.textSecondary)) }
        // The text takes the remaining width to the right of the 18dp bullet column.
        PointText(point, labels, style, Modifier.weight(1f))
    }
}

/**
 * The link chip is laid out as inline content at the end of the paragraph, so long points wrap
 * around it. Its placeholder is sized from the measured label.
 */
@Composable
private fun PointText(
    point: DaySummaryPoint,
    labels: SummaryLabels,
    style: TextStyle,
    modifier: Modifier,
) {
    val link = point.link
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val chipStyle = SummaryType.chip()
    // A label exists only when there is a link, so points without links get no chip and no
    // placeholder.
    val label = link?.let { linkLabel(it, labels) }
    var chipSize: Placeholder? = null
    if (label != null) {
        // The label is measured on one line, with its width capped at 168sp converted to pixels.
        val width = measurer.measure(
            label,
            chipStyle,
            maxLines = 1,
            constraints = Constraints(maxWidth = with(density) { 168.sp.roundToPx() }),
        )
        // Reserve the label width plus a fixed 40dp.
        val reserved = with(density) { 40.dp.roundToPx() } + width.size.width
        // The placeholder is 20dp tall and centered on the text line, so the chip's box lines up
        // with the surrounding text.
        chipSize = Placeholder(
            width = with(density) { reserved.toSp() },
            height = with(density) { 20.dp.toSp() },
            placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
        )
    }
    val text = buildAnnotatedString {
        val lead = point.lead
        if (lead != null) {
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(lead) }
            // After CJK text a thin inline gap separates the lead; otherwise a space.
            if (endsCjk(lead)) appendInlineContent(GAP, "\u2009") else append(' ')
        }
        append(point.text)
        // A zero-width space lets the line break before the chip.
        if (label != null) {
            // Without this break opportunity, the last word and the chip would move to the next
            // line together.
            append('\u200B')

            appendInlineContent(CHIP, label)
        }
    }
    // Placeholder for the thin gap after a CJK lead.
    val gap = Placeholder(
        with(density) { 4.dp.toSp() },

        1.sp,

        PlaceholderVerticalAlign.TextCenter,
    )
    // GAP is always registered, even when no CJK lead uses it. CHIP is registered only when both a
    // link and a measured size exist.
    val inline = mapOf(
        GAP to InlineTextContent(gap) { Spacer(Modifier.fillMaxSize()) },
    ) + if (link != null && chipSize != null) {
        mapOf(CHIP to InlineTextContent(chipSize) {
            LinkChip(
                link,
                labels,
                Modifier.padding(start = 6.dp),
            )
        })
    } else {
        emptyMap()
    }
    // Text places the inline content in the placeholders, using the style passed in by the caller.
    Text(text, modifier, color = Pose.textPrimary, inlineContent = inline, style = style)
}

/**
 * The person's dot color comes from phoneColor for the name, drawn as a 10dp circle before the
 * name.
 */
@Composable
private fun PersonName(name: String, modifier: Modifier) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(phoneColor(name)))
        Spacer(Modifier.width(8.dp))
        Text(name, color = Pose.textPrimary, style = SummaryType.personName())
    }
}

/**
 * A numbered step: an outlined circle with the number in a 28dp-wide column, then the action text.
 */
@Composable
private fun ActionRow(number: Int, text: String, modifier: Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),

        verticalAlignment = Alignment.Top,
    ) {
        // The marker column is 24dp tall and centers the 20dp circle at its start edge, so the
        // number sits on the first line of the text.
        Box(
            Modifier.width(28.dp).height(24.dp),

            contentAlignment = Alignment.CenterStart,
        ) {
            Box(
                Modifier.size(20.dp).border(1.5.dp, Pose.textSecondary, CircleShape),

                contentAlignment = Alignment.Center,
            ) {
                Text(
                    number.toString(),

                    color = Pose.textSecondary,

                    style = SummaryType.base(13.sp, 17.sp, FontWeight.SemiBold),

                    textAlign = TextAlign.Center,
                )
            }
        }
        // Uses the point style, so an action reads like a point with a numbered marker.
        Text(text, Modifier.weight(1f), color = Pose.textPrimary, style = SummaryType.point())
    }
}

/** Counts, transcription status, the language picker and the notice. */
@Composable
private fun Footer(page: DaySummaryPage, language: String?, onLanguage: (String?) -> Unit) {
    Column(Modifier.padding(bottom = 24.dp), horizontalAlignment = Alignment.Start) {
        // The counts line is left out when there are no counts or when the formatted text is
        // blank.
        val meta = page.counts?.let { daySummaryCountsText(it) }?.takeIf { it.isNotBlank() }
        if (meta != null) {
            Text(meta, color = Pose.textSecondary, style = SummaryType.meta())
        }

        // A waiting count larger than the pending voice count shows the waiting line. Otherwise
        // any pending voice shows the warning line. For example, 3 and 1 shows waiting 3; 2 and 2
        // shows the voice warning; 0 and 0 shows neither.
        if (page.waiting > page.pendingVoice) {
            Text(
                t("Waiting for transcripts · {n}", "等待转写 · {n}", "n" to page.waiting),
                Modifier.padding(top = 4.dp),

                color = Pose.textSecondary,

                style = SummaryType.meta(),
            )
        } else if (page.pendingVoice > 0) {
            Text(
                t(
                    "{pendingVoice} voice messages still transcribing",
                    "还有 {pendingVoice} 条语音在转写",
                    "pendingVoice" to page.pendingVoice,
                ),

                Modifier.padding(top = 4.dp),

                color = Pose.warning,

                style = SummaryType.meta(),
            )
        }
        // The row's label names the language the page is shown in, while the bold item in the menu
        // marks the user's chosen language.
        LanguageRow(page.language, language, onLanguage)

        // The notice text is always the last line of the page.
        Text(daySummaryNotice(), color = Pose.textSecondary, style = SummaryType.notice())
    }
}

@Composable
private fun LanguageRow(shown: String?, chosen: String?, onLanguage: (String?) -> Unit) {
    // Whether the menu is open is remembered but not saved, so the menu closes on recreation.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // A missing code, or a code whose name is blank, shows as Original.
        val name = shown?.let(::captionLanguageName)?.takeIf { it.isNotBlank() }
            ?: t("Original", "原文")
        Text(
            "$name \u203A",

            Modifier
                .heightIn(min = 44.dp)

                .clickable(role = Role.Button) { open = true }

                .padding(vertical = 13.dp),

            color = Pose.primary,

            style = SummaryType.meta().copy(fontWeight = FontWeight.Medium),
        )
        // Every item closes the menu before reporting the choice.
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // Choosing the original passes null.
            DropdownMenuItem(
                text = { Text(t("Original", "原文"), fontWeight = if (chosen == null) FontWeight.SemiBold else null) },

                onClick = {
                    open = false

                    onLanguage(null)
                },
            )
            // One item for each code and label pair in CAPTION_MENU_LANGUAGES; the item whose code
            // equals the chosen language is bold.
            for ((code, label) in CAPTION_MENU_LANGUAGES) {
                DropdownMenuItem(
                    text = {
                        Text(
                            label,

                            fontWeight = if (chosen == code) FontWeight.SemiBold else null,
                        )
                    },

                    onClick = {
                        open = false

                        onLanguage(code)
                    },
                )
            }
        }
    }
}

/** One row of [SummaryPage]. */
@Composable
private fun PageRowItem(
    row: PageRow,
    content: DaySummaryContent,
    wide: Boolean,
    state: SummaryTabState,
    page: DaySummaryPage,
    offline: Boolean,
    onUpdate: () -> Unit,
    onFoldIn: (() -> Unit)?,
    labels: SummaryLabels,
    open: (DaySummaryLink) -> Unit,
    language: String?,
    onLanguage: (String?) -> Unit,
) {
    // Maps each row kind to its composable; every row kind listed here needs a branch, because the
    // when is exhaustive.
    when (row) {
        is PageRow.Notice -> BannerRow(row.banner)
        PageRow.Translating -> Text(t("Translating…", "翻译中…"), Modifier.padding(top = 12.dp), color = Pose.textSecondary, style = SummaryType.meta())
        PageRow.Title -> Text(content.title, Modifier.padding(top = 16.dp), color = Pose.textPrimary, style = SummaryType.headline(wide))
        PageRow.Meta -> MetaLine(state, page, offline, onUpdate, onFoldIn)
        PageRow.Overview -> Overview(content.overview)
        is PageRow.Section -> Text(row.text, Modifier.padding(top = 20.dp, bottom = 4.dp), color = Pose.textSecondary, style = SummaryType.section())
        is PageRow.Point -> HangingRow(row.point, labels, open, SummaryType.point(), 24.sp)
        is PageRow.Person -> PersonName(row.name, Modifier.padding(top = if (row.first) 0.dp else 8.dp))
        is PageRow.PersonPoint -> HangingRow(row.point, labels, open, SummaryType.personPoint(), 22.sp, Modifier.padding(start = 18.dp))
        is PageRow.Action -> ActionRow(row.number, row.text, Modifier)
        // The footer receives both the page and the chosen language, so the picker can show the
        // displayed language and the chosen one.
        PageRow.Footer -> Footer(page, language, onLanguage)
    }
}

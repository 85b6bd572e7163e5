/*
 * Draws the media-search screen's pieces: name-hit rows, result cards, the recent-search list and
 * the empty-result panel, plus the helpers that turn a MediaSearchItem into a headline, a subtitle
 * and an ordered list of hit lines. Data goes one way, from an item through cardTitle,
 * defaultSubtitle and hitLines into CardHead and HitLine. Taps go back out through the
 * MediaSearchActions callbacks, or in NoResult through model.update. Both highlighters take the
 * text runs produced by mediaHighlightQuery or mediaExcerptRuns and append them in order, styling
 * the runs flagged as hits. Every visible string goes through t with an English and a Chinese
 * form, and named placeholders such as {n} are filled from the given pairs.
 */
package video.pose.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.library.durationLabel
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The card and row composables of the media-search screen.
 */
@Composable
fun DefaultThumb(modifier: Modifier) {
    // Only paints the sunken colour, so the caller's modifier decides the size and shape of the
    // placeholder.
    Box(modifier.background(Pose.sunken))
}

/** The item's date, prefixed with a public marker for public items. */
fun defaultSubtitle(item: MediaSearchItem): String {
    // The locale comes from AppLanguage, but the zone is the device's. The same atMs can therefore
    // show a different day on devices set to different zones.
    val day =
        DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(AppLanguage.locale)
            .format(
                Instant
                    .ofEpochMilli(item.atMs)
                    .atZone(ZoneId.systemDefault())
            )
    // A public item yields the localized "Public" word, " · ", then the date; any other item
    // yields the date alone.
    return if (item.isPublic) t("Public", "公众媒体") + " · " + day else day
}

/**
 * The availability check runs once per Context because ctx is the remember key. The result is a
 * factory, not a recogniser, so each call of the lambda builds a new AndroidMediaRecogniser. Null
 * means mediaVoiceAvailable said no, which lets callers hide voice input.
 */
@Composable
internal fun rememberPlatformVoice(): (() -> MediaRecogniser)? {
    val ctx = LocalContext.current
    return remember(ctx) {
        if (mediaVoiceAvailable(ctx)) {
            { AndroidMediaRecogniser(ctx) }
        } else null
    }
}

// ─── name rows ─────────────────────────────────────────────────────────

@Composable
fun NameRow(hit: MediaNameHit, query: String, onClick: () -> Unit) {
    // The whole row is one click target, at least 48dp tall.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Folder hits get the folder glyph; every other hit gets the play glyph.
        Icon(
            if (hit.isFolder) {
                Icons.Rounded.Folder
            } else {
                Icons.Rounded.PlayCircle
            },
            null,
            Modifier.size(24.dp),
            tint = Pose.primary,
        )
        Spacer(Modifier.width(12.dp))
        // The weight uses fill = false, so the title takes only the width it needs, up to its
        // share of the free space. When a detail exists, that share is at most the title's half of
        // the space.
        Text(
            highlightedQuery(hit.title, query),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The detail is end-aligned and padded from the title, and it ellipsizes on its own line
        // limit.
        hit.detail?.let {
            Text(
                it,
                color = Pose.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f).padding(start = 12.dp),
            )
        }
        // Without a detail, this weighted spacer pushes the chevron to the end edge. With a
        // detail, the detail's own weight does that job.
        if (hit.detail == null) Spacer(Modifier.weight(1f))
        Icon(
            Icons.Rounded.ChevronRight,
            null,
            Modifier.size(20.dp),
            tint = Pose.textSecondary,
        )
    }
}

@Composable
fun highlightedQuery(
    text: String,
    query: String,
): AnnotatedString {
    // The colour is read here in composable scope, because the builder lambda below is not
    // composable.
    val hit = Pose.primary
    return buildAnnotatedString {
        // The runs are appended in the order returned, so the resulting text is exactly their
        // concatenation. Hit runs are semibold in the primary colour.
        for (run in mediaHighlightQuery(text, query)) {
            if (run.hit) {
                withStyle(
                    SpanStyle(color = hit, fontWeight = FontWeight.SemiBold)
                ) { append(run.text) }
            } else {
                append(run.text)
            }
        }
    }
}

@Composable
fun NoteLine(text: String) {
    // Secondary-coloured, gutter-padded text for notes between sections.
    Text(
        text,
        color = Pose.textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = Pose.gutter, vertical = 12.dp),
    )
}

@Composable
fun FailureRow(onRetry: () -> Unit) {
    // Only the Retry box is clickable, not the whole row. Its own 48dp minimum height keeps the
    // target large.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t("Search failed", "搜索失败"),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Box(
            Modifier.heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onRetry)
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                t("Retry", "重试"),
                color = Pose.primary,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// ─── result cards ──────────────────────────────────────────────────────

@Composable
fun HitsHead(count: Int) {
    // The count fills the {n} slot in whichever language t chooses.
    Text(
        t("{n} moments", "{n} 个片段", "n" to count),
        color = Pose.textSecondary,
        style = MaterialTheme.typography.labelMedium,
        modifier =
            Modifier.padding(
                start = Pose.gutter,
                top = 16.dp,
                end = Pose.gutter,
                bottom = 8.dp,
            ),
    )
}

@Composable
internal fun ResultCard(
    item: MediaSearchItem,
    thumbnail: @Composable (MediaSearchItem, Modifier) -> Unit,
    subtitle: String,
    actions: MediaSearchActions,
    query: String = "",
) {
    // Keyed on item.key, so the expanded flag resets when this slot shows an item with a different
    // key. Nothing in this card sets it back to false.
    var expanded by remember(item.key) { mutableStateOf(false) }
    // Title matches show on the title line; the card body lists the other
    // matches, time-ordered, three at a time until expanded.
    val hits = remember(item) { hitLines(item) }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Pose.surface),
    ) {
        CardHead(item, thumbnail, subtitle, actions, query)
        // Example: with 5 hits, a collapsed card shows the first 3 plus a "2 more" line, and
        // tapping that line shows all 5.
        val shown = if (expanded) hits else hits.take(3)
        // Each line reports both the card's item and its own match, so the handler can open the
        // item at that match.
        shown.forEach { m -> HitLine(m) { actions.onOpenHit(item, m) } }
        // The more line appears only while collapsed, and only when more than three hits exist.
        if (hits.size > 3 && !expanded) {
            MoreLine(hits.size - 3) {
                expanded = true
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

/** A card's hit lines: every non-title match, time-ordered (untimed first). */
fun hitLines(item: MediaSearchItem): List<MediaMatch> =
    item.matches
        .filterNot { it.field == "title" }
        .sortedWith(compareBy { it.t0Ms ?: -1L })

/**
 * A tap opens the item and a long press opens its menu; both cover the whole head row.
 */
@Composable
private fun CardHead(
    item: MediaSearchItem,
    thumbnail: @Composable (MediaSearchItem, Modifier) -> Unit,
    subtitle: String,
    actions: MediaSearchActions,
    query: String,
) {
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(
                role = Role.Button,
                onClick = { actions.onOpenItem(item) },
                onLongClick = { actions.onItemMenu(item) },
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail is clipped to a 72×48dp rounded box. The badge is drawn after it, so it
        // sits on top at the top-start corner.
        Box(
            Modifier.size(72.dp, 48.dp).clip(RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The slot gets full width and 48dp height, so whatever the caller draws fills the
            // box.
            thumbnail(item, Modifier.fillMaxWidth().height(48.dp))
            if (mediaFavorite(item)) {
                MediaStarBadge(Modifier.align(Alignment.TopStart).padding(3.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The globe icon precedes the title only for public items.
                if (item.isPublic) {
                    Icon(
                        Icons.Rounded.Public,
                        null,
                        Modifier.size(15.dp),
                        tint = Pose.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    highlightedQuery(cardTitle(item), query),
                    color = Pose.textPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The subtitle is highlighted with the query too, so a query word that appears in the
            // date or the public prefix is emphasised there as well.
            Text(
                highlightedQuery(subtitle, query),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The card's headline: the title, or the person and time of day when the
 *  title is blank. A public card with a person appends it to the title. */
fun cardTitle(item: MediaSearchItem): String {
    // Short localized time in the device's zone, used only when the title is missing.
    val time =
        java.time.format.DateTimeFormatter
            .ofLocalizedTime(java.time.format.FormatStyle.SHORT)
            .withLocale(video.pose.app.ui.AppLanguage.locale)
            .format(
                java.time.Instant
                    .ofEpochMilli(item.atMs)
                    .atZone(java.time.ZoneId.systemDefault())
            )
    // A blank title counts the same as no title.
    val title = item.title?.takeUnless { it.isBlank() }
    return when {
        // Example: with no title and a person, the headline is "<person> · <time>"; with no
        // person, it is just the time.
        title == null -> listOfNotNull(item.person, time).joinToString(" · ")
        // Example: a public item titled "Walk" with a person gives "Walk · <person>". A non-public
        // item shows only its title, even when it has a person.
        item.isPublic && item.person != null -> "$title · ${item.person}"
        else -> title
    }
}

@Composable
private fun HitLine(
    m: MediaMatch,
    onClick: () -> Unit,
) {
    // Each hit is its own 48dp-minimum click target, separate from the card head.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Matches without a start time skip the pill, so their text starts at the row edge.
        m.t0Ms?.let {
            TimePill(it)
            Spacer(Modifier.width(10.dp))
        }
        // Passage hits get a rounded tinted backing behind the excerpt. Clip comes before
        // background so the tint takes the rounded shape, and padding comes after so the text sits
        // inset within the tint.
        val passage = mediaIsPassageHit(m.marks)
        Text(
            highlighted(m),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier =
                Modifier
                    .weight(1f)
                    .then(
                        if (passage) {
                            Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Pose.primaryTint)
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        } else {
                            Modifier
                        }
                    ),
        )
        Spacer(Modifier.width(8.dp))
        // The kind label sits after a fixed 8dp gap. The excerpt's weight lets the label keep its
        // natural width.
        KindLabel(m.field)
    }
}

@Composable
private fun TimePill(ms: Long) {
    // A rounded tinted capsule with a play glyph and the formatted start offset.
    Row(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(Pose.primaryTint)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.PlayArrow,
            null,
            Modifier.size(12.dp),
            tint = Pose.primary,
        )
        Text(
            video.pose.app.ui.library
                .durationLabel(ms * 1000),
            color = Pose.primary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
        )
    }
}

/** One hit's kind glyph + plain-language word, shown at the end of each
 *  hit line so the user sees what kind of find it is. */
@Composable
private fun KindLabel(field: String) {
    // Destructures the result of kindWords for this field; its first part supplies the icon and
    // its second the word shown.
    val (g, text) = kindWords(field)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(g.icon, null, Modifier.size(13.dp), tint = Pose.textSecondary)
        Spacer(Modifier.width(2.dp))
        Text(
            text,
            color = Pose.textSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/** The hit's excerpt with the matched spans emphasised. A hit without marks
 *  is prefixed with a dimmed ≈. */
@Composable
private fun highlighted(m: MediaMatch): AnnotatedString {
    // Both colours are read before the non-composable builder runs.
    val hit = Pose.primary
    val quiet = Pose.textSecondary
    return buildAnnotatedString {
        // Only a match with an empty marks list gets the dimmed prefix. Marked matches start
        // straight with the excerpt.
        if (m.marks.isEmpty()) withStyle(SpanStyle(color = quiet)) { append("≈ ") }
        // mediaExcerptRuns splits the snippet by marks, and hit runs get the same emphasis as in
        // highlightedQuery.
        for (run in mediaExcerptRuns(m.snippet, m.marks)) {
            if (run.hit) {
                withStyle(
                    SpanStyle(color = hit, fontWeight = FontWeight.SemiBold)
                ) { append(run.text) }
            } else {
                append(run.text)
            }
        }
    }
}

@Composable
private fun MoreLine(
    n: Int,
    onClick: () -> Unit,
) {
    // A full-width, centred 48dp target whose label shows how many hits are hidden.
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            t("{n} more", "还有 {n} 个", "n" to n),
            color = Pose.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

// ─── recent searches ───────────────────────────────────────────────────

@Composable
fun RecentList(
    recents: List<String>,
    onPick: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
) {
    // An empty list renders nothing at all, not even the header or the Clear action.
    if (recents.isEmpty()) return
    LazyColumn(Modifier.fillMaxWidth()) {
        // The header has the fixed key "head". Each row is keyed by its query string, so the list
        // must hold distinct strings: LazyColumn rejects duplicate keys, and a query equal to
        // "head" would clash with the header.
        item(key = "head") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t("Recent", "最近搜索"),
                    color = Pose.textSecondary,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                // The Clear label keeps a 48dp minimum height and centres its text vertically
                // within it, so the small label still gives a full-size target.
                Text(
                    t("Clear", "清除"),
                    color = Pose.primary,
                    style = MaterialTheme.typography.labelLarge,
                    modifier =
                        Modifier
                            .heightIn(min = 48.dp)
                            .wrapContentHeight(Alignment.CenterVertically)
                            .clickable(role = Role.Button, onClick = onClear),
                )
            }
        }
        items(recents.size, key = { recents[it] }) { i ->
            val q = recents[i]
            // The query is captured per row, so the callbacks report the string that row shows.
            RecentRow(q, onPick = { onPick(q) }, onRemove = { onRemove(q) })
        }
    }
}

@Composable
private fun RecentRow(
    q: String,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // The row picks the query on tap. The trailing remove box has its own clickable, which handles
    // taps inside it instead of the row.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onPick)
            .padding(start = Pose.gutter),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.History, null, Modifier.size(20.dp), tint = Pose.textSecondary)
        Spacer(Modifier.width(14.dp))
        Text(
            q,
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The close icon has no description of its own, so this semantics block gives the box its
        // localized "Remove" label.
        Box(
            Modifier
                .size(48.dp)
                .clickable(role = Role.Button, onClick = onRemove)
                .semantics { contentDescription = t("Remove", "移除") },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Close, null, Modifier.size(18.dp), tint = Pose.textSecondary)
        }
    }
}

// ─── no results + ghost button ─────────────────────────────────────────

@Composable
internal fun NoResult(
    state: MediaSearchState,
    model: MediaSearchModel,
) {
    // Only the filters and the query are read from state. Every change goes through model.update.
    val f = state.filters
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = Pose.gutter, top = 40.dp, end = Pose.gutter),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank query gets the generic heading. Otherwise the query is trimmed and quoted, e.g.
        // "  cat " shows as “cat”.
        Text(
            if (state.query.isBlank()) {
                t("No results", "无结果")
            } else {
                t("No results for “{q}”", "没有找到「{q}」", "q" to state.query.trim())
            },
            color = Pose.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            t(
                "Try other words, or widen the scope",
                "换个说法，或扩大范围"
            ),
            color = Pose.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Shown only when the scope is narrower than all channels. It changes only the scope and
        // keeps the other filters.
        if (f.scope != MediaScope.ALL) {
            GhostButton(
                Icons.Rounded.Groups,
                t("Search all channels", "搜索所有频道"),
            ) { model.update { it.copy(scope = MediaScope.ALL) } }
        }
        // One button clears every filter but the scope.
        narrowedValue(f)?.let { narrowed ->
            GhostButton(
                Icons.Rounded.Close,
                "${t("Clear filters", "清除筛选")} · $narrowed",
            ) { model.update { it.copy(it.scope, false, null, null, null, null, null) } }
        }
    }
}

@Composable
private fun GhostButton(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
) {
    // Clip and border use the same 24dp shape, so the click ripple stays inside the pill outline.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .border(1.5.dp, Pose.surfaceBorder, RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = Pose.primary)
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = Pose.primary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/*
 * Renders the in-call caption transcript as a modal sheet with a title row, a caption mode picker
 * and a scrolling list of captions. `transcriptRows` turns the entries from `InCallCaptions` into
 * rows and marks where a speaker/time header starts. `EntryRow` draws each row, and
 * `FadeToCorrected` crossfades a tentative line to its settled form. `TranscriptList` keeps a
 * follow-the-tail flag that three parts read and write: a scroll-watching effect, a new-row effect
 * and a "Latest" button. Together they decide whether the view jumps to the newest line; when
 * there are no rows, a status message takes the list's place.
 */
package video.pose.app.ui.calls

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.filter
import video.pose.app.calls.CaptionMode
import video.pose.app.calls.CaptionTexts
import video.pose.app.calls.EntryState
import video.pose.app.calls.TranscriptEntry
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/* Add speaker attribution once a new speaker shows, or after a quiet gap. */
private const val SAME_SPEAKER_MS = 30_000L

/**
 * A `DateTimeFormatter` is immutable and thread-safe, so one shared instance serves every call to
 * `entryTime`.
 */
private val timeFormat: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss")

/** Local wall-clock time of [at], `HH:mm:ss` with a 24-hour clock. */
fun entryTime(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    timeFormat.format(Instant.ofEpochMilli(at).atZone(zone))

/** Collapse consecutive same-speaker entries (close in time) to one head. */
fun transcriptRows(entries: List<TranscriptEntry>): List<TranscriptRow> {
    // `prev` carries the previous entry across the `map` lambda, and `map` walks the list in
    // order, so each header decision depends on the entry just before it.
    var prev: TranscriptEntry? = null
    return entries.map { entry ->
        val p = prev
        // A header starts on the first entry, on a speaker change, or when the gap is strictly
        // more than 30 s. For example, speaker A at 0 ms and again at 20_000 ms gives no header, A
        // at 60_000 ms gives one (40_000 > 30_000), and a gap of exactly 30_000 ms gives none.
        val header = p == null || p.speaker != entry.speaker ||
            entry.at - p.at > SAME_SPEAKER_MS
        prev = entry
        TranscriptRow(entry, header)
    }
}

/* Segmented picker for the caption [mode]; tapping a segment calls [onMode]. */
@Composable
fun ModeSegments(
    mode: CaptionMode,
    onMode: (CaptionMode) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Display labels in English and Chinese.
    val labels = listOf(
        CaptionMode.ORIGINAL to t("Original", "\u539f\u6587"),
        CaptionMode.TRANSLATION to t("Translated", "\u8bd1\u6587"),
        CaptionMode.BILINGUAL to t("Bilingual", "\u53cc\u8bed"),
    )
    // Compact mode uses smaller corners, padding, height and font so the picker fits beside the
    // sheet title.
    val shape = RoundedCornerShape(if (compact) 10.dp else 12.dp)
    Row(
        modifier = modifier
            .clip(shape)
            .background(Pose.sunken)
            .padding(if (compact) 2.dp else 3.dp),
    ) {
        labels.forEach { (value, label) ->
            val selected = value == mode
            // With `fill = !compact`, compact segments are measured up to their weighted share but
            // may stay at their content width. Otherwise the three segments split the row width
            // evenly.
            Box(
                modifier = Modifier
                    .weight(if (compact) 0.0001f else 1f, fill = !compact)
                    .height(if (compact) 28.dp else 38.dp)
                    .clip(RoundedCornerShape(if (compact) 8.dp else 10.dp))
                    .background(if (selected) Pose.selected else Color.Transparent)
                    .then(
                        if (selected) {
                            // The border uses the same corner radius as the clip, so the outline
                            // follows the selected segment's rounded shape.
                            Modifier.border(2.5.dp, Pose.primary, RoundedCornerShape(if (compact) 8.dp else 10.dp))
                        } else {
                            Modifier
                        },
                    )
                    .clickable(role = Role.RadioButton) { onMode(value) }
                    .semantics {
                        // `this.` is needed because the local `selected` shadows the semantics
                        // property of the same name. The role is set again here so accessibility
                        // services see each segment as a radio button with its checked state.
                        this.selected = selected
                        role = Role.RadioButton
                    }
                    .padding(horizontal = if (compact) 10.dp else 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (selected) Pose.textPrimary else Pose.textSecondary,
                    fontSize = if (compact) 13.sp else 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/* Modal sheet with the full call transcript and a caption mode picker. */
@Composable
fun TranscriptSheet(captions: InCallCaptions, onDismiss: () -> Unit) {
    // Two thirds of the screen height, in dp; for example, an 800 dp tall screen gives a 528 dp
    // sheet.
    val tall = LocalConfiguration.current.screenHeightDp * 0.66f
    PoseModalSheet(onDismiss, Pose.surface) {
        Column(
            modifier = Modifier.fillMaxWidth().height(tall.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes weight 1f, which pushes the compact picker to the row's end.
                Text(
                    t("Transcript", "\u8f6c\u5f55"),
                    style = MaterialTheme.typography.titleMedium,
                    color = Pose.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                ModeSegments(captions.mode, captions.onMode, compact = true)
            }
            HorizontalDivider(color = Pose.divider)
            // Weight 1f gives the list all the height left under the header row and the divider.
            TranscriptList(captions, modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/** The scrolling caption list. */
@Composable
fun TranscriptList(
    captions: InCallCaptions,
    modifier: Modifier = Modifier,
) {
    // Rows are rebuilt only when the `entries` key changes by equality, not on every
    // recomposition.
    val rows = remember(captions.entries) { transcriptRows(captions.entries) }
    val state = rememberLazyListState()

    // Whether the list follows the live tail. Pausing it lets the user scroll
    // back through older lines without new lines pulling the view down.
    val density = LocalDensity.current
    // 80 dp in pixels: if the last row's bottom edge is at most this far past the viewport's end,
    // the list still counts as at the bottom.
    val nearBottomSlop = with(density) { 80.dp.toPx() }
    // Keyed on the row count because `rows` is captured and the index check uses `rows.lastIndex`.
    // `derivedStateOf` reads `layoutInfo`, so the value updates as the list scrolls. An empty list
    // counts as at the bottom; with a 200 px slop, a last row ending 50 px below the viewport
    // still counts.
    val atBottom by remember(rows.size) {
        derivedStateOf {
            val info = state.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()
            rows.isEmpty() ||
                (
                    lastVisible != null &&
                        lastVisible.index == rows.lastIndex &&
                        lastVisible.offset + lastVisible.size - info.viewportEndOffset <= nearBottomSlop
                    )
        }
    }
    // `true` means the list follows the newest line; the scroll watcher, the new-row effect and
    // the "Latest" button all read or set it.
    val tail = remember { mutableStateOf(true) }

    // Watch scrolling, the bottom position and the scroll offset to pause or
    // resume following the tail.
    LaunchedEffect(state, rows.size) {
        // Holds the position from the previous emission of an ongoing scroll; `Long.MIN_VALUE`
        // means there is no such emission.
        var settledPaused = Long.MIN_VALUE
        // Packs scrolling, at-bottom and a single position number into one value; for example,
        // index 3 at offset 120 gives 3_000_120. The filter drops emissions where the list is
        // neither scrolling nor at the bottom, so resting away from the bottom leaves the flag
        // unchanged.
        snapshotFlow {
            Triple(
                state.isScrollInProgress,
                atBottom,
                state.firstVisibleItemIndex * 1_000_000L + state.firstVisibleItemScrollOffset,
            )
        }.filter { (scrolling, bottom, _) -> scrolling || bottom }
            .collect { (scrolling, bottom, progress) ->
                when {
                    // Following is cleared only while a scroll is in progress, when the position
                    // differs from the previous scrolling emission, the list still counts as at
                    // the bottom, and the flag is currently set.
                    scrolling && progress != settledPaused && bottom && tail.value ->
                        tail.value = false
                    // Once scrolling stops with the list at the bottom, following resumes.
                    !scrolling && bottom -> tail.value = true
                }
                // The position is recorded only while scrolling and reset otherwise, so the
                // comparison above only looks within one gesture.
                settledPaused = if (scrolling) progress else Long.MIN_VALUE
            }
    }

    // Each new line scrolls the list to the bottom, but only while following
    // the tail.
    LaunchedEffect(rows.size) {
        // Runs on each change in row count; `scrollToItem` jumps without animation, and only while
        // following the tail.
        if (tail.value && rows.isNotEmpty()) {
            state.scrollToItem(rows.lastIndex)
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (rows.isEmpty()) {
            // Statuses are compared as literal strings. "Unavailable" is shown only if
            // `captionsLive` returns false for the current time; any other case falls through to
            // the waiting message.
            val message = when {
                captions.status == "starting" -> t("Starting captions\u2026", "\u5b57\u5e55\u542f\u52a8\u4e2d\u2026")
                // "Unavailable" only when no recognizer is actually running.
                captions.status == "unavailable" &&
                    !captionsLive(
                        captions.status,
                        captions.activityAt,
                        captions.activityStatus,
                        System.currentTimeMillis(),
                    ) -> t("Captions unavailable", "\u5b57\u5e55\u6682\u4e0d\u53ef\u7528")
                else -> t("Waiting for speech\u2026", "\u7b49\u5f85\u53d1\u8a00\u2026")
            }
            Text(
                message,
                modifier = Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.bodyMedium,
                color = Pose.textSecondary,
                textAlign = TextAlign.Center,
            )
        } else {
            // `Arrangement.Bottom` pins a short list to the bottom of the viewport, so the newest
            // line sits at the bottom even before the list fills the view.
            LazyColumn(
                state = state,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                // Keying by entry id keeps each row's identity while its text or state changes.
                // Lazy lists reject duplicate keys, so ids must be unique.
                itemsIndexed(rows, key = { _, r -> r.entry.id }) { _, row ->
                    EntryRow(row, captions)
                }
            }
        }

        // Scrolled away from the tail → offer to catch up.
        if (!tail.value && rows.isNotEmpty()) {
            // The same string serves as the visible label and the content description.
            val latest = "\u2193 " + t("Latest", "\u6700\u65b0")
            // Tapping sets the flag, and the effect at the end of `TranscriptList` then jumps to
            // the last row.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Pose.primary)
                    .clickable(role = Role.Button) { tail.value = true }
                    .semantics { contentDescription = latest }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text(
                    latest,
                    color = Pose.onPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }

    // Reacts only to the flag turning on, whether from the button or from scrolling back to the
    // bottom; turning it off does not scroll.
    LaunchedEffect(tail.value) {
        if (tail.value && rows.isNotEmpty()) state.scrollToItem(rows.lastIndex)
    }
}

/** One caption row — header + vertical original/translation text. */
@Composable
private fun EntryRow(row: TranscriptRow, captions: InCallCaptions) {
    val e = row.entry
    // Builds the row's primary text and optional secondary text from the entry's text, language
    // and translation, the `mine` flag and the current mode.
    val text = CaptionTexts.of(e.text, e.lang, e.tr, captions.mine, captions.mode)
    val tentative = e.state == EntryState.TENTATIVE

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (row.header) 12.dp else 0.dp),
    ) {
        // Header rows also get 12 dp of top padding, which visually groups consecutive lines under
        // one head.
        if (row.header) {
            Row(
                modifier = Modifier.padding(bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (e.speaker.isNotBlank()) {
                    Text(
                        e.speaker,
                        color = Pose.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                        maxLines = 1,
                    )
                }
                // Separate the time from a speaker name, if there is one.
                val timePrefix = if (e.speaker.isBlank()) "" else "  "
                // Tabular figures ("tnum") give every digit the same width, so timestamps line up
                // from row to row.
                Text(
                    timePrefix + entryTime(e.at),
                    color = Pose.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    style = MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"),
                )
            }
        }

        // Primary text in the active mode, the secondary underneath in muted
        // smaller text. A tentative line uses the secondary colour until it
        // settles.
        FadeToCorrected(corrected = !tentative, tentative = text, fixed = text) { shown, fixed ->
            Column(
                modifier = Modifier.padding(vertical = 1.dp),
            ) {
                // `fixed` is false while the entry is tentative, so unsettled text is drawn in the
                // secondary colour.
                Text(
                    shown.primary,
                    color = if (fixed) Pose.textPrimary else Pose.textSecondary,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
                // A null secondary means the active mode has only one text, so no second line is
                // drawn.
                shown.secondary?.let { body ->
                    Text(
                        body,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        color = Pose.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * Shows [tentative] while not [corrected], then crossfades to [fixed]. The
 * outgoing side keeps the last tentative value seen before the correction.
 */
@Composable
fun <T> FadeToCorrected(
    corrected: Boolean,
    tentative: T,
    fixed: T,
    content: @Composable (T, Boolean) -> Unit,
) {
    // A one-element array kept across recompositions; writing into it does not trigger
    // recomposition, unlike a state holder.
    val settled = remember { arrayOf<Any?>(tentative) }
    // While the text is uncorrected, the latest tentative value is stored. After correction the
    // store stops updating, so the outgoing side of the crossfade keeps showing the last tentative
    // text.
    if (!corrected) settled[0] = tentative

    // The animation runs for 200 ms each time `corrected` flips. If it goes back to false, the
    // fade returns to the stored tentative value.
    Crossfade(
        targetState = corrected,
        animationSpec = tween(200),
        label = "caption-fix",
    ) { isFixed ->
        @Suppress("UNCHECKED_CAST")
        if (isFixed) content(fixed, true) else content(settled[0] as T, false)
    }
}

/*
 * Builds a bottom-sheet picker for choosing sources to compare, plus the pure helpers that shape
 * its list. compareChoiceSections splits the caller's choices into a capped Recent section and a
 * Review section ordered by compareChoiceOrder. The sheet then lifts already-chosen rows into a
 * Selected section, filters rows by search text through compareChoiceMatches, and emits each
 * section as lazy list items. Selection state stays with the caller: rows report taps through
 * onToggle, or onPick in single-select mode, and the sheet reads chosen back to draw check marks,
 * the counter and the Compare button's enabled state.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.album.Clip
import video.pose.app.ui.media.highlightedQuery
import video.pose.app.ui.t
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose
import java.util.Locale

/**
 * Reports whether a source carries audio: a Run source needs at least one clip in the list that
 * has audio and matches both its session id and run id, a Demo source uses its entry's own flag,
 * and every other source kind yields false. With an empty clip list a Run source can never yield
 * true.
 */
internal fun compareAudio(source: CompareSource, clips: List<Clip>): Boolean = when (source) {
    is CompareSource.Run -> clips.any {
        it.audio && it.key.sessionId == source.ref.sessionId && it.key.runId == source.ref.runId
    }
    is CompareSource.Demo -> source.entry.audio
    else -> false
}

/**
 * The anchor is the choice whose key equals locked. If locked is null or matches no choice, the
 * anchor is null and the first sort key puts every choice in the same group.
 */
internal fun compareChoiceOrder(choices: List<CompareChoice>, locked: String?): List<CompareChoice> {
    val anchor = locked?.let { key -> choices.firstOrNull { CompareSelection.key(it.source) == key } }
    // The day of the anchor's timestamp drives the second sort key, so choices from the same day
    // as the locked one come right after it.
    val day = clipDay(anchor?.atMs)
    // Sorts on three keys in turn: the locked choice first, then same-day choices, then newest
    // atMs first. A null atMs maps to -(-Long.MAX_VALUE) = Long.MAX_VALUE, so undated choices sort
    // last. For example, atMs 100, 300 and null give keys -100, -300 and MAX, which yields the
    // order 300, 100, undated. The sort is stable, so ties keep their input order.
    return choices.sortedWith(
        compareBy<CompareChoice>(
            { if (anchor != null && CompareSelection.key(it.source) == locked) 0 else 1 },
            { if (day != null && clipDay(it.atMs) == day) 0 else 1 },
            { -(it.atMs ?: -Long.MAX_VALUE) },
        ),
    )
}

/**
 * Expects query to be lowercased and trimmed already, as the sheet does with Locale.ROOT, because
 * only the searched text is lowercased here.
 */
internal fun compareChoiceMatches(choice: CompareChoice, query: String): Boolean {
    if (query.isEmpty()) return true
    // Joins label, detail and keywords with spaces, so a query can match across the boundary
    // between two fields, for example the end of the label and the start of the detail.
    val text = "${choice.label} ${choice.detail} ${choice.keywords}".lowercase(Locale.ROOT)
    return text.contains(query)
}

/**
 * Returns at most two sections, Recent then Review, and leaves out any that would be empty. An
 * empty list comes back when there are no choices.
 */
internal fun compareChoiceSections(
    choices: List<CompareChoice>,
    locked: String?,
    recentKeys: List<String>,
    maxRecent: Int = 5,
): List<CompareChoiceSection> {
    // If two choices share a key, associateBy keeps the last one, so only that one can appear in
    // Recent.
    val byKey = choices.associateBy { CompareSelection.key(it.source) }
    // Walks recentKeys in their given order, skips the locked key and keys with no matching
    // choice, and stops once maxRecent entries are collected. For example, with maxRecent 2,
    // locked "b" and recentKeys [a, b, x, c, d], where x is unknown, the result is [a, c].
    val recent = buildList {
        for (key in recentKeys) {
            if (key == locked) continue
            val choice = byKey[key] ?: continue
            add(choice)
            if (size >= maxRecent) break
        }
    }
    // Choices already shown under Recent are removed from Review so a source is listed only once.
    // The locked choice is never in Recent, so it stays in Review and sorts to its top.
    val seen = recent.map { CompareSelection.key(it.source) }.toSet()
    val review = compareChoiceOrder(
        choices.filterNot { CompareSelection.key(it.source) in seen },
        locked,
    )
    return buildList {
        if (recent.isNotEmpty()) {
            // dividerAfter draws a rule under the Recent rows to separate them from Review.
            add(
                CompareChoiceSection(
                    title = t("Recent", "最近"),
                    choices = recent,
                    dividerAfter = true,
                ),
            )
        }
        if (review.isNotEmpty()) {
            add(CompareChoiceSection(title = t("Review", "回看"), choices = review))
        }
    }
}

/**
 * Wraps content in DarkSurface only when dark is true and otherwise composes it unchanged. The
 * sheet uses it for the thumbnails of selected rows.
 */
@Composable
internal fun DarkWhen(dark: Boolean, content: @Composable () -> Unit) {
    if (dark) DarkSurface(content) else content()
}

/** Pick-to-compare chooser shown as a modal bottom sheet. */
@Composable
fun CompareChooserSheet(
    chosen: List<CompareSource>,
    sections: List<CompareChoiceSection>,
    onToggle: (CompareSource) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    max: Int = 4,
    /** Key of a source that stays fixed and is not listed among the picked ones. */
    locked: String? = null,
    /** Search text owned by the caller; when null the sheet keeps its own. */
    searchQuery: String? = null,
    onSearch: ((String) -> Unit)? = null,
    navigation: CompareChoiceAction? = null,
    searchFilters: (@Composable () -> Unit)? = null,
    title: String? = null,
    status: String? = null,
    singleSelect: Boolean = false,
    onPick: (CompareSource) -> Unit = {},
    header: (@Composable () -> Unit)? = null,
) {
    // rememberSaveable keeps the typed text across configuration changes. It is used only when the
    // caller passes no searchQuery.
    var localQuery by rememberSaveable { mutableStateOf("") }
    // The caller's searchQuery wins over the local text whenever it is non-null.
    val rawQuery = searchQuery ?: localQuery
    // With an external search handler the caller filters, so rows are not filtered here.
    val query = if (onSearch == null) rawQuery.trim().lowercase(Locale.ROOT) else ""
    // This flag is kept with plain remember rather than rememberSaveable, so the refusal notice
    // does not survive a configuration change.
    var refused by remember { mutableStateOf(false) }
    // The refusal notice clears itself after three seconds.
    LaunchedEffect(refused) {
        if (refused) {
            delay(3_000)
            refused = false
        }
    }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Raw keys of chosen, which may include the locked key and duplicates. They decide each row's
    // checked state and keep selected rows visible during a search.
    val selected = chosen.map { CompareSelection.key(it) }
    // In single-select mode no Selected section is built, so the list keeps the caller's section
    // layout.
    val chosenKeys = if (singleSelect) emptyList() else selected.distinct().filterNot { it == locked }
    // Flattens all sections and keeps the first choice for each key, so a chosen key resolves to
    // one row even if several sections list it.
    val allChoices = sections.flatMap { it.choices }.distinctBy { CompareSelection.key(it.source) }
    // Keeps the order of chosen. Chosen keys that no section offers are dropped, so they get no
    // row.
    val selectedChoices = chosenKeys.mapNotNull { key ->
        allChoices.firstOrNull { CompareSelection.key(it.source) == key }
    }
    // Moves chosen rows into a leading Selected section and removes them from their own sections.
    // For example, chosen [A, B] with sections Recent [A, C] and Review [B, D] becomes Selected
    // [A, B], Recent [C], Review [D].
    val visibleSections = if (selectedChoices.isEmpty()) sections else buildList {
        add(CompareChoiceSection(title = t("Selected", "已选"), choices = selectedChoices))
        val selectedSet = selectedChoices.map { CompareSelection.key(it.source) }.toHashSet()
        sections.forEach { section ->
            add(section.copy(choices = section.choices.filterNot { CompareSelection.key(it.source) in selectedSet }))
        }
    }
    // The compact flag hides the title row. The status line still shows in both layouts.
    val heading: @Composable (Boolean) -> Unit = { compact ->
        Column {
            if (!compact) Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title ?: t("Choose videos to compare", "选择要对比的视频"),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    color = Pose.textPrimary,
                )
                // The counter is chosen.size over max, so it counts every entry in chosen,
                // including a locked or repeated key.
                if (!singleSelect) Text(
                    "${chosen.size}/$max",
                    style = MaterialTheme.typography.labelLarge,
                    color = Pose.textSecondary,
                )
            }
            status?.takeIf(String::isNotBlank)?.let {
                Text(
                    it,
                    Modifier.padding(vertical = 4.dp),
                    color = Pose.warning,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    // Typing goes to the caller's onSearch when one is given and otherwise updates the local text.
    val searchControl: @Composable () -> Unit = {
        OutlinedTextField(
            value = rawQuery,
            onValueChange = onSearch ?: { localQuery = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).testTag("compare-search"),
            placeholder = { Text(t("Search", "搜索")) },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true,
        )
    }
    // Holds search filters, the temporary audio refusal notice and an optional back-navigation
    // button. In the compact layout all of this scrolls with the list.
    val controls: @Composable () -> Unit = {
        Column {
            searchFilters?.invoke()
            if (refused) {
                Text(
                    t("Audio can't be compared", "音频不能对比"),
                    Modifier.padding(vertical = 4.dp),
                    color = Pose.warning,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            navigation?.let { action ->
                TextButton(
                    onClick = action.run,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { Text("‹ ${action.label}", color = Pose.primary) }
            }
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = Pose.surface,
    ) {
        // On screens shorter than 480 dp only the header and search field stay fixed. The heading
        // and controls become list items so they scroll away.
        val compact = LocalConfiguration.current.screenHeightDp < 480
        Column(
            Modifier.fillMaxWidth().imePadding().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        ) {
            if (compact) {
                header?.invoke()
                searchControl()
            } else {
                heading(false)
                header?.invoke()
                searchControl()
                controls()
            }
            // weight with fill = false lets the list shrink to its content while sharing space
            // with the fixed parts. Outside compact mode it is also capped at 400 dp.
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f, fill = false)
                    .then(if (!compact) Modifier.heightIn(max = 400.dp) else Modifier)
                    .testTag("compare-list"),
            ) {
                if (compact) {
                    item(key = "head-top") { heading(true) }
                    item(key = "head-tools") { controls() }
                }
                // Item keys include the section index, so the same source can appear in two
                // sections without a key clash.
                visibleSections.forEachIndexed { index, section ->
                    val visible = section.choices.filter { choice ->
                        compareChoiceMatches(choice, query) || CompareSelection.key(choice.source) in selected
                    }
                    // Skip a section without matching rows unless, while not searching, it still has
                    // a note, a "more" link or actions to show.
                    if (visible.isEmpty() && (query.isNotEmpty() || section.note == null && section.more == null && section.actions.isEmpty())) return@forEachIndexed
                    // A blank title gets no header item, but the section's rows are still shown.
                    if (section.title.isNotBlank()) item(key = "section-$index") {
                        Box(Modifier.fillMaxWidth().heightIn(min = 32.dp), contentAlignment = Alignment.BottomStart) {
                            Text(
                                section.title,
                                Modifier.padding(bottom = 4.dp),
                                color = Pose.textSecondary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    items(
                        count = visible.size,
                        key = { i -> "row-$index-${CompareSelection.key(visible[i].source)}" },
                    ) { i ->
                        val choice = visible[i]
                        val key = CompareSelection.key(choice.source)
                        val on = key in selected
                        // Only single-select mode honours choice.enabled. In multi-select mode
                        // every row stays clickable, and the caller decides through onToggle.
                        val enabled = if (singleSelect) choice.enabled else true
                        Row(
                            Modifier.fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .semantics(mergeDescendants = true) {}
                                .testTag("compare-option-$i")
                                .clickable(
                                    enabled = enabled,
                                    onClickLabel = if (singleSelect) choice.label else if (on) t("Remove", "移除") else t("Add", "添加"),
                                ) {
                                    // A single-select tap reports the pick and skips the toggle
                                    // and refusal logic entirely. The sheet does not close itself
                                    // here.
                                    if (singleSelect) {
                                        onPick(choice.source)
                                        return@clickable
                                    }
                                    // Runs CompareSelection.toggle only as a check. A row counts
                                    // as selectable only when the toggle returns Success with a
                                    // non-empty value. Its result is otherwise discarded, and the
                                    // caller still receives the tap through onToggle.
                                    val selectable = when (val selection = CompareSelection.toggle(chosen, choice.source, max)) {
                                        is CompareSelection.Outcome.Success -> selection.value.isNotEmpty()
                                        else -> false
                                    }
                                    // A successful check or an un-tick clears the notice. A
                                    // refused add shows it only when two or more sources are
                                    // already chosen and compareAudio reports audio. Because an
                                    // empty clip list is passed, only a Demo entry's own audio
                                    // flag can set it.
                                    if (on || selectable) refused = false else if (chosen.size >= 2 && compareAudio(choice.source, emptyList())) refused = true
                                    onToggle(choice.source)
                                }
                                .padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (choice.thumb != null) {
                                Box(
                                    Modifier.padding(end = 12.dp).size(72.dp, 46.dp).clip(RoundedCornerShape(6.dp))
                                        .background(Pose.sunken),
                                    contentAlignment = Alignment.Center,
                                ) { DarkWhen(on) { choice.thumb.invoke() } }
                            }
                            Column(Modifier.weight(1f)) {
                                // Disabled styling can only apply in single-select mode, because
                                // enabled is always true otherwise.
                                val text = if (on) Pose.textPrimary else if (!enabled) Pose.textSecondary.copy(alpha = 0.45f) else Pose.textPrimary
                                // Highlighting uses rawQuery, the untrimmed text as typed, so
                                // matches are still marked when the caller filters through
                                // onSearch and query is empty.
                                Text(highlightedQuery(choice.label, rawQuery), color = text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                                Text(highlightedQuery(choice.detail, rawQuery), color = Pose.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                // In multi-select mode an unchecked row shows an empty circle if
                                // it is selectable and a Block icon otherwise. The Lock icon can
                                // therefore appear only for disabled rows in single-select mode.
                                val control = when {
                                    !singleSelect && !on && choice.selectable -> Icons.Outlined.RadioButtonUnchecked
                                    on -> Icons.Outlined.CheckCircle
                                    choice.selectable -> Icons.Outlined.RadioButtonUnchecked
                                    !enabled -> Icons.Outlined.Lock
                                    else -> Icons.Outlined.Block
                                }
                                // The test tag encodes the checked state and the row's position
                                // within its section.
                                Icon(control, null, Modifier.size(24.dp).testTag("compare-option-${if (on) "selected" else "unselected"}-$i"), if (on || choice.selectable) Pose.primary else Pose.textSecondary)
                                choice.status?.let { Text(it, color = if (on) Pose.primary else Pose.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall) }
                            }
                        }
                    }
                    // The divider follows only sections that showed rows, so an empty Recent
                    // leaves no stray rule.
                    if (section.dividerAfter && visible.isNotEmpty()) item(key = "divider-$index") { HorizontalDivider() }
                    // Notes, "more" links and actions are hidden while searching, matching the
                    // skip rule above.
                    section.note?.takeIf { query.isEmpty() }?.let { note ->
                        item(key = "note-$index") {
                            Text(note, Modifier.padding(vertical = 4.dp), color = Pose.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    section.more?.takeIf { query.isEmpty() }?.let { more ->
                        item(key = "more-$index") {
                            TextButton(
                                onClick = more,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            ) { Text(t("Show more", "显示更多")) }
                        }
                    }
                    // Action keys combine the section index and the action's position so they stay
                    // unique across sections.
                    if (query.isEmpty()) section.actions.forEachIndexed { actionIndex, action ->
                        item(key = "action-$index-$actionIndex") {
                            TextButton(
                                onClick = action.run,
                                enabled = action.enabled,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            ) {
                                action.thumb?.let { thumb ->
                                    Box(
                                        Modifier.padding(end = 12.dp).size(72.dp, 46.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Pose.sunken),
                                        contentAlignment = Alignment.Center,
                                    ) { thumb() }
                                }
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        highlightedQuery(action.label, rawQuery),
                                        color = if (action.thumb == null) Pose.primary else Pose.textPrimary,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    action.detail?.takeIf(String::isNotBlank)?.let { detail ->
                                        Text(
                                            detail,
                                            color = Pose.textSecondary,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Single-select mode offers only Close. Multi-select mode offers Cancel and Compare,
            // and Compare needs at least two entries in chosen, counting a locked or repeated key.
            Row(
                Modifier.fillMaxWidth().testTag("compare-actions").padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (singleSelect) {
                    TextButton(onDismiss, Modifier.heightIn(min = 48.dp)) { Text(t("Close", "关闭")) }
                } else {
                    TextButton(onDismiss, Modifier.heightIn(min = 48.dp)) { Text(t("Cancel", "取消")) }
                    TextButton(
                        onDone,
                        enabled = chosen.size >= 2,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(t("Compare", "对比")) }
                }
            }
        }
    }
}

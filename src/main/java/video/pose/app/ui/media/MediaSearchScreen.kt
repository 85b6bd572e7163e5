/*
 * Renders the search screen from the model's state flow. Every user input goes back through model
 * methods, such as setQuery, submit, update, retry, loadMore and commit, and opening a result goes
 * through actions. The only local state is whether the voice card and the date-range dialog are
 * showing. The body picks one of four views in order: recents, a lone failure row, the no-result
 * view, or the scrolling list of names and result cards. Its last item pages in more results.
 */
package video.pose.app.ui.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The media search screen over [model]: the query field with voice input, the filter chips
 * ([options] give the people and folders), then recents, name hits and result cards, which open
 * through [actions].
 */
@Composable
internal fun MediaSearchScreen(
    model: MediaSearchModel,
    actions: MediaSearchActions,
    options: MediaSearchOptions,
    autofocus: Boolean,
) {
    val state by model.state.collectAsState()
    // Null when the platform has no voice input; then neither the mic button nor the voice card
    // ever shows.
    val voice = rememberPlatformVoice()
    var listening by remember { mutableStateOf(false) }
    var pickingDates by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is asked for once when the screen enters. A failed focus request is
    // ignored.
    LaunchedEffect(Unit) { if (autofocus) runCatching { focus.requestFocus() } }
    // System back closes the screen, just like the arrow button.
    BackHandler(onBack = actions.onClose)
    val f = state.filters
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
            IconButton(actions.onClose) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, t("Back", "返回")) }
            OutlinedTextField(
                state.query, model::setQuery, Modifier.weight(1f).focusRequester(focus), singleLine = true,
                placeholder = { Text(t("Search videos, marks and voice", "搜索视频、标记和语音")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.submit() }),
            )
            if (voice != null) IconButton({ listening = true }) { Icon(Icons.Rounded.Mic, t("Voice search", "语音搜索")) }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Pose.gutter),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each filter change goes through model.update as a copy of the current filters.
            MediaFavoritesChip(f.favorites) { model.update { it.copy(favorites = !it.favorites) } }
            // Tapping the selected preset clears it. Choosing any preset also drops a custom
            // range, so only one date filter is active: tapping the same preset twice leaves date
            // null.
            MediaDate.entries.forEach { d ->
                FilterChip(f.date == d, { model.update { it.copy(date = if (it.date == d) null else d, customDates = null) } }, { Text(dateLabel(d)) })
            }
            // A custom date range (MediaDateRangeDialog) in place of the presets; the chip shows the range chosen.
            FilterChip(f.customDates != null, { pickingDates = true }, { Text(if (f.customDates != null) filterDateLabel(f).orEmpty() else Strings.Custom()) })
            // Person and folder chips toggle the same way. A person chip counts as selected when
            // f.person equals that option, and MediaOption is a data class, so both id and name
            // must match.
            options.people.forEach { p ->
                FilterChip(f.person == p, { model.update { it.copy(person = if (it.person == p) null else p) } }, { Text(p.name) })
            }
            options.folders.forEach { folder ->
                FilterChip(f.folder == folder, { model.update { it.copy(folder = if (it.folder == folder) null else folder) } }, { Text(folder.name) })
            }
        }
        // Shown above whichever view is chosen below, while a search is running.
        if (state.searching) LinearProgressIndicator(Modifier.fillMaxWidth())
        when {
            // The order decides what wins. With a query that cannot be asked and no local name
            // hits, only recents show, even after a failure.
            !state.askable && state.names.isEmpty() ->
                RecentList(state.recents, { model.setQuery(it); model.submit() }, model::removeRecent, model::clearRecents)
            // A failure with no local names shows only the retry row. With names, it falls through
            // to the list, which shows them under the failure row.
            state.phase == MediaPhase.FAILED && state.names.isEmpty() -> FailureRow(model::retry)
            state.noResult -> NoResult(state, model)
            else -> LazyColumn(Modifier.weight(1f)) {
                if (state.offline) item { NoteLine(t("Offline: only names on this phone", "离线：仅显示本机上的名称")) }
                // A failed search still shows the names found on this phone, under its failure.
                if (state.phase == MediaPhase.FAILED) item { FailureRow(model::retry) }
                // The "name:" prefix keeps name row keys apart from the result item keys in the
                // same list.
                items(state.names, key = { "name:" + it.id }) { hit ->
                    NameRow(hit, state.query) { model.commit(); actions.onOpenName(hit) }
                }
                if (state.items.isNotEmpty()) item { HitsHead(state.hitCount) }
                items(state.items, key = { it.key }) { item ->
                    ResultCard(item, { _, m -> DefaultThumb(m) }, defaultSubtitle(item), actions, state.query)
                }
                // Paging sentinel: loadMore runs when this last item composes. Keying on
                // items.size makes it fire once per page that adds items, not on every
                // recomposition.
                if (state.canMore) item { LaunchedEffect(state.items.size) { model.loadMore() } }
            }
        }
    }
    if (pickingDates) {
        // A chosen range closes the dialog and clears any preset date, mirroring the preset chips.
        MediaDateRangeDialog(f.customDates, onDismiss = { pickingDates = false }) { range ->
            pickingDates = false
            model.update { it.copy(customDates = range, date = null) }
        }
    }
    if (listening && voice != null) {
        // A voice result is handled exactly like a typed query that is submitted.
        MediaVoiceCard(voice, onResult = { model.setQuery(it); model.submit() }, onClose = { listening = false })
    }
}

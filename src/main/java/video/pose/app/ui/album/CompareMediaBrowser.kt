/*
 * Builds the compare-media chooser: it turns compare sources into library ref strings, counts
 * items per folder, and assembles the sections that a chooser sheet shows. The public
 * `CompareMediaChooser` resolves its ports from `AppGraph`, provides clip reviews through
 * `LocalMediaReviews`, and delegates to the internal overload. That overload owns a
 * `MediaSearchModel`, the saveable browse position (public or channel scope, plus an open folder
 * id) and per-model lookup state. With a blank query and no favorites filter it shows browse
 * sections built from the public library, fetched demos, caller sections and resolved runs.
 * Otherwise it shows one section per search hit. A hit with no known choice becomes an action that
 * runs `resolve`, which fetches a demo or walks the hit's runs, adds the results to the catalog
 * and then toggles or picks the first one.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.MediaRef
import video.pose.app.album.RunPosterKey
import video.pose.app.album.demos.DemoAnswer
import video.pose.app.album.demos.DemoEntry
import video.pose.app.album.library.LibraryRef
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.library.DemoPicture
import video.pose.app.ui.library.ReviewFolders
import video.pose.app.ui.library.WatchNavBinding
import video.pose.app.ui.library.WatchNavChip
import video.pose.app.ui.library.navTarget
import video.pose.app.ui.library.pickerShouldDetach
import video.pose.app.ui.media.MediaNameCatalog
import video.pose.app.ui.media.MediaNameHit
import video.pose.app.ui.media.MediaPhase
import video.pose.app.ui.media.MediaRecentsPrefs
import video.pose.app.ui.media.MediaRunLookup
import video.pose.app.ui.media.MediaSearchItem
import video.pose.app.ui.media.MediaSearchModel
import video.pose.app.ui.media.MediaSearchRunLookup
import video.pose.app.ui.media.MediaStarBadge
import video.pose.app.ui.media.LocalMediaReviews
import video.pose.app.ui.media.mediaFavorite
import video.pose.app.ui.t
import video.pose.core.album.ServerRunAvailability

/**
 * Archived sources map to null, so they never match a folder, a search key or a folder count. A
 * Run keeps only rider, session and run ids, so every camera angle of one run shares the same ref
 * text.
 */
internal fun compareLibraryRef(source: CompareSource): String? = when (source) {
    is CompareSource.Run -> LibraryRef.Run(source.ref.riderId, source.ref.sessionId, source.ref.runId).text
    is CompareSource.Archived -> null
    is CompareSource.Demo -> LibraryRef.Demo(source.entry.id).text
    is CompareSource.DemoRef -> LibraryRef.Demo(source.ref.demoId).text
}

/**
 * Output order follows `items`, not `choices`. Each matched choice takes the hit's favorite flag,
 * and `distinctBy` on the selection key keeps the first copy when two hits match the same choice.
 */
internal fun compareSearchChoices(items: List<MediaSearchItem>, choices: List<CompareChoice>): List<CompareChoice> =
    items.flatMap { item ->
        choices.filter { compareLibraryRef(it.source) == item.key }.map { it.copy(favorite = item.favorite) }
    }.distinctBy { CompareSelection.key(it.source) }

/**
 * With a folder, membership comes from `view.refsIn`, while the count helpers below use
 * `refsUnder`. Choices without a ref are always excluded.
 */
internal fun compareFolderChoices(view: LibraryView, folder: String?, choices: List<CompareChoice>): List<CompareChoice> =
    choices.filter { choice ->
        val ref = compareLibraryRef(choice.source) ?: return@filter false
        // Without a folder, only refs that are not filed anywhere match.
        if (folder == null) ref !in view.filed else ref in view.refsIn(folder)
    }

/**
 * Counts distinct ref texts, not choices. Two angles of run (r, s, x) give one ref, so a folder
 * holding only that run counts 1. With the default empty `choices` the result is 0.
 */
internal fun compareFolderCount(
    view: LibraryView?,
    folder: String?,
    choices: List<CompareChoice> = emptyList(),
): Int {
    // No loaded view means no count at all, shown as 0.
    if (view == null) return 0
    val refs = if (folder == null) view.filed else view.refsUnder(folder)
    return choices.asSequence().mapNotNull { compareLibraryRef(it.source) }.filter { ref ->
        if (folder == null) ref !in refs else ref in refs
    }.distinct().count()
}

/**
 * At the root, the candidate refs are every member ref across all member lists minus the filed
 * set. Inside a folder they are the refs under that folder. Either way only refs present in
 * `visibleRefs` are counted.
 */
internal fun visibleFolderCount(view: LibraryView?, folder: String?, visibleRefs: Set<String>): Int {
    if (view == null) return 0
    val refs = if (folder == null) view.members.values.flatten().toSet() - view.filed else view.refsUnder(folder)
    return refs.count { it in visibleRefs }
}

/** Counts the live public refs, or the visible review refs, under a folder. */
internal fun mediaFolderCount(
    isPublic: Boolean,
    folder: String?,
    reviewView: LibraryView?,
    publicView: LibraryView,
    visibleReviewRefs: Set<String>,
    livePublicRefs: Set<String>,
): Int = if (isPublic) {
    // At the public root every live public ref counts. Inside a public folder, refs under it count
    // only while they are still in `livePublicRefs`.
    if (folder == null) livePublicRefs.size else publicView.refsUnder(folder).count { it in livePublicRefs }
} else if (folder != null && reviewView != null) {
    // The review scope has no root count: without both a folder and a review view the result falls
    // through to 0.
    reviewView.refsUnder(folder).count { it in visibleReviewRefs }
} else 0

/** Counts the clip tiles under a review folder. */
internal fun compareFolderTileCount(
    view: LibraryView?,
    folder: String?,
    clips: List<Clip>,
    comparisonIds: Collection<String>,
    callRefs: Collection<String>,
    rider: (Clip) -> String?,
): Int = if (view != null && folder != null) {
    // A throwaway `ReviewFolders` with a no-op callback is built only to reuse its `countUnder`
    // tally over clips, comparison ids and call refs.
    ReviewFolders(view, {}, rider = rider).countUnder(folder, clips, comparisonIds, callRefs)
} else 0

/**
 * Resolves the app's ports (search + recents + run list + posters), provides the
 * clip reviews, and hands off to the ports-shaped [CompareMediaChooser] core.
 * Toggles flow up through [onToggle] and [chosen] re-renders the checkmarks.
 */
@Composable
fun CompareMediaChooser(
    graph: AppGraph,
    deviceId: String?,
    channel: String?,
    channelView: LibraryView?,
    publicView: LibraryView,
    sections: List<CompareChoiceSection>,
    chosen: List<CompareSource>,
    locked: String?,
    recentKeys: List<String>,
    refreshRuns: () -> Unit,
    onToggle: (CompareSource) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    status: String? = null,
    singleSelect: Boolean = false,
    onPick: (CompareSource) -> Unit = {},
    onBrowse: ((Boolean, String?) -> Unit)? = null,
    folderCount: ((Boolean, String?) -> Int)? = null,
    follow: WatchNavBinding? = null,
) {
    // Supplies the `Context` for the recents preferences, which are keyed by the device id, or by
    // an empty key when there is none.
    val context = LocalContext.current
    // One port object per key set: the core remembers state against these identities,
    // so rebuilding them per recomposition would reset its search state.
    val ports =
        remember(graph, channel, deviceId) {
            // A graph without media search gets `UnmountedCompareSearch`. The demo port yields an
            // entry only when the answer is `Ok` and its value is `Published`, and null otherwise.
            // Thumbnails are null without a device id.
            CompareMediaPorts(
                search = graph.mediaSearch() ?: UnmountedCompareSearch,
                recents = MediaRecentsPrefs(context, deviceId.orEmpty()),
                runs = graph::mediaSearchRunList,
                demo = { id ->
                    (graph.demos()?.get(id) as? DemoAnswer.Ok<*>)?.value as? DemoEntry.Published
                },
                thumbnails = deviceId?.let { graph.demoThumbnails(it) },
                posters = graph.mediaSearchPosters(),
                favoriteRevision = graph.clipFavoriteRevision(),
            )
        }
    // When the graph has no album reviews, a remembered empty `MutableStateFlow` is collected
    // instead, so the same fallback flow survives recomposition.
    val reviews by (graph.albumParts?.reviews?.reviews ?: remember { MutableStateFlow(emptyMap()) }).collectAsStateWithLifecycle()
    // Descendant tiles read the collected review map from this composition local.
    CompositionLocalProvider(LocalMediaReviews provides reviews) {
        // Every argument passes through unchanged; only the ports replace the graph.
        CompareMediaChooser(
            ports = ports,
            deviceId = deviceId,
            channel = channel,
            channelView = channelView,
            publicView = publicView,
            sections = sections,
            chosen = chosen,
            locked = locked,
            recentKeys = recentKeys,
            refreshRuns = refreshRuns,
            onToggle = onToggle,
            onDone = onDone,
            onDismiss = onDismiss,
            title = title,
            status = status,
            singleSelect = singleSelect,
            onPick = onPick,
            onBrowse = onBrowse,
            folderCount = folderCount,
            follow = follow,
        )
    }
}

/**
 * Internal overload that takes prebuilt ports.
 */
@Composable
internal fun CompareMediaChooser(
    ports: CompareMediaPorts,
    deviceId: String?,
    channel: String?,
    channelView: LibraryView?,
    publicView: LibraryView,
    sections: List<CompareChoiceSection>,
    chosen: List<CompareSource>,
    locked: String?,
    recentKeys: List<String>,
    refreshRuns: () -> Unit,
    onToggle: (CompareSource) -> Unit,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    status: String? = null,
    singleSelect: Boolean = false,
    onPick: (CompareSource) -> Unit = {},
    /** Told the browsed (inPublic, folderId) whenever either changes. */
    onBrowse: ((Boolean, String?) -> Unit)? = null,
    /** Item count for a scope (public, folderId); null omits counts. */
    folderCount: ((Boolean, String?) -> Int)? = null,
    /** The bound panel's navigation, followed by the browse state. */
    follow: WatchNavBinding? = null,
) {
    // Resolution jobs run in this composition-bound scope, so they are cancelled when the chooser
    // leaves composition.
    val scope = rememberCoroutineScope()
    // A new model is built whenever ports, channel or device change. All the lookup state below is
    // keyed on the model, so it resets with it. The name catalog passed in always returns no hits.
    val model = remember(ports, channel, deviceId) {
        MediaSearchModel(
            scope,
            ports.search,
            object : MediaNameCatalog { override fun names(q: String, limit: Int): List<MediaNameHit> = emptyList() },
            ports.recents,
            channel,
        )
    }
    // `drop(1)` skips the first emitted revision, so only later favorite changes rerun the current
    // search through `retry`.
    LaunchedEffect(model, ports.favoriteRevision) {
        ports.favoriteRevision.drop(1).collect { model.retry() }
    }
    val search by model.state.collectAsStateWithLifecycle()
    // Computed once from the request present at first composition and used to seed the saveable
    // position; later requests are applied by the effect further down.
    val initialNav = remember {
        follow?.request?.let { navTarget(it.nav, publicView.folders, channelView?.folders.orEmpty()) }
    }
    // A missing initial target starts at the channel scope root (not public, folder null).
    var inPublic by rememberSaveable { mutableStateOf(initialNav?.first ?: false) }
    var folder by rememberSaveable { mutableStateOf(initialNav?.second) } // null = channel root

    // Search-result lookup state.
    val resolvedRuns = remember(model) { mutableStateOf<List<CompareChoice>>(emptyList()) }
    val notice = remember(model) { mutableStateOf<String?>(null) }
    val failed = remember(model) { mutableStateOf<Set<String>>(emptySet()) }
    val resolving = remember(model) { mutableStateOf<String?>(null) }
    val fetchedDemos = remember(model) { mutableStateOf<Map<String, DemoEntry.Published>>(emptyMap()) }
    val posters = ports.posters
    val thumbnails = ports.thumbnails
    val resolutionJob = remember(model) { mutableStateOf<Job?>(null) }
    // Keys whose run walk answered `More`; their action shows "More", and the next tap continues
    // the cached walk.
    val continuation = remember(model) { mutableStateOf<Set<String>>(emptySet()) }
    // Bumped on every clear and on dispose. A resolve job compares it with its snapshot to drop
    // results that arrive too late.
    val lookupGeneration = remember(model) { mutableStateOf(0L) }
    // Caches one `MediaSearchRunLookup` per hit key so repeated taps continue the same walk
    // instead of restarting it.
    val walks = remember(model) { mutableMapOf<String, MediaSearchRunLookup>() }
    // The generation is bumped before the running job is cancelled, so the job's `finally` block
    // sees itself as stale and leaves the fresh state alone.
    fun clearLookup() {
        walks.clear()
        lookupGeneration.value++
        resolutionJob.value?.cancel()
        resolutionJob.value = null
        continuation.value = emptySet()
        failed.value = emptySet()
        resolving.value = null
        notice.value = null
    }
    // Leaving composition marks any in-flight lookup stale and cancels it, so a late result cannot
    // toggle anything.
    DisposableEffect(model) {
        onDispose {
            lookupGeneration.value++
            resolutionJob.value?.cancel()
        }
    }
    // Any change to the query or filters discards walks, notices, retry markers and in-flight
    // resolution.
    LaunchedEffect(model, search.query, search.filters) { clearLookup() }
    // Reports the browse position on first composition and after every scope or folder change.
    LaunchedEffect(inPublic, folder) {
        onBrowse?.invoke(inPublic, folder)
    }

    // Follow the bound panel: map its (public, folderId) to our browse state
    // and re-map on library refresh; clear any search so the target is
    // visible.
    val navRequest = follow?.request
    // `navAppliedFor` is the last request already applied; `navLastTarget` is the (public, folder)
    // pair last pushed into the browse state.
    var navAppliedFor by remember { mutableStateOf(follow?.request) }
    var navLastTarget by remember { mutableStateOf(initialNav) }
    val navPublic = publicView.folders
    val navChannel = channelView?.folders
    // Reruns when the request changes or either folder map is replaced, for example after a
    // library refresh.
    LaunchedEffect(navRequest, navPublic, navChannel) {
        if (navRequest == null) { navAppliedFor = null; return@LaunchedEffect }
        val target = navTarget(navRequest.nav, publicView.folders, channelView?.folders.orEmpty())
        // A new request always applies. A changed target applies only if the user still sits on
        // the previous target: if last target was (false, "a") and the user is still there, a
        // refresh that maps to (false, "b") moves them, but if they browsed elsewhere, it does
        // not.
        val freshBind = navAppliedFor != navRequest
        val driftedTarget = target != navLastTarget && Pair(inPublic, folder) == navLastTarget
        if (freshBind || driftedTarget) {
            // Only a new binding clears the lookup, the query and the favorites filter, so that
            // the target folder is not hidden behind search results.
            if (freshBind) { clearLookup(); model.setQuery(""); model.update { it.copy(favorites = false) } }
            navAppliedFor = navRequest
            navLastTarget = target
            inPublic = target.first
            folder = target.second
        }
    }

    // Touching search / filters leaves the bound position.
    val filtering = search.query.isNotBlank() || search.filters.favorites
    val showNavChip = follow?.showChip == true
    // `pickerShouldDetach` decides from the filtering flag and chip visibility whether to release
    // the binding.
    LaunchedEffect(filtering, showNavChip) {
        if (pickerShouldDetach(filtering, showNavChip)) follow?.onDetach?.invoke()
    }

    // Section choices, one per selection key.
    val allChoices = sections.flatMap { it.choices }.distinctBy { CompareSelection.key(it.source) }

    // The public library, newest first.
    val publicRows = publicView.liveItems().sortedByDescending { it.createdAtMs }.map { item ->
        CompareChoice(
            CompareSource.Demo(item.published()),
            label = item.title,
            detail = item.uploaderName,
            atMs = item.createdAtMs,
            thumb = { DemoPicture(item, thumbnails, Modifier.fillMaxSize(), showStar = false) },
            audio = item.audio,
        )
    }
    // Fetched entries outside the public library.
    val extraRows = fetchedDemos.value.values
        .filter { it.id !in publicView.items }
        .map { entry ->
            CompareChoice(
                CompareSource.Demo(entry),
                label = entry.title,
                detail = entry.uploader.name,
                thumb = { DemoPicture(entry, thumbnails, Modifier.fillMaxSize(), showStar = false) },
                audio = entry.audio,
            )
        }

    // Every choosable known thing, one per selection key.
    val catalog = (publicRows + extraRows + allChoices + resolvedRuns.value).distinctBy { CompareSelection.key(it.source) }

    // A folder row: shows its item count and enters that folder.
    fun folderAction(id: String?, name: String, isPublic: Boolean): CompareChoiceAction {
        // A caller-supplied `folderCount` wins. Otherwise public folders are counted against the
        // public rows and channel folders against the whole catalog. A missing channel view gives
        // a null count, so no count label is shown. Tapping the row switches scope and opens the
        // folder.
        val scopeView = if (isPublic) publicView else channelView
        val count = folderCount?.invoke(isPublic, id)
            ?: scopeView?.let { compareFolderChoices(it, id, if (isPublic) publicRows else catalog) }?.size
        return CompareChoiceAction(name, null, true, count?.toString()) {
            inPublic = isPublic
            folder = id
        }
    }

    // Null when browsing the channel scope before a channel view exists.
    val view = if (inPublic) publicView else channelView
    // Drop a folder that the browsed tree no longer has.
    LaunchedEffect(view?.scope, view?.folders, folder, inPublic) {
        // The view is re-read inside the effect; an open folder that the current tree lacks resets
        // to the scope root.
        val current = if (inPublic) publicView else channelView
        if (folder != null && current?.folders?.containsKey(folder) != true) folder = null
    }
    // In the channel scope only run choices from the caller's sections are listed as media rows.
    val scopeRows = if (inPublic) publicRows else allChoices.filter { it.source is CompareSource.Run }
    // Two layouts: the channel root shows Recent and a folder list with a Public entry; the public
    // scope or an open folder shows only its child folders. Both then add the media rows.
    val browsing = buildList {
        // The locked choice comes from the catalog, or, if absent, is rebuilt from `chosen` with a
        // title and thumbnail chosen by source type.
        if (!inPublic && folder == null) {
            // The locked choice leads the recent section.
            val lockedChoice = catalog.firstOrNull { CompareSelection.key(it.source) == locked }
                ?: chosen.firstOrNull { CompareSelection.key(it) == locked }?.let { source ->
                    CompareChoice(source, when (source) {
                        is CompareSource.Demo -> source.entry.title
                        is CompareSource.DemoRef -> source.label
                        else -> t("Video", "视频")
                    }, thumb = {
                        when (source) {
                            is CompareSource.Demo -> DemoPicture(source.entry, thumbnails, Modifier.fillMaxSize(), showStar = false)
                            is CompareSource.Run -> CompareRunPicture(
                                RunPosterKey(source.cameraId, source.ref.sessionId, source.ref.runId),
                                posters,
                            )
                            else -> DemoThumbnail()
                        }
                    })
                }
            // The recent section is found by matching its localized title among the sections that
            // `compareChoiceSections` builds from the catalog.
            val choices = compareChoiceSections(catalog, locked, recentKeys).firstOrNull { it.title == t("Recent", "最近") }?.choices.orEmpty()
            // Locked first, then the recents, so the locked choice always leads when it resolves.
            val recent = listOfNotNull(lockedChoice) + choices
            if (recent.isNotEmpty()) {
                add(CompareChoiceSection(t("Recent", "最近"), recent))
            }
            val publicTitle = t("Public", "公众媒体")
            val scopeActions = listOf(folderAction(null, publicTitle, true)) +
                channelView?.children(null).orEmpty().map { folderAction(it.id, it.name, false) }
            add(CompareChoiceSection(
                t("Folder", "文件夹"),
                emptyList(),
                if (channelView != null && channelView.loaded) null else t("Loading…", "正在加载…"),
                actions = scopeActions,
            ))
        } else {
            // The folder section is added only when the current folder has children.
            val folderActions = view?.children(folder).orEmpty().map { folderAction(it.id, it.name, inPublic) }
            if (folderActions.isNotEmpty()) {
                add(CompareChoiceSection(t("Folder", "文件夹"), emptyList(), actions = folderActions))
            }
        }
        // A scope root still waiting for its tree shows as loading.
        val loading = folder == null && !(if (inPublic) publicView.loaded
            else channelView?.loaded == true)
        // While a scope root's tree is still loading no rows are shown, only the loading message.
        val channelRows = when {
            loading -> emptyList()
            view != null -> compareFolderChoices(view, folder, scopeRows) ?: scopeRows
            else -> scopeRows
        }
        // At the channel root the locked choice is removed from the media rows because it already
        // leads Recent.
        val rows = channelRows.filterNot {
            !inPublic && folder == null && CompareSelection.key(it.source) == locked
        }
        add(
            CompareChoiceSection(
                if (inPublic) t("Public", "公众媒体") else t("Media", "媒体"),
                rows,
                if (loading) t("Loading…", "正在加载…")
                    else if (rows.isEmpty()) t("Empty folder", "空文件夹") else null,
            )
        )
        // At the channel root, caller sections are appended only if they hold archived choices or
        // carry actions, with the locked choice removed from each.
        if (!inPublic && folder == null) {
            sections
                .filter { section ->
                    section.choices.any { it.source is CompareSource.Archived } || section.actions.isNotEmpty()
                }
                .map { section ->
                    section.copy(choices = section.choices.filter { CompareSelection.key(it.source) != locked })
                }
                .forEach { add(it) }
        }
    }

    // Resolve step of the media chooser: looks up the demo or the runs for a picked
    // item and updates the selection state. Results that arrive after the search
    // query or lookup generation changed are dropped.
    fun resolve(item: MediaSearchItem) {
        // Only one resolution runs at a time, and none starts once four sources are chosen.
        if (resolving.value != null || chosen.size >= 4) return
        resolving.value = item.key
        failed.value = failed.value - item.key
        // The query and generation are captured before launching; `isCurrent` treats the job as
        // stale once either has moved on.
        val queryAtStart = search.query
        val generationAtStart = lookupGeneration.value
        fun isCurrent() = lookupGeneration.value == generationAtStart && model.state.value.query == queryAtStart
        // The job is stored so that `clearLookup` can cancel it.
        resolutionJob.value = scope.launch {
            try {
                val demoId = item.demoId
                if (demoId != null) {
                    val entry = ports.demo(demoId)
                    // Throws if the job was cancelled while the demo fetch was suspended, so
                    // nothing below runs.
                    ensureActive()
                    if (!isCurrent()) return@launch
                    entry?.let { published ->
                        fetchedDemos.value = fetchedDemos.value + (published.id to published)
                        val source = CompareSource.Demo(published)
                        // Single-select picks the demo directly. In multi-select an audio entry is
                        // not toggled and a notice is shown instead.
                        if (singleSelect) onPick(source) else if (!published.audio) onToggle(source) else notice.value = t("Audio can't be compared", "音频不能对比")
                    }
                } else {
                    val lookup = walks.getOrPut(item.key) {
                        // A hit without a group returns without creating a walk.
                        MediaSearchRunLookup(item, ports.runs(item.group ?: return@launch))
                    }
                    // Each call advances the walk; `More`, `Missing` and `Found` are handled
                    // below.
                    val result = lookup.next()
                    ensureActive()
                    if (!isCurrent()) return@launch
                    if (result == MediaRunLookup.More) {
                        continuation.value += item.key
                        return@launch
                    }
                    continuation.value -= item.key
                    // A missing run drops the cached walk, so the next tap starts a fresh one.
                    if (result == MediaRunLookup.Missing) walks.remove(item.key)
                    val record = (result as? MediaRunLookup.Found)?.run ?: return@launch
                    val rider = item.riderId ?: return@launch
                    // One choice per camera angle, skipping angles marked `NOT_RECORDED`. A record
                    // with three contributions, one of them not recorded, yields two rows. The
                    // label falls back from the hit title to the record's default title, then to
                    // "Video".
                    val rows = record.contributions
                        .filter { it.availability != ServerRunAvailability.NOT_RECORDED }
                        .map { angle ->
                            CompareChoice(
                                CompareSource.Run(
                                    MediaRef.Run(rider, record.sessionId, record.runId),
                                    angle.cameraId,
                                ),
                                item.title ?: record.defaultTitle ?: t("Video", "视频"),
                                item.person.orEmpty(),
                                item.atMs,
                                thumb = { CompareRunPicture(RunPosterKey(angle.cameraId, record.sessionId, record.runId), posters) },
                                audio = record.audio,
                            )
                        }
                    // Merging the rows into `resolvedRuns` puts them in the catalog, so on the
                    // next composition this hit shows real choices instead of a resolve action.
                    val found = resolvedRuns.value + rows
                    resolvedRuns.value = found.distinctBy { CompareSelection.key(it.source) }
                    refreshRuns()
                    // The first angle is picked or toggled, unless the run is audio in
                    // multi-select mode, which only sets the notice.
                    if (singleSelect) {
                        rows.firstOrNull()?.let { onPick(it.source) }
                    } else if (record.audio) {
                        notice.value = t("Audio can't be compared", "音频不能对比")
                    } else {
                        rows.firstOrNull()?.let { onToggle(it.source) }
                    }
                }
                model.commit()
            } finally {
                // Only a job that is still current touches the retry set and `resolving`, so a
                // cancelled or stale job cannot clear the spinner of a newer lookup.
                if (isCurrent()) {
                    failed.value = failed.value + item.key
                    resolving.value = null
                }
            }
        }
    }

    // Search results, one section per hit, then a tail with loading / error / more.
    val shown = if (search.query.isBlank() && !search.filters.favorites) browsing else buildList {
        // One section per hit in result order; only the first carries the "Search" title.
        search.items.forEachIndexed { index, item ->
            val choices = compareSearchChoices(listOf(item), catalog)
            // Hits whose rider id is the literal "call" get a disabled action labelled
            // unavailable.
            val cannot = item.riderId == "call"
            add(CompareChoiceSection(
                if (index == 0) t("Search", "搜索") else "",
                choices,
                actions = if (choices.isEmpty()) listOf(
                    CompareChoiceAction(
                        item.title ?: t("Video", "视频"),
                        {
                            Box {
                                DemoThumbnail()
                                if (mediaFavorite(item)) MediaStarBadge()
                            }
                        },
                        !cannot && chosen.size < 4 && resolving.value == null,
                        when {
                            cannot -> t("Unavailable", "不可用")
                            resolving.value == item.key -> t("Loading…", "正在加载…")
                            item.key in continuation.value -> t("More", "更多")
                            item.key in failed.value -> t("Retry", "重试")
                            else -> item.person ?: ""
                        },
                    ) {
                        resolve(item)
                    }
                ) else emptyList(),
            ))
        }
        // The tail shows loading, failure or no-results by phase, and otherwise any resolve
        // notice. A load-more callback is offered only while more results exist and no search is
        // running. A retry action is offered only after failure.
        add(CompareChoiceSection(
            "",
            emptyList(),
            when {
                search.phase == MediaPhase.LOADING -> t("Loading…", "正在加载…")
                search.phase == MediaPhase.FAILED -> t("Search failed", "搜索失败")
                search.phase == MediaPhase.DONE && search.items.isEmpty() -> t("No results", "无结果")
                else -> notice.value
            },
            if (search.canMore && !search.searching) ({ model.loadMore() }) else null,
            if (search.phase == MediaPhase.FAILED) listOf(
                CompareChoiceAction(t("Retry", "重试")) { model.retry() }
            ) else emptyList(),
        ))
    }

    // Leaves the open folder, or the public scope at its root.
    val back = if (!inPublic && folder == null) null else {
        // The label is the open folder's name, or "Public" at the public root or when the folder
        // is unknown. Tapping moves to the parent folder (a null parent is the scope root) or,
        // from the public root, back to the channel root.
        val current = folder
        val name = if (current != null) view?.folders?.get(current)?.name ?: t("Public", "公众媒体")
            else t("Public", "公众媒体")
        CompareChoiceAction(name) {
            val open = folder
            if (open != null) folder = view?.folders?.get(open)?.parentId else inPublic = false
        }
    }

    // Toggles and picks commit the model before forwarding. Typing or flipping the favorites chip
    // clears the lookup first. Back navigation is hidden while filtering, and the navigation chip
    // header appears only when the binding asks for it.
    CompareChooserSheet(
        chosen,
        shown,
        { model.commit(); onToggle(it) },
        onDone,
        onDismiss,
        locked = locked,
        searchQuery = search.query,
        onSearch = { query ->
            clearLookup()
            model.setQuery(query)
        },
        navigation = if (filtering) null else back,
        searchFilters = {
            FilterChip(
                selected = search.filters.favorites,
                onClick = {
                    clearLookup()
                    model.update { it.copy(favorites = !it.favorites) }
                },
                label = { MediaStarBadge() },
            )
        },
        title = title,
        status = status,
        singleSelect = singleSelect,
        onPick = {
            model.commit()
            onPick(it)
        },
        header = follow?.takeIf { it.showChip }?.let { binding ->
            @Composable { WatchNavChip(binding, startPadding = 0.dp) }
        },
    )
}

package video.pose.app.ui.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.drop
import video.pose.app.AppGraph
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.library.LibraryFolder
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.album.SearchSnippet
import video.pose.app.ui.album.StreamMoment
import video.pose.app.ui.summary.SummaryRunOpen
import video.pose.app.ui.talk.TalkMember

/**
 * Turn a search row's primary hit into what the app should open: the stream+time the player seeks
 * to, the camera lane it lands in, and up to three distinct stream moments of the row's matches.
 */
internal fun searchOpenOf(item: MediaSearchItem, match: MediaMatch): SearchOpen = SearchOpen(
    at = match.streamMomentOf(),
    cameraId = match.cameraId,
    pins = item.matches.mapNotNull { it.streamMomentOf() }
        .distinct().take(3),
    /** A transcript hit → the words + the mark times, for the transcript panel to match. */
    snippet = match.snippet.takeIf {
        // Title and note hits carry no transcript position, so only other fields with a non-blank
        // snippet feed the transcript panel.
        it.isNotBlank() && match.field != "title" && match.field != "note"
    }?.let { SearchSnippet(it, match.marks) },
)

/** The hit's stream moment, if it carries one. */
private fun MediaMatch.streamMomentOf(): StreamMoment? =
    if (streamId != null && t0Ms != null) StreamMoment(streamId, t0Ms) else null

/** Which stream of an openable's streams the center should start on — -1 if none is right. */
internal fun searchStreamItem(streamIds: List<String>, at: StreamMoment?): Int =
    if (at == null) -1 else streamIds.indexOfFirst { it == at.streamId }

/**
 * The containing folder path "A / B" followed by the root name, joined with " · ", or null when
 * both are absent. Walked up from the item's parent ([LibraryFolder.parentId]) with a depth cap as
 * a belt against a corrupt cycle; a missing view or a broken parent link just ends the walk.
 */
internal fun folderParents(view: LibraryView?, folder: LibraryFolder, root: String?): String? {
    val names = ArrayList<String>()
    var at = folder.parentId
    // At most eight ancestors are collected, so a parent cycle ends after eight steps instead of
    // looping.
    while (at != null && names.size < 8) {
        val parent = view?.folders?.get(at) ?: break
        // Inserting at the front puts the outermost folder first: walking up B then A gives "A /
        // B".
        names.add(0, parent.name)
        at = parent.parentId
    }
    val path = names.takeIf { it.isNotEmpty() }?.joinToString(" / ")
    val ctx = listOfNotNull(path, root)
    // Path "A / B" with root "Demos" gives "A / B · Demos"; only a root gives just the root;
    // neither gives null.
    return ctx.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/**
 * The reusable search entry host: owns the MediaSearchModel (query/filters/page), the favorites
 * write-listen, and turns a search row's intent into the caller's open callbacks
 * ([MediaSearchDoors]) — rows and name results open via [MediaSearchDoors.openRun] /
 * [MediaSearchDoors.openDemo]; folder results move the browser and close search.
 */
@Composable
internal fun MediaSearchHost(
    graph: AppGraph,
    deviceId: String?,
    channel: String?,
    inPublic: Boolean,
    clips: List<Clip>,
    channelView: LibraryView?,
    publicView: LibraryView,
    doors: MediaSearchDoors,
    onCloseSearch: () -> Unit,
    /** Members feed the people options; empty by default. */
    members: List<TalkMember> = emptyList(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remember per (channel, deviceId): switching channels builds a fresh search. The same pair is
    // also the keep slot's key, so a remount re-seeds the search with what the person had.
    val keepKey = "${channel ?: ""}|${deviceId ?: ""}"
    // The names read the clips and the libraries as they are now, so folders that load after search opens are found.
    val localNames by rememberUpdatedState(LocalMediaNames(clips, channelView, publicView))
    val m =
        remember(channel, deviceId) {
            MediaSearchModel(
                scope,
                // The search seam may be absent: the model then holds [NoMediaSearch] and its own
                // offline branch carries the UX.
                graph.mediaSearch() ?: NoMediaSearch,
                object : MediaNameCatalog { override fun names(q: String, limit: Int) = localNames.names(q, limit) },
                MediaRecentsPrefs(context, deviceId ?: ""),
                currentChannel = channel,
                isOnline = { isOnline(context) },
            ).also { fresh ->
                // Re-seed the fresh model with the kept query and filters, if any.
                MediaSearchKeep.take(keepKey)?.let { ka -> restoreSearch(fresh, ka.query, ka.filters) }
            }
        }
    // Parked, not destroyed: if THIS mount's exit was not a close by the person, keep what the
    // person was looking at. The flag is set when the person closes search.
    val closedByPerson = remember(m) { booleanArrayOf(false) }
    DisposableEffect(m) {
        onDispose {
            // Only an exit the person did not cause stores the query and filters under this
            // mount's key.
            if (!closedByPerson[0]) {
                val s = m.state.value // snapshot read, no collection cost
                MediaSearchKeep.put(keepKey, s.query, s.filters)
            }
        }
    }

    // The flag is set before the caller tears search down, so the dispose below skips keeping a
    // search the person closed.
    val onClose: () -> Unit = {
        closedByPerson[0] = true
        // A deliberate close drops the kept search.
        MediaSearchKeep.clear()
        onCloseSearch()
    }

    // Refresh favorites after any favorite write while search is open.
    val favRev = remember(graph, deviceId) { graph.clipFavoriteRevision() }
    // Keyed on the model too, so a fresh model from a channel switch gets its own collector.
    LaunchedEffect(m, favRev) {
        // drop(1): skip the value current at subscription; only writes that happen while open
        // re-read the cache.
        favRev.drop(1).collect { m.refreshFavorites() }
    }

    // Search options: people are the caller's members, places are the channel folders then the
    // public folders, each tagged with its namespace.
    val options =
        remember(channelView, publicView, members) {
            MediaSearchOptions(
                people = mediaPeople(members),
                folders =
                    channelView?.folders?.values.orEmpty().map {
                        // A null channel tags channel folders with an empty namespace.
                        MediaFolderOption(channel.orEmpty(), it.id, it.name)
                    } +
                        publicView.folders.values.map {
                            MediaFolderOption("demos", it.id, it.name)
                        },
            )
        }

    // Route a search row by intent: a row carrying a demoId opens the demo, a row with a session
    // and run opens the run.
    val onOpen: (MediaSearchItem, SearchOpen?) -> Unit = { it: MediaSearchItem, sm: SearchOpen? ->
        when {
            // Demo routes first: a row carrying a demoId is a demo row with or without a session.
            it.demoId != null ->
                doors.openDemo(it.demoId, sm)
            // A row with neither a demoId nor both a session and a run opens nothing.
            it.sessionId != null && it.runId != null ->
                doors.openRun(it.riderId, it.sessionId, it.runId, sm)
        }
    }

    val sc = LocalMediaSearchAutofocus.current
    MediaSearchScreen(
        m,
        actions =
            MediaSearchActions(
                // A filmstrip tile deep-links its stream at that moment (see [searchOpenOf]).
                onOpenHit = { item: MediaSearchItem, match: MediaMatch -> onOpen(item, searchOpenOf(item, match)) },
                // Opening a row as a whole carries no moment.
                onOpenItem = { item: MediaSearchItem -> onOpen(item, null) },
                onItemMenu = {},
                // A folder row: a public folder switches the browser to the public view, then
                // search closes.
                onOpenName = { hit: MediaNameHit ->
                    when {
                        hit.isFolder -> {
                            // A public folder switches the browser to the public view, a channel
                            // folder to the channel's review; search closes either way.
                            MediaNav.inPublic = publicView.folders.containsKey(hit.id)
                            onClose()
                        }
                        hit.id.startsWith("demo:") -> doors.openDemo(hit.id.removePrefix("demo:"), null)
                        else -> hit.id.removePrefix("run:").split('/').let {
                            if (it.size == 2) doors.openRun(null, it[0], it[1], null)
                        }
                    }
                },
                onClose = onClose,
            ),
        options = options,
        autofocus = sc,
    )
}

/** Whether the active network has internet capability; true on a null service rather than a
 *  fake offline state. */
private fun isOnline(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
    // No active network or no capabilities counts as offline, unlike a missing service, which
    // counts as online.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Build the [SummaryRunOpen] door for a clip-transcript deep link: find the live clip, pick the
 * clicked moment's camera (else the first angle). A clip missing from the caller's set or without
 * a camera returns null.
 */
internal fun searchRunDoor(
    clips: List<Clip>,
    rider: String,
    session: String,
    run: String,
    hit: SearchOpen?,
): SummaryRunOpen? {
    val key = ClipKey(session, run)
    // Deleted clips (deletedAtMs set) never open, even when the key matches.
    val clip = clips.firstOrNull { it.key == key && it.deletedAtMs == null } ?: return null
    // The hit's camera wins if the clip has that angle, else the first angle; a clip with no
    // angles returns null.
    val camera =
        (clip.angles.firstOrNull { it.cameraId == hit?.cameraId } ?: clip.angles.firstOrNull())
            ?.cameraId
            ?: return null
    return SummaryRunOpen(
        key,
        camera,
        null, // no profile
        true,
        clip.riderId ?: rider,
        null,
    )
}

/** Reseed a fresh model from the kept session — the query only when non-empty — then the filters. */
internal fun restoreSearch(m: MediaSearchModel, query: String, filters: MediaFilters) {
    // An empty kept query is not set, so the model keeps its initial query; the filters are always
    // applied.
    if (query.isNotEmpty()) m.setQuery(query)
    m.setFilters(filters)
}

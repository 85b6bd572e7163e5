package video.pose.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import video.pose.app.ui.library.ClipboardRun
import video.pose.app.ui.home.LocalTabChrome
import video.pose.app.ui.library.DemoPicture
import video.pose.app.ui.library.rememberDemoTabSeams
import video.pose.app.ui.theme.Pose

/**
 * Whether a just-opened search field should take focus. [MediaTab] provides it from whether the search session was
 * freshly opened.
 */
val LocalMediaSearchAutofocus = compositionLocalOf { true }

/**
 * The media tab: shows either [review] or [publicLibrary], following [MediaNav.inPublic], with an optional [search]
 * overlay that hides the home tab bar while it is open.
 */
@Composable
fun MediaTab(
    host: MediaTabHost,
    review: @Composable () -> Unit,
    publicLibrary: @Composable () -> Unit,
    search: @Composable (mixed: Boolean, onClose: () -> Unit) -> Unit,
) {
    // Marks the tab as entered, once while it stays composed.
    remember { MediaTiming.entered() }
    val graph = host.graph
    val deviceId = host.deviceId
    val library = remember(graph, deviceId) { host.graph.library() }
    val seams = rememberDemoTabSeams(host.graph, host.deviceId, host.context, host.scope)
    val hint = rememberPublicHint()

    // The open search session and the channel it was opened against.
    var searching by rememberSaveable { mutableStateOf(false) }
    var searchChannel by rememberSaveable { mutableStateOf<String?>(null) }
    // True only for a freshly opened search field; cleared once the field has been shown, so later recompositions
    // don't refocus it. Saveable to survive rotation.
    var freshSearch by rememberSaveable { mutableStateOf(false) }
    // A search opened against another channel closes when the channel changes.
    LaunchedEffect(host.channel) {
        // Keyed on the channel, so this runs on every channel change; a search opened against the
        // now-current channel stays open.
        if (searching && searchChannel != host.channel) searching = false
    }
    // Whether the public library is shown instead of the review surface.
    val inPublic = MediaNav.inPublic

    val publicView = host.publicView
    val live = remember(publicView) { host.publicView.liveItems() }
    // Null when there are no live items, which leaves the doodle unset.
    val newest = remember(live) { live.maxByOrNull { it.createdAtMs } }

    // Pasting runs asks for confirmation first.
    val paste = remember(hint, host) {
        { runs: List<ClipboardRun> -> hint.ask(PublicHintKind.COPY) { host.pasteRuns(runs) } }
    }

    val media = MediaPublic(
        view = host.publicView,
        count = if (host.publicView.loaded) live.size else null,
        cover = newest?.let { item -> @Composable { m: Modifier -> DemoPicture(item, seams.pictures, m, host.captureQuiet) } },
        onOpen = remember { { MediaNav.inPublic = true } },
        onCloseRoot = remember { { MediaNav.inPublic = false } },
        // Opens a fresh search for the current channel, dropping any retained query.
        onSearch = { MediaSearchKeep.clear(); searchChannel = host.channel; freshSearch = true; searching = true },
        pasteRuns = paste,
        copyToPublic = host.copyToPublic,
        hint = hint,
    )

    // Built once per (library, device) pair, like [library].
    val outbox = remember(library, deviceId) {
        // With no device id, the outbox gets a null account flow.
        LibraryOutbox(library, host.deviceId?.let(host.graph::libraryAccountFlow))
    }

    CompositionLocalProvider(
        LocalMediaPublic provides media,
        LocalLinkImport provides host.graph.linkImports,
        LocalLibraryOutbox provides outbox,
    ) {
        // The search, when open, overlays the whole tab.
        Box(Modifier.fillMaxSize()) {
            // The base surface stays composed under the search overlay, so its state survives
            // while searching.
            if (inPublic) publicLibrary() else review()
            if (searching) {
                HideTabBar()
                // Captured once when the overlay enters, before the effect below clears
                // freshSearch, so this session keeps its original autofocus value even after the
                // flag drops to false.
                val autofocus = remember { freshSearch }
                // Consume the one-shot focus request on entry so a later re-composition can't refocus the field.
                LaunchedEffect(Unit) { freshSearch = false }
                CompositionLocalProvider(LocalMediaSearchAutofocus provides autofocus) {
                    Box(Modifier.fillMaxSize().background(Pose.background)) {
                        // Closing clears searching, which removes the overlay and lets HideTabBar
                        // show the bar again.
                        search(inPublic) { searching = false }
                    }
                }
            }
        }
    }

    PublicHintDialog(hint)
}

/**
 * Hides the home tab bar while composed and shows it again when it leaves the composition.
 */
@Composable
private fun HideTabBar() {
    val chrome = LocalTabChrome.current
    DisposableEffect(chrome) {
        // With no chrome provided, the tab bar is left alone. onDispose restores it when the
        // search closes or the tab leaves the composition.
        chrome?.hidden = true
        onDispose { chrome?.hidden = false }
    }
}

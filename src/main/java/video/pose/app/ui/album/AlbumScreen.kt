/*
 * Draws the album screen from one immutable AlbumScreenState and sends every tap back through
 * AlbumActions. AlbumScreen picks the active tab's list view and stacks the header, tab chips,
 * safety bar and camera filter above one LazyColumn. Inside that column, a status line comes
 * first, then the hidden-stash header, the day groups, the unknown-camera block, and finally the
 * paging and stash buttons. albumRows draws each block's rows by item type. CameraFilter,
 * SafetyBar and EmptyAlbum are small pieces that AlbumScreen calls only when their data is
 * present.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PhoneNames
import video.pose.app.ui.PoseChip
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.core.album.AlbumCameraFilter
import video.pose.core.album.AlbumListItem
import video.pose.core.album.AlbumListView
import video.pose.core.album.AlbumTab
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.RiderRunItem

/**
 * The album: one tab of [AlbumScreenState] at a time (the rider's own runs or what this phone
 * recorded), day by day, with the camera filter, the hidden stash and older pages. Every tap goes
 * out through [actions]; [name] turns a device id into the name shown.
 */
@Composable
fun AlbumScreen(
    state: AlbumScreenState,
    actions: AlbumActions,
    modifier: Modifier = Modifier,
    name: (String) -> String = PhoneNames::of,
) {
    Column(modifier.fillMaxSize()) {
        ScreenHeader(AlbumCopy.TITLE, onBack = actions.back)
        // With only one tab there is nothing to switch between, so the chip row is left out.
        if (state.tabs.size > 1) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Pose.gutter),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.tabs.forEach { tab -> PoseChip(AlbumCopy.tab(tab), tab == state.tab, { actions.tab(tab) }) }
            }
        }
        // When state.safety is null, the bar is left out entirely, not drawn empty.
        state.safety?.let { SafetyBar(it, actions) }
        // Any tab other than MY_RECORDINGS shows the camera list, and the same rider flag later
        // picks the empty-album wording.
        val rider = state.tab == AlbumTab.MY_RECORDINGS
        val view: AlbumListView<out AlbumListItem> = if (rider) state.rider else state.camera
        // The filter only appears when there is a choice to make: a view that knows one camera, or
        // none, gets no chips.
        if (view.cameras.size > 1) CameraFilter(view, name, actions)
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = Pose.gutter),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // At most one status line is shown, checked in order: loading with nothing held, then
            // nothing recorded ever, then an empty list. An empty list while the stash is open
            // skips this and gets NO_HIDDEN below.
            when {
                state.loading && view.isEmpty -> item { Caption(AlbumCopy.LOADING) }
                view.nothingRecorded -> item { EmptyAlbum(rider, state.galleryAvailable, actions) }
                view.isEmpty && !view.showingHidden -> item {
                    // An active camera filter outranks hidden items. For example, Camera("x") with
                    // hiddenCount 3 shows FILTER_EMPTY, not ALL_HIDDEN.
                    val words = when {
                        view.filter is AlbumCameraFilter.Camera -> AlbumCopy.FILTER_EMPTY
                        view.hiddenCount > 0 -> AlbumCopy.ALL_HIDDEN
                        else -> if (rider) AlbumCopy.RIDER_EMPTY else AlbumCopy.CAMERA_EMPTY
                    }
                    Caption(words, Modifier.padding(vertical = 24.dp))
                }
            }
            if (view.showingHidden) {
                item(content = AlbumScreenItems.`item-hidden-recordings`)
                if (view.isEmpty) item { Caption(AlbumCopy.NO_HIDDEN) }
            }
            // Each day header is keyed "day-" plus its label, so labels must differ between
            // groups, because LazyColumn rejects two items with the same key.
            view.groups.forEach { group ->
                item(key = "day-${group.label}") { AlbumDayHeader(group.label) }
                albumRows(group.items, state, name, actions)
            }
            // Recordings whose camera is unknown come after the dated groups. When there are no
            // groups, a notice is placed first so that the block does not stand alone unexplained.
            if (view.cameraUnknown.isNotEmpty()) {
                if (view.groups.isEmpty()) item(content = AlbumScreenItems.`item-filter-none-known`)
                item(content = AlbumScreenItems.`item-camera-unknown`)
                albumRows(view.cameraUnknown, state, name, actions)
            }
            // One button covers both lists: it shows when either the dated list or the
            // unknown-camera list reports more, and both cases call the same actions.older.
            if (view.more || view.cameraUnknownMore) {
                item { GhostButton(AlbumCopy.SHOW_OLDER, actions.older, Modifier.fillMaxWidth()) }
            }
            // The same button both opens and closes the stash. Its label and the value passed to
            // showHidden flip with view.showingHidden.
            if (view.hiddenCount > 0 || view.showingHidden) {
                item {
                    GhostButton(
                        if (view.showingHidden) t("Back to recordings", "返回录像") else AlbumCopy.hiddenCount(view.hiddenCount),
                        { actions.showHidden(!view.showingHidden) },
                        Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** The rows of one block: a rider run or a camera recording each, hidden ones while the stash is shown. */
private fun LazyListScope.albumRows(
    rows: List<AlbumListItem>,
    state: AlbumScreenState,
    name: (String) -> String,
    actions: AlbumActions,
) {
    // The flag comes from the active tab's view, so every row in one call gets the same hidden
    // value.
    val hidden = if (state.tab == AlbumTab.MY_RECORDINGS) state.rider.showingHidden else state.camera.showingHidden
    // Rows are keyed by their item key, so each row keeps its place and state when the list
    // changes. A row is expanded only when its key equals state.expanded, which allows at most one
    // expanded row.
    items(rows, key = { it.key.toString() }) { item ->
        val expanded = state.expanded == item.key
        // Only these two item types are drawn; any other AlbumListItem gets an empty slot.
        when (item) {
            is RiderRunItem -> RiderRunRow(
                item, state.zone, name, expanded, hidden,
                onOpen = { cameraId -> actions.openRun(item, cameraId) },
                onMore = { actions.more(item.key) },
                onHide = { actions.hide(item) },
                onUnhide = { actions.unhide(item.key) },
            )
            is CameraRecordingItem -> CameraRecordingRow(
                item, state.zone, name, expanded, hidden,
                onOpen = { actions.openRecording(item) },
                onMore = { actions.more(item.key) },
                onHide = { actions.hide(item) },
                onUnhide = { actions.unhide(item.key) },
            )
        }
    }
}

/** All cameras, then each camera the list knows, by name. */
@Composable
private fun CameraFilter(view: AlbumListView<out AlbumListItem>, name: (String) -> String, actions: AlbumActions) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Pose.gutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The All chip always comes first. The camera chips follow in the order view.cameras gives
        // them.
        PoseChip(AlbumCopy.ALL_CAMERAS, view.filter == AlbumCameraFilter.All, { actions.filter(AlbumCameraFilter.All) })
        view.cameras.forEach { id ->
            val choice = AlbumCameraFilter.Camera(id)
            PoseChip(name(id), view.filter == choice, { actions.filter(choice) })
        }
    }
}

/** What must not be stopped by accident: this phone's camera, and a run that is recording now. */
@Composable
private fun SafetyBar(safety: AlbumSafety, actions: AlbumActions) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each button appears only when its part of AlbumSafety is non-null, so the bar can show
        // one button, two, or none.
        if (safety.thisCamera != null) GhostButton(AlbumCopy.STOP_THIS_CAMERA, actions.stopThisCamera)
        if (safety.run != null) GhostButton(t("Stop recording", "停止录制"), actions.stopRun)
    }
}

/** Nothing recorded yet: what will appear here, and where older videos went. */
@Composable
private fun EmptyAlbum(rider: Boolean, galleryAvailable: Boolean, actions: AlbumActions) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (rider) AlbumCopy.RIDER_EMPTY else AlbumCopy.CAMERA_EMPTY,
            color = Pose.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(AlbumCopy.LEGACY_TITLE, color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium)
        Caption(AlbumCopy.LEGACY_BODY)
        // The gallery button only appears when the caller reports that a gallery is available.
        if (galleryAvailable) GhostButton(AlbumCopy.OPEN_GALLERY, actions.openGallery)
    }
}

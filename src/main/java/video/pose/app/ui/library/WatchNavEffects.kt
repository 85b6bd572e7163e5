/*
 * Connects a watch room's navigation to the library screen in both directions. While presenting,
 * the local tab and folder path are published to the room, and while following, the presenter's
 * request is applied by opening the folder its path resolves to. WatchNavEffects keeps remembered
 * state (the last applied request and the folder it opened), so a request opens a folder once and
 * is only re-applied when its target changes while the user is still where it last sent them.
 * WatchNavChip shows the following or detached text with the presenter name and a button that
 * switches between the two.
 */
package video.pose.app.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.album.WatchNav
import video.pose.app.album.WatchNavTab
import video.pose.app.album.WatchRoomView
import video.pose.app.album.library.LibraryFolder
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * A request is built only when the view has both an id and a nav, the room is not the detached
 * one, and the view is following with the picker open or no scene. During a call only the picker
 * path can produce one, so inCall=true with picker=false gives null.
 */
internal fun watchNavRequestOf(
    view: WatchRoomView,
    inCall: Boolean = false,
    follow: NavFollowState = NavFollowState(),
    picker: Boolean = false,
): WatchNavRequest? = when {
    inCall && !picker -> null
    else -> {
        val room = view.id ?: return null
        val nav = view.nav ?: return null
        if (follow.detachedRoom == room) {
            null
        } else if (view.following && (picker || view.scene == null)) {
            WatchNavRequest(room, nav, view.followNonce, follow.tick)
        } else {
            null
        }
    }
}

@Composable
internal fun WatchNavEffects(
    tab: WatchNavTab,
    folderId: String?,
    folders: Map<String, LibraryFolder>,
    watch: WatchNavBinding?,
    open: (String?) -> Unit,
) {
    val room = watch?.room
    val presenting = watch?.view?.presenting == true
    val path = WatchNav.pathOf(folderId, folders)
    // This relaunches whenever the room, the presenting flag, the tab or the path changes, and
    // nothing is published without a room or while not presenting.
    LaunchedEffect(room, presenting, tab, path) {
        if (room != null && presenting) room.presentNav(WatchNav(tab, path))
    }
    // A request for another tab counts as no request, which clears appliedFor below.
    val request = watch?.request?.takeIf { it.nav.tab == tab }
    // rememberUpdatedState lets the running effect read the latest folder and callback without
    // restarting when they change.
    val now by rememberUpdatedState(folderId)
    var appliedFor by remember { mutableStateOf<WatchNavRequest?>(null) }
    var lastTarget by remember { mutableStateOf<String?>(null) }
    val openNow by rememberUpdatedState(open)
    // This is keyed on folders as well, so a later folder load can resolve the same request's path
    // to a different target.
    LaunchedEffect(request, folders) {
        if (request == null) {
            appliedFor = null
            return@LaunchedEffect
        }
        val target = WatchNav.resolveDeepest(request.nav.path, folders)
        val first = appliedFor != request
        // Follow a new request, or a changed target as long as the user is still where we last sent them.
        if (first || (target != lastTarget && now == lastTarget)) {
            // For example, a request first opens A. Folders then load and the target becomes B. If
            // the user is still at A, B is opened, but if they moved to C, the new target is
            // ignored.
            appliedFor = request
            lastTarget = target
            // The folder is not opened again when the user is already at the target.
            if (now != target) openNow(target)
        }
    }
}

internal fun pickerShouldDetach(filtering: Boolean, showChip: Boolean): Boolean =
    filtering && showChip

/**
 * This is true unless the user is detached from this exact room. A null roomId with a detached
 * room also gives true.
 */
internal fun followsPresenterTab(follow: NavFollowState, roomId: String?): Boolean =
    follow.detachedRoom == null || follow.detachedRoom != roomId

internal fun navTarget(
    nav: WatchNav,
    publicFolders: Map<String, LibraryFolder>,
    channelFolders: Map<String, LibraryFolder>,
): Pair<Boolean, String?> {
    // The DEMOS tab resolves against the public folders, and every other tab resolves against the
    // channel folders.
    val isPublic = nav.tab == WatchNavTab.DEMOS
    return isPublic to WatchNav.resolveDeepest(nav.path, if (isPublic) publicFolders else channelFolders)
}

internal fun navChipParts(detached: Boolean): Triple<String, String, String> {
    val x = "\u0001"
    val tpl = if (detached) t("Not following {name}", "未跟随 {name}", "name" to x)
    else t("Following {name}", "跟随 {name}", "name" to x)
    // The translated template is split around the marker, and the name slot is left empty for the
    // caller to fill. If the marker is absent, the whole template goes before the name and nothing
    // goes after it.
    val i = tpl.indexOf(x)
    return if (i < 0) Triple(tpl, "", "") else Triple(tpl.substring(0, i), "", tpl.substring(i + x.length))
}

@Composable
internal fun WatchNavChip(
    watch: WatchNavBinding?,
    modifier: Modifier = Modifier,
    startPadding: Dp = Pose.gutter,
) {
    // Nothing is drawn without a binding or when showChip is false.
    if (watch == null || !watch.showChip) return
    val (before, _, after) = navChipParts(watch.detached)
    val presenter = watch.presenterName.orEmpty()
    val action = if (watch.detached) t("Follow", "跟随主持人") else t("Detach", "脱离")
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(start = startPadding)
            .testTag("watch-nav-chip"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight 1f this takes the row width left after the button. The measure policy
        // expects exactly three children in the order before, name, after.
        Layout(
            content = {
                Text(
                    before,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textSecondary,
                )
                Text(
                    presenter,
                    modifier = Modifier.testTag("watch-nav-chip-name"),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textPrimary,
                )
                Text(
                    after,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Pose.textSecondary,
                )
            },
            modifier = Modifier
                .weight(1f)
                .semantics(mergeDescendants = true) {
                    // Joining the three texts gives screen readers one phrase, and the polite live
                    // region announces it when it changes.
                    contentDescription = before + presenter + after
                    liveRegion = LiveRegionMode.Polite
                },
            measurePolicy = WatchNavChipMeasurePolicy,
        )
        TextButton(
            onClick = if (watch.detached) watch.onFollow else watch.onDetach,
            modifier = Modifier.heightIn(min = 48.dp).testTag("watch-nav-chip-action"),
        ) { Text(action, color = Pose.primary) }
    }
}

/*
 * Shows a full-screen, swipeable viewer for a list of pictures, opened at a given index, with a
 * page counter, close and optional menu buttons and a caption. PictureViewScreen rejects an empty
 * list and hands the rest to PictureViewContent, which owns the pager, the chrome visibility flag
 * and one PictureZoom shared by every page. Each PagerPicture loads its bitmap through the
 * caller's suspend load once its ready flag is set. It routes pinch, drag, double-tap and tap
 * gestures into the shared zoom, or back to the content as page turns, chrome toggles and close.
 * Because the zoom is shared, it is reset on each page change and only the current page feeds it a
 * picture size.
 */
package video.pose.app.ui.talk

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.launch
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.t

/**
 * Takes parallel lists indexed by page; a shorter keys, ready or captions list is tolerated, since
 * a missing key falls back to the id, a missing ready entry counts as false and a missing caption
 * as none.
 */
@Composable
fun PictureViewScreen(
    ids: List<String>,
    start: Int,
    load: suspend (String) -> ImageBitmap?,
    keys: List<String> = ids,
    onClose: () -> Unit,
    ready: List<Boolean> = ids.map { true },
    captions: List<String> = ids.map { "" },
    onMenu: ((Int) -> Unit)? = null,
) {
    // An empty list would make lastIndex -1, and coerceIn(0, -1) below throws, so nothing is shown
    // at all.
    if (ids.isEmpty()) return
    PictureViewContent(ids, start, load, keys, onClose, ready, captions, onMenu)
}

/**
 * Holds the pager, the chrome flag and the shared zoom, and draws the counter, buttons and caption
 * over the pages.
 */
@Composable
private fun PictureViewContent(
    ids: List<String>,
    start: Int,
    load: suspend (String) -> ImageBitmap?,
    keys: List<String>,
    onClose: () -> Unit,
    ready: List<Boolean>,
    captions: List<String>,
    onMenu: ((Int) -> Unit)?,
) {
    // Clamps the opening page: start 7 with 3 ids opens page 2, and start -1 opens page 0.
    val pager = rememberPagerState(
        initialPage = start.coerceIn(0, ids.lastIndex),
        pageCount = { ids.size },
    )
    // When false, the counter, the menu and close buttons and the caption are all hidden; a tap on
    // a picture or an accessibility click flips it.
    var chrome by remember { mutableStateOf(true) }
    // One instance serves every page, so its state always describes the current page only.
    val zoom = remember { PictureZoom() }
    val scope = rememberCoroutineScope()

    // The shared zoom is cleared whenever the current page changes, so no zoom state carries over
    // to the next page.
    LaunchedEffect(pager.currentPage) { zoom.reset() }
    DarkSurface {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Pose.black)
                .semantics(mergeDescendants = false) {
                    contentDescription = t("Picture preview", "图片预览")
                    stateDescription = zoom.stateDescription
                    // Gives screen readers the same chrome toggle as a tap; returning true reports
                    // the action as handled.
                    onClick {
                        chrome = !chrome
                        true
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Swiping is disabled while zoomed, so paging then happens only through onPage calls
            // from the gesture handler.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                // Swipe pages only at rest; panning a zoom steals the drag.
                userScrollEnabled = !zoom.zoomed,
                key = { p -> keys.getOrElse(p) { ids[p] } },
            ) { page ->
                val id = ids[page]
                // Each page reads from the same zoom; active tells it whether it is the current
                // page, and onPage clamps the target, so from page 0 a delta of -1 does nothing,
                // while from page 3 of 5 a delta of +1 animates to page 4.
                PagerPicture(
                    id = id,
                    ready = ready.getOrElse(page) { false },
                    load = load,
                    zoom = zoom,
                    active = page == pager.currentPage,
                    onClose = onClose,
                    onToggleChrome = { chrome = !chrome },
                    onPage = { delta ->
                        val target = (pager.currentPage + delta).coerceIn(0, ids.lastIndex)
                        if (target != pager.currentPage) {
                            // animateScrollToPage suspends, so it runs in the composition's
                            // remembered scope rather than in the gesture callback.
                            scope.launch { pager.animateScrollToPage(target) }
                        }
                    },
                )
            }

            if (chrome) {
                // The counter is one-based: current page index 2 of 5 shows "3 / 5".
                Text(
                    text = t("{a} / {n}", "{a} / {n}", "a" to (pager.currentPage + 1), "n" to ids.size),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 18.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Pose.videoChip)
                        .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(16.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Pose.onVideo,
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The menu button exists only when a callback was given; the close button
                    // below is always shown.
                    if (onMenu != null) {
                        // The page is read at tap time.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(Pose.videoChip)
                                .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                                .clickable { onMenu(pager.currentPage) }
                                .semantics(mergeDescendants = false) {
                                    contentDescription = t("More", "更多")
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Rounded.MoreHoriz,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = Pose.onVideo,
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Pose.videoChip)
                            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                            .clickable(onClick = onClose)
                            .semantics(mergeDescendants = false) {
                                contentDescription = t("Close", "关闭")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Pose.onVideo,
                        )
                    }
                }
                // Caption of the current page, shown only when it has text.
                val caption = captions.getOrNull(pager.currentPage).orEmpty()
                // isNotBlank also hides captions made only of whitespace.
                if (caption.isNotBlank()) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Pose.captionPlate)
                            .border(1.5.dp, Pose.videoChipEdge)
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = caption,
                            color = Pose.onCaption,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}

/** One pager page: a Fit picture with zoom and pan gestures. */
@Composable
private fun PagerPicture(
    id: String,
    ready: Boolean,
    load: suspend (String) -> ImageBitmap?,
    zoom: PictureZoom,
    active: Boolean,
    onClose: () -> Unit,
    onToggleChrome: () -> Unit,
    onPage: (Int) -> Unit,
) {
    // The producer restarts when id or ready changes; with ready false the value becomes null, and
    // runCatching turns a throwing load into null, the same as a load returning null.
    val bitmap by produceState<ImageBitmap?>(null, id, ready) {
        value = if (ready) runCatching { load(id) }.getOrNull() else null
    }
    // Holds the measured size of this page's picture area, read by the double-tap handler and the
    // gesture handler; keyed by id so a new picture starts at zero.
    val view = remember(id) { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    // The distance handed to the gesture handler, 72 dp in pixels for the current density, e.g.
    // 189 px at density 2.625.
    val closeDown = with(density) { 72.dp.toPx() }
    // The pointerInput block keyed only by id keeps running across recompositions, so it reads
    // onClose through this state to always call the latest callback.
    val currentClose = rememberUpdatedState(onClose)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Copies the delegated state into a local so it can be smart-cast; while load is still
        // running with ready true, bitmap is null and the placeholder icon is shown.
        val img = bitmap
        if (img != null) {
            // Only the current page pushes its bitmap size into the shared zoom, so neighbouring
            // pages composed by the pager cannot overwrite it; when a page becomes active the
            // effect reruns and sets it.
            LaunchedEffect(img, active) {
                if (active) zoom.setContent(IntSize(img.width, img.height))
            }
            Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged {
                        // Records the laid-out size for the double-tap centre and tells the zoom
                        // the viewport it works in.
                        view.value = it
                        zoom.setViewport(it)
                    }
                    // Pinch zooms, a drag pans a zoomed picture or turns the
                    // page, and a long enough downward swipe closes.
                    .pointerInput(id) { pagerPictureGesture(zoom, onPage, closeDown, view, currentClose) }
                    .pointerInput(id) {
                        // Pointer positions arrive in the unscaled layout space, because these
                        // handlers sit before graphicsLayer; a double tap is turned into an offset
                        // from the centre, e.g. a tap at (700, 400) in a 1000 by 2000 area becomes
                        // (200, -600).
                        detectTapGestures(
                            onDoubleTap = { at ->
                                val box = view.value
                                zoom.toggle(
                                    at - Offset(box.width / 2f, box.height / 2f),
                                )
                            },
                            onTap = { onToggleChrome() },
                        )
                    }
                    .graphicsLayer(
                        scaleX = zoom.scale,
                        scaleY = zoom.scale,
                        translationX = zoom.offset.x,
                        translationY = zoom.offset.y,
                    ),
                contentScale = ContentScale.Fit,
            )
        } else if (ready) {
            // Ready but the picture could not be loaded: a placeholder.
            Icon(
                Icons.Rounded.Image,
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = Pose.textSecondary,
            )
        } else {
            // Picture not ready yet.
            Text(
                t("Picture arriving…", "图片传输中…"),
                color = Pose.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/*
 * Builds the video-call stage in Compose. stageTiles turns the call snapshot, remote audio states
 * and video UI state into tiles, VideoLayout arranges them, and the VideoStage composables draw
 * either a main tile with a strip of small tiles or a grid, plus a self view. A remote strip tile
 * is drawn as received only when VideoLayout.reception lists its uid, so the reception plan and
 * the receive-slot cap together decide which remote streams render. In bleed mode the main video
 * fills the space behind the system bars and the top and call bars, and the overlays are inset
 * from them. The banners, camera toggle disc, switch-camera button and fullscreen chip used around
 * the stage are here as well.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import video.pose.app.calls.CallSession
import video.pose.app.calls.CameraState
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.ScreenUi
import video.pose.app.calls.VideoUi
import video.pose.app.ui.t
import android.content.Context
import android.hardware.camera2.CameraManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FlipCameraAndroid
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import video.pose.app.calls.CameraBanner
import video.pose.app.calls.Participant
import video.pose.app.calls.CameraRules
import video.pose.app.calls.VideoActions
import video.pose.app.ui.theme.Pose

/**
 * Height kept clear at the top of bleed-mode overlays, added on top of the system-bar insets.
 */
private val BLEED_TOP_BAR = 48.dp

/**
 * Height kept clear at the bottom of bleed-mode overlays for the call bar, also added on top of
 * the system-bar insets.
 */
private val BLEED_CALL_BAR = 104.dp

/**
 * Maps each visible participant to a StageTile in snapshot order. One receive-slot budget is
 * shared across the whole map, so earlier remote participants that have frames claim slots first.
 * With a remote screen share there are 3 slots, so the fourth remote participant with a frame gets
 * published = false unless that frame is already decoding.
 */
fun stageTiles(session: CallSession, remote: List<RemoteAudio>, video: VideoUi): List<StageTile> {
    // Mutable because the map lambda below spends it. Slots are consumed in participant order, not
    // by who is speaking.
    var slots = receiveSlots(video)
    return visibleParticipants(session, remote).map { p ->
        val mine = p.participantId == session.participantId
        // Own tile skips the audio lookup. A remote tile matches on uid widened to Long; with no
        // match, speaking stays false.
        val audio = if (mine) null else remote.firstOrNull { it.uid.toLong() == p.rtcUid }
        val frame = video.videoOf(p.rtcUid)
        StageTile(
            id = p.participantId,
            name = if (mine) t("Me", "我") else p.displayName,
            mine = mine,
            // my own slot shows while the camera is on; a remote one needs a frame and,
            // unless it is already mid-decode, a slot inside the cap (each remote frame uses one)
            published = if (mine) {
                video.camera == CameraState.ON
            } else if (video.dataSaver || frame == null) {
                false
            } else {
                // Post-decrement compares the value before it drops. With 4 slots the first four
                // remote frames see 4, 3, 2 and 1, all above 0, and are published. After that
                // slots is negative and only frame.decoding keeps a tile published, yet that tile
                // still decrements the counter.
                slots-- > 0 || frame.decoding
            },
            uid = p.rtcUid,
            speaking = audio?.speaking == true,
            video = if (mine) video.camera == CameraState.ON else frame != null,
            paused = !mine && video.dataSaver && frame != null
        )
    }
}

/** Who gets a tile, in the snapshot's order: yourself and everyone in the call who has not quit. */
internal fun visibleParticipants(session: CallSession, remote: List<RemoteAudio>): List<Participant> =
    session.snapshot?.participants.orEmpty().filter { p ->
        p.participantId == session.participantId ||
            (p.state == "connected" || p.state == "reconnecting") &&
            remote.none { it.uid.toLong() == p.rtcUid && it.gone == RemoteAudio.QUIT }
    }

// how many remote streams can be received; a ScreenUi.Other screen takes one slot
private fun receiveSlots(video: VideoUi): Int = 4 - (if (video.screen is ScreenUi.Other) 1 else 0)

/**
 * Entry point of the stage. Each composition rebuilds the tiles and the layout from the current
 * width, then rewrites remote strip tiles from the reception plan. It hands off to BleedStage or
 * to the boxed stage body.
 */
@Composable
fun VideoStage(
    session: CallSession, remote: List<RemoteAudio>, video: VideoUi,
    renderer: VideoRenderer,
    pinned: String?, onPin: (String) -> Unit,
    corner: Corner, onCorner: (Corner) -> Unit,
    modifier: Modifier = Modifier,
    onSwitchCamera: (() -> Unit)? = null,
    onFull: ((String) -> Unit)? = null,
    // extend the stage under the top bar and call bar
    bleed: Boolean = false
) {
    // Width comes from the configuration, not from this composable's constraints. It feeds both
    // the layout call and the strip-size threshold.
    val widthDp = LocalConfiguration.current.screenWidthDp
    // The layout is rebuilt from fresh tiles on every recomposition, so the slot budget in
    // stageTiles is spent anew each time.
    val layout = VideoLayout.layout(
        stageTiles(session, remote, video),
        video.screen, pinned, widthDp,
        myCameraOn = video.camera == CameraState.ON
    )
    // a remote strip tile decodes only when it isn't paused and the reception plan carries its uid
    val sent = VideoLayout.reception(layout).uids.toSet()
    // Own strip tile passes through unchanged. A remote one has published replaced: it must not be
    // paused, and its uid, converted to Int to match the plan, must be in the reception set.
    val shown = layout.strip.map { t ->
        if (t.mine) t else t.copy(published = !t.paused && t.uid?.toInt() in sent)
    }
    // Wide screens get bigger strip tiles. For example, an 800dp-wide screen gives 96dp tiles and
    // a 411dp-wide phone gives 72dp tiles.
    val stripSize = if (widthDp >= 700) 96.dp else 72.dp

    // Bleed applies only when there is a main tile; a grid layout falls through to the boxed stage
    // even when bleed is true. A missing onFull becomes a no-op lambda here.
    if (bleed && layout.main != null) {
        BleedStage(
            layout = layout, shownStrip = shown, session = session, remote = remote,
            video = video, renderer = renderer, strip = stripSize,
            onPin = onPin, corner = corner, onCorner = onCorner,
            modifier = modifier, onSwitchCamera = onSwitchCamera, onFull = onFull ?: {}
        )
        // Returning keeps the boxed stage from also being drawn under the bleed stage.
        return
    }

    // BoxWithConstraints supplies maxWidth and maxHeight, which the content uses to decide
    // orientation.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        videoStageContent(
            layout = layout, session = session, remote = remote, video = video,
            renderer = renderer, onSwitchCamera = onSwitchCamera, onFull = onFull,
            onPin = onPin, shown = shown, stripSize = stripSize, corner = corner,
            onCorner = onCorner, widthDp = widthDp, scope = this
        )
    }
}

/**
 * Boxed stage body: the main Stage aligned by corner, with a strip of small tiles at the bottom or
 * end edge. Orientation is judged from the box itself, not from the device.
 */
@Composable
private fun BoxWithConstraintsScope.videoStageContent(
    layout: StageLayout,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    onSwitchCamera: (() -> Unit)?,
    onFull: ((String) -> Unit)?,
    onPin: (String) -> Unit,
    shown: List<StageTile>,
    stripSize: Dp,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    widthDp: Int,
    scope: BoxWithConstraintsScope
) {
    // Aligning modifiers below resolve against the passed BoxWithConstraintsScope.
    with(scope) {
        // Any corner other than BOTTOM_END is placed at TopEnd.
        val cornerMod = if (corner == Corner.BOTTOM_END) Modifier.align(Alignment.BottomEnd) else Modifier.align(Alignment.TopEnd)
        // portrait caps the corner size; landscape allows a larger one
        val portrait = maxWidth <= maxHeight
        // In landscape the cap is 380dp at 700dp width or more and 280dp below that. StripRow uses
        // it to cap the strip tile side.
        val pipMax = if (portrait) (if (widthDp < 600) 170.dp else 170.dp) else (if (widthDp >= 700) 380.dp else 280.dp)
        // With no main tile, only the strip is drawn in this body.
        if (layout.main != null) {
            // in portrait the stage keeps a minimum height of maxWidth / 0.625 instead of a fixed one
            val stageMod = if (portrait)
                // For example, a box 360dp wide asks the stage for at least 576dp of height.
                Modifier.fillMaxSize().padding(10.dp).heightIn(min = maxWidth / 0.625f)
            else Modifier.fillMaxSize().padding(10.dp)
            Stage(
                tile = layout.main,
                // the stage has a frame when its strip entry is received, when a frame exists,
                // or when it is my own tile with the camera on
                hasFrame = shown.firstOrNull { it.id == layout.main.id }?.published == true ||
                    video.videoOf(layout.main.uid) != null ||
                    layout.main.mine && video.camera == CameraState.ON,
                video = video, renderer = renderer, onSwitch = onSwitchCamera, onFullscreen = onFull,
                modifier = cornerMod.then(stageMod)
            )
        }
        // the strip sits at the bottom in portrait and at the end edge in landscape
        val rowMod = if (portrait) Modifier.align(Alignment.BottomStart).fillMaxWidth().height(stripSize + 4.dp)
        else Modifier.align(Alignment.CenterEnd).width(112.dp).fillMaxHeight()
        Row(
            modifier = rowMod.padding(if (portrait) PaddingValues(horizontal = 10.dp) else PaddingValues(vertical = 8.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing the main tile's id as pinned outlines the strip tile currently on the stage.
            // With selfPreviewOff false, own preview shows whenever the own tile has video.
            StripRow(
                tiles = shown, video = video, renderer = renderer, pinned = layout.main?.id,
                onPin = onPin, tileSize = stripSize, selfPreviewOff = false,
                portrait = portrait, pipMax = pipMax
            )
        }
    }
}

/** The main tile: a shared screen, someone's video or your own camera when there is a frame, else their initial. */
@Composable
private fun Stage(
    tile: StageTile,
    hasFrame: Boolean,
    video: VideoUi,
    renderer: VideoRenderer,
    onSwitch: (() -> Unit)?,
    onFullscreen: ((String) -> Unit)?,
    modifier: Modifier,
) {
    // A double-tap handler exists only when onFullscreen is given. tapOrDouble then uses
    // combinedClickable; otherwise the box gets a plain clickable with an empty tap.
    val onDouble = onFullscreen?.let { full -> { full(tile.id) } }
    // Screen tiles are recognised by the id prefix. Their aspect is known only for a
    // ScreenUi.Other share and is null otherwise. A single tap does nothing.
    if (tile.id.startsWith(SCREEN_PREFIX)) {
        ScreenTile(tile, renderer, modifier, onDouble, (video.screen as? ScreenUi.Other)?.aspect) {}
        return
    }
    val uid = tile.uid
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Pose.sunken).tapOrDouble({}, onDouble)) {
        when {
            // Own tile is checked first, so it never goes through the Remote renderer even when it
            // carries a uid.
            hasFrame && tile.mine -> {
                renderer.Local(Modifier.fillMaxSize().selfMirror(video.cameraFront))
                onSwitch?.let { SwitchCameraButton(it, Modifier.align(Alignment.TopEnd).padding(6.dp)) }
            }
            // Passes false as the second argument, where strip tiles pass true. The frame keeps
            // its own aspect when one is known.
            hasFrame && uid != null ->
                renderer.Remote(uid, false, Modifier.fillMaxSize().containedFrame(video.videoOf(uid)?.aspect))
            else -> Text(tile.name.take(1), Modifier.align(Alignment.Center), color = Pose.textPrimary, style = MaterialTheme.typography.displaySmall)
        }
        // Drawn after the video or initial, so the name sits on top at the bottom start.
        Text(tile.name, Modifier.align(Alignment.BottomStart).padding(SPAD), color = Pose.onVideo, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * The strip of small tiles beside the main one: received remote tiles play their low stream and
 * your own shows the camera (unless [selfPreviewOff]); the pinned one is outlined; a tap pins.
 */
@Composable
private fun StripRow(
    tiles: List<StageTile>,
    video: VideoUi,
    renderer: VideoRenderer,
    pinned: String?,
    onPin: (String) -> Unit,
    tileSize: Dp,
    selfPreviewOff: Boolean,
    portrait: Boolean,
    pipMax: Dp,
) {
    // The tile side is the smaller of tileSize and pipMax. In portrait pipMax is 170dp, so 72dp
    // and 96dp tiles are unchanged; the cap matters only when tileSize exceeds it.
    val side = minOf(tileSize, pipMax)
    // Border priority: the pinned tile is full primary, a speaking tile is half-alpha primary, and
    // any other tile is transparent. Pinned wins even while speaking.
    val item: @Composable (StageTile) -> Unit = { tile ->
        val shape = RoundedCornerShape(8.dp)
        Box(
            Modifier.size(side).clip(shape).background(Pose.sunken)
                .border(2.dp, if (tile.id == pinned) Pose.primary else if (tile.speaking) Pose.primary.copy(alpha = 0.5f) else Color.Transparent, shape)
                .clickable(role = Role.Button) { onPin(tile.id) },
        ) {
            val uid = tile.uid
            when {
                // Own tile follows tile.video, meaning camera ON. A remote tile follows published
                // as rewritten from the reception plan in VideoStage.
                tile.mine && tile.video && !selfPreviewOff -> renderer.Local(Modifier.fillMaxSize().selfMirror(video.cameraFront))
                !tile.mine && tile.published && uid != null -> renderer.Remote(uid, true, Modifier.fillMaxSize())
                else -> Text(tile.name.take(1), Modifier.align(Alignment.Center), color = Pose.textPrimary)
            }
        }
    }
    // Portrait lays the tiles out horizontally with 6dp gaps; landscape stacks them in a column.
    if (portrait) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { tiles.forEach { item(it) } }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { tiles.forEach { item(it) } }
    }
}

// The stage of a video call: either a main tile with a filmstrip below it or a
// grid of tiles, with the self view laid over it.
@Composable
fun VideoStage(
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    layout: StageLayout,
    shownStrip: List<StageTile>,
    strip: Dp,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    widthDp: Int,
    onSwitchCamera: () -> Unit,
    onFull: (String) -> Unit,
    onPin: (String) -> Unit,
) {
    // BoxWithConstraints lets SelfView, drawn last, layer over either the column or the grid.
    BoxWithConstraints {
        if (layout.main != null) {
            Column(modifier = Modifier.fillMaxSize()) {
                // main tile takes remaining space
                MainTile(
                    layout.main,
                    session,
                    remote,
                    video,
                    renderer,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(8.dp),
                    onSwitchCamera,
                    onFull,
                    { onPin(layout.main.id) },
                )
                // Filmstrip emits nothing for an empty list, so the weighted main tile then takes
                // the whole column.
                Filmstrip(
                    shownStrip,
                    session,
                    remote,
                    video,
                    renderer,
                    strip,
                    onPin,
                    onSwitchCamera,
                    onFull,
                )
            }
        } else {
            // Column count comes from the layout. Tiles are keyed by id so each keeps its item
            // state when the order changes.
            LazyVerticalGrid(
                columns = GridCells.Fixed(layout.columns),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(layout.grid, key = { it.id }) { tile ->
                    MainTile(
                        tile,
                        session,
                        remote,
                        video,
                        renderer,
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp),
                        onSwitchCamera,
                        onFull,
                        { onPin(tile.id) },
                    )
                }
                // placeholder tile counting the participants that don't fit
                if (layout.more > 0) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 120.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(Pose.sunken)
                                .border(1.5.dp, Pose.outline, RoundedCornerShape(16.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Shows the count of participants left out. For example, more = 3
                            // renders "+3".
                            Text(
                                "+${layout.more}",
                                color = Pose.textPrimary,
                                style = MaterialTheme.typography.headlineMedium,
                            )
                        }
                    }
                }
            }
        }
        // SelfView is placed after the grid or column so it sits over them. Its flag is true from
        // 700dp width up.
        if (layout.self != null) {
            SelfView(
                renderer,
                corner,
                onCorner,
                widthDp >= 700,
                onSwitchCamera,
                video.cameraFront,
            )
        }
    }
}

/**
 * The bleed-mode stage body: the main video fills the whole stage, while the overlay
 * content is laid out inside the system bars and the top and call bars.
 */
@Composable
private fun BleedStage(
    layout: StageLayout,
    shownStrip: List<StageTile>,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    strip: Dp,
    onPin: (String) -> Unit,
    corner: Corner,
    onCorner: (Corner) -> Unit,
    modifier: Modifier,
    onSwitchCamera: (() -> Unit)?,
    onFull: (String) -> Unit,
) {
    // Safe to assert here only because VideoStage calls BleedStage just when layout.main is
    // non-null.
    val main = layout.main!!
    // Own camera gets no aspect. A remote main takes its frame's aspect, which is null while no
    // frame exists.
    val aspect = if (main.mine) null else video.videoOf(main.uid)?.aspect

    // The black background shows around the contained frame wherever its aspect leaves room.
    Box(modifier.fillMaxSize().background(Pose.black)) {
        // Camera touch controls cover the main video area only.
        Box(
            Modifier.fillMaxSize().cameraTouch(null, true, main.mine),
            contentAlignment = Alignment.Center,
        ) {
            // containedFrame is given the aspect from above, so a remote frame keeps its own shape
            // inside the full-size area.
            val media = Modifier.fillMaxSize().containedFrame(aspect)
            if (main.mine) {
                renderer.Local(media.selfMirror(video.cameraFront))
            } else {
                renderer.Remote(main.uid!!, false, media)
            }
            // The focus ring is added only over own camera.
            if (main.mine) Box(Modifier.fillMaxSize()) { CameraFocusRing() }
        }
        // Overlays are inset by the system bars plus the top-bar and call-bar heights, while the
        // video above ignores those insets.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(top = BLEED_TOP_BAR, bottom = BLEED_CALL_BAR),
        ) {
            bleedStageContent(
                shownStrip = shownStrip,
                main = main,
                layout = layout,
                onSwitchCamera = onSwitchCamera,
                stripHeight = strip,
                session = session,
                remote = remote,
                video = video,
                renderer = renderer,
                onPin = onPin,
                onFull = onFull,
                corner = corner,
                onCorner = onCorner,
            )
        }
    }
}

/**
 * Overlays of the bleed stage: the name chip of [main], the film strip, the self view and,
 * when [main] is our own camera, the switch-camera button and the camera chips.
 */
@Composable
private fun BoxWithConstraintsScope.bleedStageContent(
    shownStrip: List<StageTile>,
    main: StageTile,
    layout: StageLayout,
    onSwitchCamera: (() -> Unit)?,
    stripHeight: Dp,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    onPin: (String) -> Unit,
    onFull: ((String) -> Unit)?,
    corner: Corner,
    onCorner: (Corner) -> Unit,
) {
    // The name chip shows only when there is a strip and the main tile is someone else's.
    if (shownStrip.isNotEmpty() && main.mine == false) {
        Text(main.name, style = MaterialTheme.typography.labelMedium, color = Pose.onVideo,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 4.dp)
                .clip(RoundedCornerShape(8.dp)).background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
            maxLines = 1)
    }
    if (shownStrip.isNotEmpty()) {
        // The strip is anchored at the bottom of the inset area, above the call bar.
        Box(Modifier.align(Alignment.BottomCenter), contentAlignment = Alignment.TopStart) {
            Filmstrip(
                shownStrip, session, remote, video, renderer, stripHeight,
                onPin, onSwitchCamera, onFull, scrim = true,
            )
        }
    }
    // The self view appears only when the layout assigns one; its flag is always false in bleed
    // mode.
    layout.self?.let {
        SelfView(
            renderer,
            corner,
            onCorner,
            false,
            onSwitchCamera,
            video.cameraFront,
        )
    }
    // Switch camera, top-right, drawn over everything else.
    if (main.mine == true) {
        // Larger touch area of 48dp with a 40dp disc, drawn at the top-end corner of the inset
        // area.
        onSwitchCamera?.let { flip ->
            SwitchCameraButton(
                flip,
                Modifier.align(Alignment.TopEnd).padding(6.dp),
                48.dp,
                40.dp,
            )
        }
    }
    // Chips are lifted by the strip height when a strip is shown, so they sit above it.
    if (main.mine == true) {
        CameraChips(
            Modifier.padding(bottom = if (shownStrip.isEmpty()) 0.dp else stripHeight),
        )
    }
}

/**
 * Routes a tile to ScreenTile or PersonTile and passes along the double-tap and click handlers.
 */
@Composable
private fun MainTile(
    tile: StageTile,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    modifier: Modifier,
    onSwitchCamera: (() -> Unit)?,
    onFull: ((String) -> Unit)?,
    onClick: () -> Unit,
) {
    // Remembered on full and tile, so the double-tap lambda stays the same object until either one
    // changes. With no onFull there is no double-tap.
    val onDoubleClick = onFull?.let { full -> remember(full, tile) { { full(tile.id) } } }
    // Screen shares keep the shared screen's aspect ratio; everything else is a person tile.
    if (tile.id.startsWith("screen:")) {
        // A single tap here runs onClick, which the callers use to pin the tile.
        ScreenTile(
            tile,
            renderer,
            modifier,
            onDoubleClick,
            (video.screen as? ScreenUi.Other)?.aspect,
            onClick,
        )
    } else {
        PersonTile(
            tile,
            session,
            remote,
            video,
            renderer,
            modifier,
            false,
            onSwitchCamera,
            onDoubleClick,
            onClick,
        )
    }
}

/**
 * Own camera preview with an optional switch button. With lowStream true, the third cameraTouch
 * argument is false and CameraExtras is skipped.
 */
@Composable
private fun PersonTileContent(
    lowStream: Boolean,
    renderer: VideoRenderer,
    video: VideoUi,
    onSwitchCamera: (() -> Unit)?,
    m: Modifier,
) {
    Box(m.cameraTouch(null, false, !lowStream), contentAlignment = Alignment.TopStart) {
        renderer.Local(Modifier.fillMaxSize().selfMirror(video.cameraFront))
        onSwitchCamera?.let {
            SwitchCameraButton(
                it, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                size = 28.dp,
            )
        }
        if (!lowStream) CameraExtras()
    }
}

/**
 * A labelled placeholder tile for the local screen share.
 */
@Composable
fun MyScreenTile(modifier: Modifier = Modifier) {
    // Uses the same 120dp minimum height and 16dp corners as the grid overflow tile, with a 2dp
    // outline.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Pose.sunken)
            .border(2.dp, Pose.outline, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            t("My screen", "我的屏幕"),
            color = Pose.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun Filmstrip(
    tiles: List<StageTile>,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    renderer: VideoRenderer,
    height: Dp,
    onPin: (String) -> Unit,
    onSwitchCamera: (() -> Unit)? = null,
    onFull: ((String) -> Unit)? = null,
    portraitBoxes: Boolean = false,
    // A dim backing, for a strip laid over video.
    scrim: Boolean = false,
) {
    // An empty list emits nothing, so callers may pass an empty strip.
    if (tiles.isEmpty()) return
    LazyRow(
        Modifier.fillMaxWidth().then(if (scrim) Modifier.background(Pose.colors.scrim) else Modifier)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by tile id, so ids must be unique within the strip.
        items(tiles, key = { it.id }) { tile -> FilmstripItem(tile, portraitBoxes, height, onFull, renderer, onPin, session, remote, video, onSwitchCamera) }
    }
}

/** One tile of the film strip, [height] tall, 3:4 in [portrait] boxes and 4:3 otherwise; a tap pins it. */
@Composable
private fun FilmstripItem(
    tile: StageTile,
    portrait: Boolean,
    height: Dp,
    onFull: ((String) -> Unit)?,
    renderer: VideoRenderer,
    onPin: (String) -> Unit,
    session: CallSession,
    remote: List<RemoteAudio>,
    video: VideoUi,
    onSwitchCamera: (() -> Unit)?,
) {
    // Width follows from height and aspect. At 96dp height, 4:3 gives 128dp width and 3:4 gives
    // 72dp. A tap pins the tile.
    MainTile(
        tile, session, remote, video, renderer,
        Modifier.height(height).aspectRatio(if (portrait) 3f / 4f else 4f / 3f),
        onSwitchCamera, onFull,
    ) { onPin(tile.id) }
}

/**
 * Shows at most one banner. The permission banner takes precedence over the presenting banner.
 */
@Composable
fun VideoBanners(video: VideoUi, actions: VideoActions) {
    if (CameraRules.banner(video.camera) == CameraBanner.PERMISSION) {
        // No action is given, so the whole strip is the retry target.
        LineBanner(
            text = t("Camera permission needed · Retry",
                "需要摄像头权限 · 重试"),
            action = null, onClick = actions.onCameraPermission,
        )
    } else if (video.screen is ScreenUi.Mine) {
        LineBanner(
            text = t("Presenting your screen", "正在展示屏幕"),
            action = t("Stop", "停止"), onClick = actions.onStopShare,
        )
    }
}

/** A full-width status strip; without an action the whole strip is the tap target. */
@Composable
private fun LineBanner(text: String, action: String?, onClick: () -> Unit) {
    // The row is clickable only without an action, so a tap is never handled by both the strip and
    // the button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Pose.sunken)
            .then(when {
                action == null -> Modifier.clickable(
                    role = Role.Button, onClick = onClick,
                )
                else -> Modifier
            })
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = Pose.textPrimary,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
        )
        // With an action, only this button runs onClick.
        if (action != null) {
            TextButton(onClick = onClick, modifier = Modifier.heightIn(min = 40.dp)) {
                Text(action, color = Pose.primary)
            }
        }
    }
}

/** Camera toggle disc; what a tap does is decided by [CameraRules.tap]. */
@Composable
internal fun CameraDisc(
    video: VideoUi, isPhone: Boolean, connectionDown: Boolean,
    actions: VideoActions, size: Dp = 56.dp,
) {
    // STARTING counts as on, so the icon and active state show the camera as on while it starts.
    val state = video.camera
    val on = state == CameraState.ON || state == CameraState.STARTING
    // Dimming comes from CameraRules.enabled, while enabled below is computed separately; a disc
    // can therefore be dim and tappable at once.
    val dim = !CameraRules.enabled(state, video.sharing, isPhone)
    val context = LocalContext.current
    // Remembered on state, actions and context, so the click always acts on the current camera
    // state.
    val onClick: () -> Unit = remember(state, actions, context) {
        {
            when (CameraRules.tap(state)) {
                CameraRules.Tap.TURN_ON -> actions.onCamera(true)
                CameraRules.Tap.TURN_OFF -> actions.onCamera(false)
                CameraRules.Tap.PERMISSION -> actions.onCameraPermission()
                // Only shows a short toast; the camera state is not changed.
                CameraRules.Tap.TOAST -> Toast.makeText(
                    context,
                    t("Camera is on standby · can't turn on video",
                        "相机待命中，无法开启摄像头"),
                    Toast.LENGTH_SHORT,
                ).show()
                CameraRules.Tap.NONE -> Unit
            }
        }
    }
    // Taps are blocked while the connection is down, while sharing on a phone, or while the camera
    // is starting.
    val tappable = !connectionDown && !(video.sharing && isPhone) && state != CameraState.STARTING
    Disc(
        icon = if (on) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
        label = t("Camera", "摄像头"),
        active = on,
        enabled = tappable,
        description = when {
            on -> t("Camera, on", "摄像头，已开启")
            else -> t("Camera, off", "摄像头，已关闭")
        },
        size = size,
        dim = dim,
        onClick = onClick,
    )
}

/**
 * Switch-camera control. The camera count is remembered per [Context], and the control is not
 * shown for a device that reports exactly one camera.
 *
 * The function owns the camera-count guard, the touchable area of [size], the circular disc,
 * glyph, and localized accessibility label. A [discSize] smaller than [size] draws a compact disc
 * in the top-end corner of the touchable area.
 */
@Composable
fun SwitchCameraButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    discSize: Dp = size,
) {
    // Camera count is read once per context and reused across recompositions.
    val context = LocalContext.current
    val several = remember(context) {
        try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cm.cameraIdList.size != 1   // more than one = switchable; none/unknown stays shown
        } catch (e: Throwable) { true }
    }
    // With exactly one camera, nothing is emitted at all, not even empty space.
    if (!several) return
    val flipLabel = t("Switch camera", "切换摄像头")
    Box(
        modifier = modifier
            .size(size)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = flipLabel },
        contentAlignment = if (discSize < size) Alignment.TopEnd else Alignment.Center
    ) {
        // When the disc is smaller than the touch area, it sits 2dp in from the top-end corner.
        Box(
            modifier = Modifier
                .padding(if (discSize < size) 2.dp else 0.dp)
                .size(discSize)
                .clip(CircleShape)
                .background(Pose.videoChip)
                .border(1.5.dp, Pose.videoChipEdge, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Glyph is discSize minus 12dp, floored at 12dp. A 36dp disc gives 24dp, a 40dp disc
            // gives 28dp, and a 20dp disc gives 12dp.
            Icon(
                imageVector = Icons.Rounded.FlipCameraAndroid,
                contentDescription = null,
                modifier = Modifier.size(maxOf(discSize - 12.dp, 12.dp)),
                tint = Pose.onVideo
            )
        }
    }
}

/** Tap, plus an optional double-tap, with a button a11y role. */
fun Modifier.tapOrDouble(onClick: () -> Unit, onDouble: (() -> Unit)?): Modifier =
    if (onDouble == null) this.clickable(role = Role.Button, onClick = onClick)
    else this.combinedClickable(
        role = Role.Button, onClick = onClick, onDoubleClick = onDouble
    )

/** Round chip on the video that opens it full screen. */
@Composable
fun FullOpenButton(onFull: () -> Unit, modifier: Modifier = Modifier) {
    // The label is computed outside the semantics block and captured into it.
    val desc = t("Full screen", "全屏")
    Box(
        modifier
            .size(48.dp).clip(CircleShape)
            .background(Pose.videoChip)
            .border(1.5.dp, Pose.videoChipEdge, CircleShape)
            .clickable(role = Role.Button, onClick = { onFull() })
            .semantics { contentDescription = desc },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the enclosing box carries it.
        Icon(Icons.Rounded.Fullscreen, null, Modifier.size(20.dp), tint = Pose.onVideo)
    }
}

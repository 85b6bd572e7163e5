package video.pose.app.ui.album

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import video.pose.app.album.AlbumPlaybackAnswer
import video.pose.app.album.AlbumPlaybackPort
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Playable
import video.pose.app.album.WATCH_SPEEDS
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.player.MobileCaps
import video.pose.app.ui.album.player.MobileMore
import video.pose.app.ui.album.player.MobilePlayerUi
import video.pose.app.ui.album.player.MobileSheets
import video.pose.app.ui.album.player.MobileTransport
import video.pose.app.ui.album.player.stepFps
import video.pose.app.ui.album.player.stepTargetMs
import video.pose.app.ui.album.player.stepViewport
import video.pose.app.ui.album.player.videoFrameRate
import video.pose.app.ui.theme.Pose

/** The durations of [p]'s items in ms, in the order the run-wide timeline counts them. */
internal fun itemDurations(p: Playable): List<Long> =
    if (p.itemCount <= 1) listOf(p.durationMs) else p.sources.map { it?.durationUs?.div(1000) ?: 0L }

/**
 * The clip player's transport: [p]'s seek bar ([AlbumPlaybackBar]: a point chosen on it, back and forward 5 s, restart,
 * sound as [sound] keeps it; a point and the restart kept inside [window], the applied trim) at [atMs] of the item on show, over the phone transport row ([MobileTransport]) of [ui].
 */
@Composable
internal fun PlayerTransport(player: Player, p: Playable, atMs: Long, playing: Boolean, sound: PlayerSound, ui: MobilePlayerUi, sheets: MobileSheets,
    window: LongRange? = null) {
    val setting by sound.setting.collectAsStateWithLifecycle()
    val durations = itemDurations(p)
    AlbumPlaybackBar(
        PlaybackControlsState(playing, runWidePosition(durations, player.currentMediaItemIndex, atMs) ?: atMs, p.durationMs,
            sound = if (setting.muted) PlaybackSound.MUTED else PlaybackSound.ON),
        PlaybackControlsActions(
            pause = { player.pause() }, resume = { player.play() },
            restart = { clipSeek(durations, window?.first ?: 0L).let { player.seekTo(it.mediaItemIndex, it.offsetMs) } },
            seek = { ms -> clipSeek(durations, clampToClip(ms, window) ?: ms).let { player.seekTo(it.mediaItemIndex, it.offsetMs) } },
            sound = { on -> sound.save(setting.copy(muted = !on)) },
        ),
    )
    MobileTransport(ui, sheets, Modifier.background(Pose.videoChip), light = true)
}

/**
 * What the player's transport and zoom pill show of [player] at zoom [viewport]: play, a frame stepped (the take paused
 * first, within the item on show), the zoom stepped in or out through [onViewport] (or to [fill], when there is one),
 * Tools ([onTools]) and Comment ([onComment], when the take takes comments).
 */
internal fun playerTransportUi(
    player: Player,
    p: Playable,
    playing: Boolean,
    sound: PlayerSound,
    viewport: PlaybackViewport,
    onViewport: (PlaybackViewport) -> Unit,
    onTools: () -> Unit,
    onComment: (() -> Unit)?,
    fill: Float = 0f,
): MobilePlayerUi = MobilePlayerUi(
    caps = MobileCaps(member = true, canComment = onComment != null, canEditFrame = false, canDelete = false),
    playing = playing, enabled = true, recording = false,
    onPlay = { if (player.playWhenReady) player.pause() else player.play() },
    onStep = { frames ->
        player.pause()
        val item = player.currentMediaItemIndex
        val end = itemDurations(p).getOrElse(item) { p.durationMs }
        player.seekTo(item, stepTargetMs(player.currentPosition, frames, stepFps(videoFrameRate(player)), 0L, end))
    },
    // The transport reads play, steps, Tools and Comment; the settings below are the playback sheet's.
    onPrevComment = null, onNextComment = null, onComment = onComment ?: {}, onJoin = {}, onStop = {},
    speed = player.playbackParameters.speed, speeds = WATCH_SPEEDS, onSpeed = {}, sound = sound, slowHold = false, onSoundOn = {},
    angles = emptyList(), playingAngle = "", canChooseAngle = false, onAngle = {}, captions = null,
    loopA = false, loopB = false, loopEnabled = false, onLoopA = {}, onLoopB = {}, onLoopClear = {},
    // Steps about the picture's centre, where no pan is clamped, so the stage's size plays no part.
    zoomLevel = viewport.scale.toDouble(), zoomEnabled = true,
    onZoom = { direction -> onViewport(if (direction == 2) PlaybackViewport(fill) else stepViewport(viewport, direction, 0f, 0f, 0f, 0f)) },
    fillTarget = fill,
    expanded = false, canExpand = false, onExpand = {}, onCollapse = {},
    more = MobileMore("", "", favorite = false, canFavorite = false, onFavorite = {}, rows = emptyList(), onDelete = null),
    tools = emptyList(), onTools = onTools,
)

/** [key] opened through [port] (a call's recording, which its source serves through its port only); null when no playable is answered. */
internal suspend fun portPlayable(port: AlbumPlaybackPort, key: AlbumReadKey): Playable? {
    val route = port.route(key) ?: return null
    val request = port.capture(key, route) ?: return null
    return (port.open(request) as? AlbumPlaybackAnswer.Ready)?.playable
}

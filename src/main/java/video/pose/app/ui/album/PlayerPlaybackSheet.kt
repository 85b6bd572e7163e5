package video.pose.app.ui.album

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ClosedCaption
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import video.pose.app.album.Clip
import video.pose.app.album.WATCH_SPEEDS
import video.pose.app.captions.CaptionItem
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.media.playback.callMutesVideo
import video.pose.app.media.playback.callWatchGain
import video.pose.app.media.playback.videoVolume
import video.pose.app.media.playback.SlowSpeedAudio
import video.pose.app.ui.album.player.MobileAngle
import video.pose.app.ui.album.player.MobileCaps
import video.pose.app.ui.album.player.MobileMore
import video.pose.app.ui.album.player.MobilePlayerUi
import video.pose.app.ui.album.player.MobileRow
import video.pose.app.ui.album.player.PlaybackSheet
import video.pose.app.ui.t

/**
 * The clip player's playback settings while [open]: [player]'s speed (one of the player speeds watching together
 * takes), the camera of [clip] on show (another one hands its id to [onCamera]), the sound kept in [PlayerSound], the
 * captions row of the take on show ([caption], whose Generate asks [cap]'s controller) and the loop (the whole take,
 * or from A to B of the part on show).
 */
@Composable
internal fun PlayerPlaybackSheet(
    open: Boolean,
    onDismiss: () -> Unit,
    player: Player,
    clip: Clip?,
    cameraId: String,
    name: (String) -> String?,
    onCamera: ((String) -> Unit)?,
    cap: PlayerCaptionSources,
    caption: CaptionItem?,
    liveWatch: Boolean = false,
    talkAudio: Flow<Boolean> = NO_PLAYER_TALK,
) {
    val context = LocalContext.current
    val sound = remember(context) { PlayerSound.of(context) }
    val setting by sound.setting.collectAsStateWithLifecycle()
    var speed by remember(player) { mutableStateOf(player.playbackParameters.speed) }
    var looping by remember(player) { mutableStateOf(player.repeatMode != Player.REPEAT_MODE_OFF) }
    var loop by remember(player, cameraId) { mutableStateOf<PlaybackLoop?>(null) }
    var loopA by remember(player, cameraId) { mutableStateOf<Pair<Int, Long>?>(null) }
    // The sound as kept, silent below the audible speeds, under Talk playback and in a call, except in a live watch room,
    // which a call ducks to its gain.
    val callAudio = remember(context) { CallAudioMode(context) }
    DisposableEffect(callAudio) { callAudio.start(); onDispose { callAudio.stop() } }
    val inCall by callAudio.inCall.collectAsStateWithLifecycle()
    val talk by talkAudio.collectAsStateWithLifecycle(false)
    LaunchedEffect(player, setting, speed, inCall, talk, liveWatch) {
        player.volume = videoVolume(!PlayerSound.silent(setting, SlowSpeedAudio.mutes(speed)), false, callMutesVideo(inCall, talk, liveWatch),
            setting.volume, callWatchGain(inCall, liveWatch))
    }
    // From B back to A while the A/B loop is set.
    LaunchedEffect(player, loop) {
        val ab = loop ?: return@LaunchedEffect
        while (true) {
            if (player.currentMediaItemIndex == ab.item && player.currentPosition > ab.bMs) player.seekTo(ab.item, ab.aMs)
            delay(50)
        }
    }
    if (!open) return
    val generate = caption?.let { captionGenerateRow(it.status, it.reason, cap.captionState.generating, cap.captionState.answer?.transcription ?: true) }
    val controller = cap.captionController
    val ui = MobilePlayerUi(
        caps = MobileCaps(member = true, canComment = false, canEditFrame = false, canDelete = false),
        playing = player.isPlaying, enabled = true, recording = clip?.recording == true,
        onPlay = { if (player.playWhenReady) player.pause() else player.play() },
        onStep = { frames -> player.seekTo((player.currentPosition + frames * 33L).coerceAtLeast(0L)) },
        // The sheet reads the settings below; the transport's own actions (comments, joining, zoom, the more menu) it reads none of.
        onPrevComment = null, onNextComment = null, onComment = {}, onJoin = {}, onStop = {},
        speed = speed, speeds = WATCH_SPEEDS,
        onSpeed = { s ->
            speed = s
            player.setPlaybackParameters(SlowSpeedAudio.parameters(s))
        },
        sound = sound, slowHold = SlowSpeedAudio.mutes(speed), onSoundOn = {},
        angles = clip?.angles.orEmpty().map { MobileAngle(it.cameraId, name(it.cameraId) ?: it.cameraId, playable = true) },
        playingAngle = cameraId, canChooseAngle = onCamera != null,
        onAngle = { id -> if (id != cameraId) onCamera?.invoke(id) },
        captions = controller?.let {
            MobileRow(
                t("Captions", "字幕"), Icons.Rounded.ClosedCaption, enabled = generate == CaptionGenerate.GENERATE,
                value = captionMenuSub(false, cap.captionsOn, cap.savedCaptionMode, cap.savedCaptionLanguage.orEmpty(), caption?.status, generate),
            ) { controller.generate() }
        },
        loopA = loopA != null || loop != null, loopB = loop != null, loopEnabled = true,
        onLoopA = { loop = null; loopA = player.currentMediaItemIndex to player.currentPosition },
        onLoopB = {
            val a = loopA
            if (a != null && a.first == player.currentMediaItemIndex && player.currentPosition > a.second) {
                loop = PlaybackLoop(a.first, a.second, player.currentPosition)
            }
        },
        onLoopClear = { loop = null; loopA = null },
        loopOn = looping,
        onLoopToggle = {
            looping = !looping
            player.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        },
        zoomLevel = 1.0, zoomEnabled = false, onZoom = {},
        expanded = false, canExpand = false, onExpand = {}, onCollapse = {},
        more = MobileMore(clip?.title.orEmpty(), "", favorite = false, canFavorite = false, onFavorite = {}, rows = emptyList(), onDelete = null),
        tools = emptyList(),
    )
    PlaybackSheet(ui, onDismiss)
}

/** No Talk playback: the talkAudio default, one instance so the sheet's collection keeps it. */
internal val NO_PLAYER_TALK: Flow<Boolean> = flowOf(false)

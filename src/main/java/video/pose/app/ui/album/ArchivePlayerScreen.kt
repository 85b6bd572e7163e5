/*
 * Plays a restored archive entry: it resolves the entry's assets to local files, maps the stored
 * rotation and crop, and builds one Media3 player per lifecycle cycle. archivePlayerView turns an
 * ArchivePlayback into an ordered file list. ArchivePlayerScreen runs archivePlayerLoad into state
 * that records which generation it was resolved for. A player is built only when that generation
 * matches the current one and admission still holds, and its ArchiveDecoderLease is released on
 * stop, on loss of admission or on disposal. The top-level helpers share the generation counters,
 * the call-mode sample time and the volume inputs with the screen.
 */
package video.pose.app.ui.album

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.ClipFrame
import video.pose.app.album.CropRect
import video.pose.app.album.archive.ArchiveAssetRef
import video.pose.app.album.archive.ArchiveContentPort
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.album.archive.ArchivePlayback
import video.pose.app.backup.FrameContent
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.media.playback.SlowSpeedAudio
import video.pose.app.media.playback.videoVolume
import video.pose.app.ui.t
import video.pose.app.ui.theme.ForcedDarkScope
import video.pose.app.ui.theme.LocalPoseColors
import video.pose.app.ui.theme.PlayerThemeScope
import video.pose.app.ui.theme.Pose

/**
 * Default talk flow that always reports false, so without a caller flow talk never holds the
 * volume.
 */
private val NO_ARCHIVE_TALK: StateFlow<Boolean> = MutableStateFlow(false)

/** Maps a stored frame onto a [ClipFrame]; only quarter-turn rotations are accepted. */
fun archiveClipFrame(frame: FrameContent?): ClipFrame? {
    // A missing frame means no framing at all.
    if (frame == null) return null
    // Degrees become quarter turns, e.g. 270 gives 3. Any other angle, such as 45, returns null
    // from the whole function and drops the crop with it.
    val turns = when (frame.rotation) {
        0 -> 0
        90 -> 1
        180 -> 2
        270 -> 3
        else -> return null
    }
    // Any exception thrown while building the frame or crop becomes null instead of reaching the
    // caller.
    return runCatching {
        val crop = frame.crop
        // An absent crop keeps the rotation and passes a null crop.
        ClipFrame(turns, crop?.let { CropRect(it.leftK, it.topK, it.widthK, it.heightK) })
    }.getOrNull()
}

/** Resolves every part of [playback] to a local file; any part that cannot be resolved fails the whole view. */
suspend fun archivePlayerView(
    playback: ArchivePlayback,
    title: String,
    assetFile: suspend (ArchiveAssetRef) -> File?,
): ArchivePlayerView? {
    // Sized to the part count; the list keeps playback order, so an index here is a playlist index
    // later.
    val files = ArrayList<ArchivePlayerFile>(playback.files.size)
    for (file in playback.files) {
        // The first part that cannot be resolved aborts with null, discarding parts already
        // resolved.
        val local = assetFile(file.asset) ?: return null
        files += ArchivePlayerFile(local, file.durationMs)
    }
    // An empty playback also yields null, so a returned view always has at least one file.
    if (files.isEmpty()) return null
    // An unusable frame still returns the view, just with a null frame.
    return ArchivePlayerView(playback.ref, title, files, archiveClipFrame(playback.frame))
}

/**
 * Combines the box size and the video aspect into a FrameTransform. It returns null when there is
 * no frame or any size is not positive, which is the case until onSizeChanged and onVideoSize have
 * both reported.
 */
fun archiveFrameTransform(
    frame: ClipFrame?,
    boxWidth: Float,
    boxHeight: Float,
    videoWidth: Int,
    videoHeight: Int,
): FrameTransform? {
    if (frame == null || boxWidth <= 0f || boxHeight <= 0f || videoWidth <= 0 || videoHeight <= 0) return null
    // Width over height, e.g. 1920×1080 gives about 1.78, passed to both helpers.
    val aspect = videoWidth.toFloat() / videoHeight
    return FrameTransform(
        boxWidth,
        boxHeight,
        contentRect(boxWidth, boxHeight, aspect),
        frame.rotation,
        shownCrop(frame, aspect, boxWidth, boxHeight),
    )
}

/**
 * Plays a restored archive entry in the shared player.
 */
@Composable fun ArchivePlayerScreen(
    ref: ArchiveMediaRef,
    port: ArchiveContentPort,
    title: String,
    onBack: () -> Unit,
    /** While this reports true, playback is silenced like during a call. */
    talkAudio: StateFlow<Boolean> = NO_ARCHIVE_TALK,
    /** Whether this surface may build and run a decoder right now. */
    admitted: () -> Boolean = { true },
    /** Builds a new player for each playback cycle. */
    playerFactory: (Context) -> Player = { SharedPlayers.newPlayer(it) },
    modifier: Modifier = Modifier,
) {
    // Everything below runs inside the player theme, and reportDark tells it whether the dark
    // viewer is active.
    PlayerThemeScope { reportDark ->
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These states are keyed on ref and port, so opening another entry starts again from null and
    // false.
    val sourceState = remember(ref, port) { mutableStateOf<ArchivePlayerView?>(null) }
    val source by sourceState
    // Which generation the current `source`/`missing`/`corrupt` were resolved for.
    val resolvedForState = remember(ref, port) { mutableIntStateOf(-1) }
    val resolvedFor by resolvedForState
    val missingState = remember(ref, port) { mutableStateOf(false) }
    val missing by missingState
    val corruptState = remember(ref, port) { mutableStateOf(false) }
    val corrupt by corruptState
    /**
     * Which lifecycle cycle owns the decoders. 0 means released; each cycle gets its own number.
     */
    val generationState = remember { mutableIntStateOf(0) }
    var generation by generationState
    // Read once per composition so the load effect restarts whenever the cycle changes.
    val resolveGeneration = generation
    // Keeps the newest admission lambda readable from effects and callbacks without restarting
    // them.
    val admittedLive = rememberUpdatedState(admitted)

    fun liveAdmission(): Boolean = liveAdmission(admittedLive)

    // Changing ref, port or generation cancels the running load with its coroutine and starts a
    // new one.
    LaunchedEffect(ref, port, resolveGeneration) {
        // Nothing is resolved while no cycle is running or admission is withheld.
        if (!liveAdmission()) return@LaunchedEffect
        // The load receives the cycle number and the target states, and the screen reacts to
        // whatever it writes into them.
        archivePlayerLoad(
            resolveGeneration, port, ref, generationState, title, resolvedForState,
            missingState, corruptState, admittedLive, sourceState,
        )
    }
    val talkBusy by talkAudio.collectAsStateWithLifecycle()
    // Remembered once, then started on each lifecycle start and stopped on stop or dispose.
    val callAudio = remember { CallAudioMode(context) }
    LifecycleStartEffect(callAudio) {
        callAudio.start()
        onStopOrDispose { callAudio.stop() }
    }
    val inCall by callAudio.inCall.collectAsStateWithLifecycle()
    // Uptime of the last manual call-mode sample, shared with the tracking loop.
    val modeSampledAt = remember { mutableLongStateOf(0L) }

    fun sampleCallMode() = sampleCallMode(callAudio, modeSampledAt)

    val playerSound = remember(context) { PlayerSound.of(context) }
    val soundSetting by playerSound.setting.collectAsStateWithLifecycle()

    fun volumeNow(rate: Float): Float = volumeNow(playerSound, callAudio, talkAudio, rate)

    // Only ever grows, so every cycle gets a fresh number even after generation drops to 0; cycles
    // get 1, 2, 3 in turn.
    val nextGeneration = remember { mutableIntStateOf(0) }

    fun resumeGeneration() = resumeGeneration(admittedLive, nextGeneration, generationState)

    // A result resolved for another cycle is ignored. After ON_STOP sets generation to 0 while
    // resolvedFor is still 1, ready is null and no player exists.
    val ready = if (resolvedFor == generation) source else null
    // A new player is built for each new ready and generation pair, and only for a running,
    // admitted cycle.
    val player = remember(ready, generation) {
        if (generation != 0 && ready != null && liveAdmission()) playerFactory(context) else null
    }
    // A new lease per player; the previous one is released by the DisposableEffect keyed on lease.
    val lease = remember(player) { player?.let { ArchiveDecoderLease(it) } }
    // The lifecycle observer is registered once per owner, so it reads the lease through this
    // updated state.
    val currentLease by rememberUpdatedState(lease)

    // The player, only while its lease holds and this surface is still admitted.
    fun livePlayer(): Player? {
        val owned = player ?: return null
        // A released lease or lost admission makes every control below a no-op.
        return if (lease?.isReleased != true && liveAdmission()) owned else null
    }

    val files = ready?.files.orEmpty()
    // Whether the files support a logical timeline; it also gates the scrubber.
    val timed = ready?.let { ArchiveClock.timed(it.files) } ?: false
    // Position, duration, playing and speed are not keyed, and archivePlayerTracking writes them.
    val positionMsState = remember { mutableLongStateOf(0L) }
    val positionMs by positionMsState
    val durationMsState = remember { mutableLongStateOf(0L) }
    val durationMs by durationMsState
    val playingState = remember { mutableStateOf(false) }
    val playing by playingState
    val speedState = remember { mutableStateOf(1f) }
    // Speed outlives a cycle and is reapplied when the next player starts.
    var speed by speedState
    var maximized by remember { mutableStateOf(false) }

    // Maximizing is a dark viewer even on a light theme, and so is a short landscape window.
    val configuration = LocalConfiguration.current
    // For example, a landscape window 480 dp tall gets the dark viewer, and one 600 dp tall does
    // not.
    val sidewaysWindow =
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            configuration.screenHeightDp < 500
    val darkPlayer = maximized || sidewaysWindow
    // Reported after every successful composition, so the theme follows maximize and rotation.
    SideEffect { reportDark(darkPlayer) }

    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    var videoSize by remember { mutableStateOf(IntSize.Zero) }
    // Conflated, so repeated wake signals to the tracking loop collapse into one.
    val sampleWake = remember { Channel<Unit>(Channel.CONFLATED) }
    // Starts the first cycle on entry if nothing is running and admission holds.
    LaunchedEffect(Unit) {
        if (generation == 0 && admitted()) resumeGeneration()
    }
    // Read on every composition, so the next effect restarts when admission flips.
    val admittedNow = admitted()
    LaunchedEffect(player, admittedNow) {
        // Losing admission ends the cycle and frees its decoder.
        if (!admittedNow && lease != null) {
            // Generation 0 first makes ready null, so no player is rebuilt before the lease is
            // freed.
            generation = 0
            lease.release()
        }
    }
    // Frees the decoder when the lease is replaced or the screen leaves composition.
    DisposableEffect(lease) {
        onDispose { lease?.release() }
    }
    // Backgrounding ends the cycle and releases the decoder; returning starts a new cycle.
    DisposableEffect(lifecycleOwner) {
        // Stop ends the cycle, and start begins a new one only if none is running.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Generation 0 hides the player until resumeGeneration assigns a new number.
                    generation = 0
                    currentLease?.release()
                }
                Lifecycle.Event.ON_START -> {
                    // A start while a cycle is still running leaves it alone.
                    if (generation == 0 && liveAdmission()) {
                        resumeGeneration()
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // For each new player: loads every file as a playlist in order, applies the current speed and
    // volume, then prepares and plays.
    LaunchedEffect(player, ready, generation) {
        val owned = livePlayer() ?: return@LaunchedEffect
        owned.setMediaItems(files.map { MediaItem.fromUri(Uri.fromFile(it.file)) })
        owned.setPlaybackParameters(SlowSpeedAudio.parameters(speed))
        // Refreshes the call-mode sample before the volume is computed from it.
        sampleCallMode()
        owned.volume = volumeNow(speed)
        owned.prepare()
        owned.play()
    }
    // Reapplies volume whenever the call, talk, sound setting or speed inputs change.
    LaunchedEffect(player, talkBusy, inCall, soundSetting, speed) {
        livePlayer()?.volume = volumeNow(speed)
    }
    // Restarted only per player, and it writes position, duration, playing and speed back into
    // these states.
    LaunchedEffect(player) {
        archivePlayerTracking(
            player, lease, timed, files, callAudio, sampleWake, positionMsState, durationMsState,
            playingState, speedState, modeSampledAt,
        )
    }

    ForcedDarkScope(darkPlayer, true) {
        Column(
            modifier
                .fillMaxSize()
                .background(if (darkPlayer) Pose.black else Pose.background),
        ) {
            // The title bar is shown only when not maximized.
            if (!maximized) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = Pose.bar)
                        .padding(start = 4.dp, end = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(48.dp)
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.ArrowBack,
                            t("Back", "返回"),
                            Modifier.size(24.dp),
                            Pose.textPrimary,
                        )
                    }
                    // Prefers the resolved title and falls back to the caller's title.
                    Text(
                        source?.title ?: title,
                        Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        color = Pose.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The light-theme stage gets an outline; the dark viewer gets no stage styling.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (darkPlayer) {
                            Modifier
                        } else {
                            val stage = Modifier.background(Pose.stage)
                            if (LocalPoseColors.current.isLight) stage.border(1.5.dp, Pose.outline) else stage
                        },
                    )
                    .onSizeChanged { boxSize = it },
                contentAlignment = Alignment.Center,
            ) {
                // Shows the player, else an error, else a resume prompt; while loading the box
                // stays empty.
                if (player != null) {
                    // Null until both the box and the video size are known, which leaves the
                    // layers untransformed.
                    val transform = archiveFrameTransform(
                        ready?.frame,
                        boxSize.width.toFloat(),
                        boxSize.height.toFloat(),
                        videoSize.width,
                        videoSize.height,
                    )
                    FramedLayers(transform, PlaybackViewport()) { layer ->
                        SharedPlayerSurface(
                            player,
                            // Tap toggles pause.
                            layer.clickable {
                                // Resuming samples call mode and sets volume first, like the play
                                // button.
                                livePlayer()?.let { live ->
                                    if (live.playWhenReady) {
                                        live.pause()
                                    } else {
                                        sampleCallMode()
                                        live.volume = volumeNow(speed)
                                        live.play()
                                    }
                                }
                            },
                            onVideoSize = { videoSize = it },
                        )
                    }
                } else if (corrupt || missing) {
                    // Corrupt takes priority over missing when both are set.
                    Text(
                        if (corrupt) {
                            t(
                                "This archived entry cannot be read.",
                                "这条备份记录无法读取。",
                            )
                        } else {
                            t(
                                "Not included in the imported backup.",
                                "未包含在导入的备份中。",
                            )
                        },
                        color = Pose.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                } else if (source != null) {
                    // Resolved, but no cycle is running; a tap starts a new one.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable { resumeGeneration() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = t(
                                "Paused \u00b7 Tap to continue",
                                "已暂停 \u00b7 轻点继续",
                            ),
                            color = Pose.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
            // Seeking maps a logical millisecond to a media item index and an offset through
            // ArchiveClock.locate, and it does nothing when locate returns null.
            if (!maximized) {
                SharedTransportScrubber(
                    positionMs,
                    durationMs,
                    player != null && timed,
                    { logical: Long ->
                        livePlayer()?.let { owned ->
                            ArchiveClock.locate(files, logical)?.let { target ->
                                owned.seekTo(target.first, target.second)
                            }
                        }
                    },
                )
                SharedTransportActions(
                    playing = playing,
                    enabled = player != null,
                    speed = speed,
                    maximized = maximized,
                    onPlayPause = {
                        livePlayer()?.let { owned ->
                            if (owned.playWhenReady) {
                                owned.pause()
                            } else {
                                sampleCallMode()
                                owned.volume = volumeNow(speed)
                                owned.play()
                            }
                        }
                    },
                    onStepBack = {
                        livePlayer()?.let { owned ->
                            ArchiveClock.locate(files, (positionMs - 100).coerceAtLeast(0L))?.let { target ->
                                owned.seekTo(target.first, target.second)
                            }
                        }
                    },
                    onStepForward = {
                        livePlayer()?.let { owned ->
                            ArchiveClock.locate(files, positionMs + 100)?.let { target ->
                                owned.seekTo(target.first, target.second)
                            }
                        }
                    },
                    onSpeed = {
                        livePlayer()?.let { owned ->
                            // Cycles 1x -> 2x -> 0.5x -> 1x.
                            val next = when (speed) {
                                // Any other speed value, including 0.5, returns to 1.
                                1f -> 2f
                                2f -> 0.5f
                                else -> 1f
                            }
                            // Also applied directly to the player, and the speed change re-runs
                            // the volume effect.
                            speed = next
                            owned.setPlaybackParameters(SlowSpeedAudio.parameters(next))
                            owned.volume = volumeNow(next)
                        }
                    },
                    onMaximize = { maximized = !maximized },
                    trailing = {
                        PlayerSpeaker(
                            playerSound,
                            held = inCall || talkBusy,
                            inline = wideWindow(),
                        )
                    },
                )
            } else {
                // Maximized leaves only an exit button in place of the controls.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(Modifier.size(48.dp).clickable { maximized = false }, contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Rounded.FullscreenExit,
                            t("Exit full screen", "退出全屏"),
                            Modifier.padding(8.dp),
                            Pose.textPrimary,
                        )
                    }
                }
            }
        }
    }
    }
}

/** Whether the admission the screen holds right now still lets it run a decoder. */
internal fun liveAdmission(admittedLive: State<() -> Boolean>): Boolean = admittedLive.value()

/** Samples the call-audio mode, unless its listener already runs, and notes when. */
internal fun sampleCallMode(callAudio: CallAudioMode, modeSampledAt: MutableLongState) {
    // Skipped while the mode listener runs; otherwise it samples and stamps uptime.
    if (!callAudio.listening) {
        callAudio.sample()
        modeSampledAt.longValue = SystemClock.uptimeMillis()
    }
}

/**
 * Audible only when the setting is not muted and the speed is not one SlowSpeedAudio mutes; a call
 * or talk holds the volume.
 */
internal fun volumeNow(playerSound: PlayerSound, callAudio: CallAudioMode, talkAudio: StateFlow<Boolean>, rate: Float): Float {
    val value = playerSound.setting.value
    return videoVolume(
        !value.muted && !SlowSpeedAudio.mutes(rate),
        false,
        callAudio.inCall.value || talkAudio.value,
        value.volume,
    )
}

/** Starts a fresh cycle with its own number, only while admitted. */
internal fun resumeGeneration(admittedLive: State<() -> Boolean>, nextGeneration: MutableIntState, generation: MutableIntState) {
    // Without admission, neither counter changes.
    if (!liveAdmission(admittedLive)) return
    // For example, with nextGeneration at 2, both become 3.
    nextGeneration.intValue += 1
    generation.intValue = nextGeneration.intValue
}

/** Places [content] the way [transform] frames the picture, inside the zoom [viewport]; the box clips it. */
@Composable
private fun FramedLayers(
    transform: FrameTransform?,
    viewport: PlaybackViewport,
    content: @Composable (Modifier) -> Unit,
) {
    // Clipping keeps the zoomed or rotated picture inside the box.
    Box(Modifier.fillMaxSize().clipToBounds()) {
        content(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Viewport zoom and frame scale multiply and translations add; scaleY copies
                    // scaleX, so scaling stays uniform.
                    scaleX = viewport.scale * (transform?.scale ?: 1f)
                    scaleY = scaleX
                    rotationZ = transform?.rotationZ ?: 0f
                    translationX = viewport.x + (transform?.translationX ?: 0f)
                    translationY = viewport.y + (transform?.translationY ?: 0f)
                },
        )
    }
}

/*
 * Records voice-over takes over the clip's frame on show and plays kept takes back with the clip
 * player steered to follow each take's timeline. A take starts by claiming a generation from the
 * VoiceoverLifetime (startVoiceover), may wait for the microphone permission, then seeds the take
 * with the shown frame and waits for the session's answer (beginVoiceover). While recording, a 100
 * ms loop logs the clock and the clip's play, pause, seek and speed onto the take; finishVoiceover
 * stops it and reports how the save ended. playVoiceover fetches a kept take, starts its audio on
 * its own ExoPlayer under a new generation, and a second loop moves the clip along the timeline
 * until exitVoiceover releases it. ClipVoiceovers owns the MutableState holders these functions
 * share, and the generation numbers tie late asynchronous answers to the take that asked for them.
 */
package video.pose.app.ui.album

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverEvent
import video.pose.app.album.VoiceoverFinalizer
import video.pose.app.album.VoiceoverKey
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.VoiceoverSession
import video.pose.app.speech.SpeechTranscriptsController
import video.pose.app.speech.VoiceoverTranslationsController
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.album.player.comments.CommentNames
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The frame on show as a timeline point at [t]; null before the take has a frame. */
private fun shownAt(t: Long, camera: String, player: Player, sources: List<ClipPlaybackSource?>): VoiceoverEvent.At? {
    // The source comes from the player's current media item; a null entry or an index past the
    // list gives null.
    val source = sources.getOrNull(player.currentMediaItemIndex) ?: return null
    // currentPosition is in milliseconds, so times 1000 gives microseconds (2500 ms becomes
    // 2_500_000 µs); the source maps that to the frame timestamp at or before it, or null when
    // there is none.
    val pts = source.sourcePtsAtOrBeforeUs(player.currentPosition * 1000) ?: return null
    // The event carries the caller's timeline time [t] and the player's speed as converted by
    // voiceoverSpeedK.
    return VoiceoverEvent.At(t, camera, source.streamId, pts, player.isPlaying, voiceoverSpeedK(player.playbackParameters.speed))
}

/**
 * Claims the voiceover floor and starts a take on [playingCamera]'s frame on show, asking for the
 * microphone first when it isn't granted ([voPendingPermission] then holds the waiting generation).
 * [voGen] is null afterwards when nothing could start.
 */
internal fun startVoiceover(
    lifetime: VoiceoverLifetime,
    appContext: Context,
    voPermission: ManagedActivityResultLauncher<String, Boolean>,
    voPendingPermission: MutableState<Long?>,
    voiceoverSession: VoiceoverSession?,
    markRider: String,
    key: ClipKey,
    playingCamera: String,
    player: State<Player?>,
    sources: State<List<ClipPlaybackSource?>>,
    mainHandler: Handler,
    voObserver: VoiceoverRecordObserver,
    disposed: MutableState<Boolean>,
    voRecording: MutableState<VoiceoverSession.Recording?>,
    voGen: MutableState<Long?>,
    reviewNotice: MutableState<String?>,
) {
    // Clearing first means every early return below leaves voGen null, as the contract above says.
    voGen.value = null
    val session = voiceoverSession ?: return
    // Only one take may record at a time; a second start is ignored without a notice.
    if (voRecording.value != null) return
    // A null generation means the lifetime refused a RECORDING now; only the notice changes.
    val gen = lifetime.begin(VoiceoverLifetime.Kind.RECORDING)
        ?: return run { reviewNotice.value = t("Can\u2019t record a voice-over now", "现在不能录讲解") }
    // The generation is published before the permission check, so it is already visible while the
    // permission request is pending.
    voGen.value = gen
    if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        // The launcher's answer in ClipVoiceovers resumes with this generation when granted, or
        // ends it when denied.
        voPendingPermission.value = gen
        voPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // Permission is already held, so the take begins right away.
    beginVoiceover(gen, lifetime, session, markRider, key, playingCamera, player, sources, mainHandler, voObserver, disposed,
        voRecording, voGen, reviewNotice)
}

/** The take itself once the microphone may be used: its seed is the frame on show. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun beginVoiceover(
    gen: Long,
    lifetime: VoiceoverLifetime,
    session: VoiceoverSession,
    markRider: String,
    key: ClipKey,
    playingCamera: String,
    player: State<Player?>,
    sources: State<List<ClipPlaybackSource?>>,
    mainHandler: Handler,
    voObserver: VoiceoverRecordObserver,
    disposed: MutableState<Boolean>,
    voRecording: MutableState<VoiceoverSession.Recording?>,
    voGen: MutableState<Long?>,
    reviewNotice: MutableState<String?>,
) {
    // Ends the generation and clears voGen only when it still holds this generation, so a newer
    // take's generation is never wiped.
    fun refused(text: String) {
        lifetime.done(gen)
        if (voGen.value == gen) voGen.value = null
        reviewNotice.value = text
    }
    // The seed is stamped at timeline time 0, so every take's timeline opens on the frame on show;
    // no player or no frame refuses the take.
    val seed = player.value?.let { shownAt(0L, playingCamera, it, sources.value) }
        ?: return refused(t("No frame to talk over yet", "还没有可讲解的画面"))
    // The observer is primed with the seed before the session is asked to begin.
    voObserver.start(seed)
    val start = session.begin(gen, RunKey(markRider, key), playingCamera, seed)
    // The answer can arrive on any thread; posting to the main handler keeps every state write on
    // the main thread.
    start.invokeOnCompletion { failure ->
        mainHandler.post {
            // getCompleted is read only when there was no failure; a failed or cancelled start
            // falls to the null branch.
            when (val answer = if (failure == null) start.getCompleted() else null) {
                is VoiceoverSession.Start.Started ->
                    if (disposed.value) answer.recording.finish() else voRecording.value = answer.recording
                is VoiceoverSession.Start.Refused ->
                    refused(if (answer.storage) t("Not enough storage to record", "存储空间不足，不能录制") else t("Voice-over couldn\u2019t start", "讲解未能开始"))
                null -> refused(t("Voice-over couldn\u2019t start", "讲解未能开始"))
            }
        }
    }
}

/**
 * Stops the take being recorded. Once it is kept, a threaded take goes to the composer; any other
 * take shows as done ([voDone]); an interruption or a take that kept nothing is told.
 */
internal fun finishVoiceover(
    voRecording: MutableState<VoiceoverSession.Recording?>,
    threadedRecording: MutableState<Boolean>,
    voProcessing: MutableState<VoiceoverKey?>,
    abandonedTakeFinalizers: AbandonedTakeFinalizers,
    scope: CoroutineScope,
    disposed: MutableState<Boolean>,
    voiceovers: RunVoiceovers,
    composerController: MutableState<ComposerController?>,
    voDone: MutableState<VoiceoverKey?>,
    reviewNotice: MutableState<String?>,
) {
    // Nothing is recording, so there is nothing to stop.
    val recording = voRecording.value ?: return
    // The threaded flag is read before it is reset, and both holders are cleared before finishing
    // so the UI leaves the recording state at once.
    val threaded = threadedRecording.value
    voRecording.value = null
    threadedRecording.value = false
    // The key stays in voProcessing until the save answers, which keeps the Voice-over button
    // disabled in ClipVoiceovers.
    voProcessing.value = recording.key
    recording.finish()
    scope.launch {
        val result = recording.saved.await()
        // After disposal no state is touched, including voProcessing.
        if (disposed.value) return@launch
        voProcessing.value = null
        // The interruption text is set first; a REMOVED or FAILED result then overwrites it, so
        // only READY or SKIPPED leave it shown.
        recording.interruption()?.let(::voiceoverInterruptionText)?.let { reviewNotice.value = it }
        when (result) {
            // A kept take goes to the composer through the overload taking the finalizers and
            // composer when threaded, or else opens the done sheet.
            VoiceoverFinalizer.Result.READY ->
                if (threaded) finishVoiceover(abandonedTakeFinalizers, recording, voiceovers, composerController)
                else voDone.value = recording.key
            VoiceoverFinalizer.Result.REMOVED -> reviewNotice.value = t("Nothing was recorded", "没有录到声音")
            VoiceoverFinalizer.Result.FAILED -> reviewNotice.value = t("Voice-over couldn\u2019t be saved", "讲解未能保存")
            // A skipped save shows nothing.
            VoiceoverFinalizer.Result.SKIPPED -> Unit
        }
    }
}

/** Plays [vo]'s audio on its own player under the voiceover lifetime; the clip then follows its timeline. */
internal fun playVoiceover(
    lifetime: VoiceoverLifetime,
    scope: CoroutineScope,
    voGen: MutableState<Long?>,
    reviewNotice: MutableState<String?>,
    voFetching: MutableState<VoiceoverKey?>,
    voiceovers: RunVoiceovers,
    context: Context,
    deviceName: (String) -> String?,
    voPlaying: MutableState<VoicePlay?>,
    vo: RunVoiceover,
) {
    // Takes that are not playable are ignored.
    if (!vo.playable) return
    // A take already playing is exited first, so its audio and generation are released before a
    // new generation is claimed.
    voPlaying.value?.let { exitVoiceover(lifetime, {}, voPlaying) }
    val gen = lifetime.begin(VoiceoverLifetime.Kind.PLAYING)
        ?: return run { reviewNotice.value = t("Can\u2019t play a voice-over now", "现在不能播放讲解") }
    voGen.value = gen
    // The fetching key marks that take's chip as loading until the fetch ends.
    voFetching.value = vo.key
    scope.launch {
        // Any exception while fetching counts as no media.
        val media = runCatching { voiceovers.media(vo.key) }.getOrNull()
        voFetching.value = null
        // check false means this generation lost its place while fetching; the generation is ended
        // either way, but the notice shows only for missing media.
        if (media == null || !lifetime.check(gen)) {
            lifetime.done(gen)
            if (media == null) reviewNotice.value = t("Voice-over unavailable", "讲解暂不可用")
            return@launch
        }
        // The take's audio file plays on a separate ExoPlayer, not on the clip player.
        val sound = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(media.audio)))
            prepare()
            play()
        }
        val audio = VoiceoverAudio(sound)
        // voPlaying is set only when the lifetime accepts the audio and the generation is still
        // running as PLAYING.
        if (!lifetime.attach(gen, audio) || !lifetime.running(gen, VoiceoverLifetime.Kind.PLAYING)) return@launch
        // An unknown creator shows an empty name.
        voPlaying.value = VoicePlay(vo.key, deviceName(vo.creator).orEmpty(), media.timeline, audio, gen, vo.face)
    }
}

/** Ends the voiceover playing: its audio is released through the lifetime and the playing key cleared. */
internal fun exitVoiceover(
    lifetime: VoiceoverLifetime,
    onVoiceover: (VoiceoverKey?) -> Unit,
    voPlaying: MutableState<VoicePlay?>,
) {
    // With nothing playing this does nothing.
    val play = voPlaying.value ?: return
    // Clearing the holder first restarts the playback effect keyed on it, which stops the loop
    // that steers the clip.
    voPlaying.value = null
    lifetime.detach(play.audio)
    play.audio.release(lifetime.releasing())
    // The generation ends only after its audio has been detached and released.
    lifetime.done(play.generation)
    onVoiceover(null)
}

/**
 * The clip player's voiceovers on [cameraId]'s take of run [key] by [rider]: record one over the
 * take (the clip's moves are kept on its timeline), stop it, and play a kept one back with the clip
 * following it, its transcript (read through [transcripts], with its translation from [translations]) under its play strip.
 * Each one's creator is named on its chip and strip by [names], as the comments name their authors. [playing] holds the
 * voice-over playing, which the player's comment navigation ends; the one [asked] (a thread target's) plays once listed.
 */
@Composable
internal fun ClipVoiceovers(
    voiceovers: RunVoiceovers,
    session: VoiceoverSession,
    rider: String,
    key: ClipKey,
    cameraId: String,
    sources: List<ClipPlaybackSource?>,
    player: Player,
    modifier: Modifier = Modifier,
    transcripts: SpeechTranscriptsController? = null,
    names: CommentNames? = null,
    translations: VoiceoverTranslationsController? = null,
    playing: MutableState<VoicePlay?> = remember { mutableStateOf(null) },
    asked: MutableState<VoiceoverKey?> = remember { mutableStateOf(null) },
) {
    val context = LocalContext.current
    // With no [names], every name is null and callers fall back to an empty string.
    val name = { creator: String -> names?.name(creator, "") }
    val scope = rememberCoroutineScope()
    val lifetime = session.lifetime
    // Session start answers are posted to this main-looper handler.
    val handler = remember { Handler(Looper.getMainLooper()) }
    val observer = remember { VoiceoverRecordObserver() }
    // Updated state lets the permission callback and the start answer read the current player and
    // sources rather than those of the first composition.
    val playerState = rememberUpdatedState<Player?>(player)
    val sourcesState = rememberUpdatedState(sources)
    // Asynchronous continuations read this flag to leave disposed state alone.
    val disposed = remember { mutableStateOf(false) }
    val recording = remember { mutableStateOf<VoiceoverSession.Recording?>(null) }
    val gen = remember { mutableStateOf<Long?>(null) }
    val pending = remember { mutableStateOf<Long?>(null) }
    val fetching = remember { mutableStateOf<VoiceoverKey?>(null) }
    val processing = remember { mutableStateOf<VoiceoverKey?>(null) }
    val done = remember { mutableStateOf<VoiceoverKey?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val elapsed = remember { mutableLongStateOf(0L) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val sounding = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf<RunVoiceover?>(null) }
    val removing = remember { mutableStateOf(false) }
    // The lifetime's busy flag disables the chips and the Voice-over button.
    val lifeState = lifetime.state.collectAsStateWithLifecycle()
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val waiting = pending.value ?: return@rememberLauncherForActivityResult
        pending.value = null
        if (granted) beginVoiceover(waiting, lifetime, session, rider, key, cameraId, playerState, sourcesState, handler, observer,
            disposed, recording, gen, notice)
        else {
            // A denied permission ends the waiting generation so the lifetime is free again.
            lifetime.done(waiting)
            notice.value = t("Microphone permission needed", "需要麦克风权限")
        }
    }
    DisposableEffect(Unit) {
        // On leaving composition, the shared holders are handed to VoiceoverDisposeEffect and its
        // dispose runs once.
        onDispose { VoiceoverDisposeEffect(disposed, recording, playing, lifetime, gen, lifeState, pending, mutableStateOf<Long?>(null)).dispose() }
    }
    // While recording: the clock, and each change of the clip (play, pause, seek, speed) on the timeline.
    LaunchedEffect(recording.value) {
        // The effect restarts whenever the recording changes, so clearing it cancels this loop.
        val rec = recording.value ?: return@LaunchedEffect
        while (true) {
            val now = rec.tMs()
            elapsed.longValue = now
            // When observe returns a pair, its first element is logged as an At event, restamped
            // with the time that log hands in.
            shownAt(now, cameraId, player, sources)?.let { at ->
                observer.observe(at.t, at.cameraId, at.streamId, at.sourcePtsUs, at.playing, at.speedK)
            }?.let { (at, _) -> rec.log { timeline, t -> timeline.at(at.copy(t = t)) } }
            // A tick is logged on every pass, about every 100 ms, whether or not the clip changed.
            rec.log { timeline, t -> timeline.tick(t) }
            delay(100)
        }
    }
    // While a voiceover plays: the clip follows its timeline (held while the voice is paused), and it ends at the
    // timeline's end. The strip's seek moves [positionMs].
    LaunchedEffect(playing.value) {
        val play = playing.value ?: return@LaunchedEffect
        // Each new play starts from position 0.
        positionMs.longValue = 0L
        // Position grows by wall-clock time only while the audio sounds; last moves on every pass,
        // so a pause adds nothing. For example, 100 ms playing adds 100, and 100 ms paused adds 0.
        var last = System.currentTimeMillis()
        while (positionMs.longValue < play.timeline.durationMs) {
            val now = System.currentTimeMillis()
            sounding.value = play.audio.playing
            if (sounding.value) positionMs.longValue += now - last
            last = now
            val t = positionMs.longValue
            // The cursor yields the timeline state (stream, frame, playing, speed) at t.
            val state = play.cursor.advance(t)
            // The first item holding the state's stream maps the frame to local ms; the clip seeks
            // only when the item differs or it drifts over 300 ms (at 1000 ms versus 1250 ms no
            // seek, versus 1400 ms a seek).
            sources.withIndex().firstNotNullOfOrNull { (item, s) ->
                s?.takeIf { it.streamId == state.at.streamId }?.localMs(state.ptsUs)?.let { item to it }
            }?.let { (item, ms) ->
                if (item != player.currentMediaItemIndex || abs(player.currentPosition - ms) > 300) player.seekTo(item, ms)
                // The clip plays only while the timeline says it played and the voice is sounding,
                // so pausing the voice holds the clip still.
                player.playWhenReady = state.at.playing && sounding.value
                player.setPlaybackSpeed(state.at.speed)
            }
            delay(100)
        }
        // Reaching the timeline's duration ends the play the same way the strip's exit does.
        exitVoiceover(lifetime, {}, playing)
    }
    // Only this run's takes on this camera are listed.
    val rows = voiceovers.voiceovers.collectAsStateWithLifecycle().value[RunKey(rider, key)].orEmpty()
        .filter { it.cameraId == cameraId }
    val ask = rows.firstOrNull { it.key == asked.value }
    // The ask is cleared before playing, so it plays once.
    LaunchedEffect(ask) { ask?.let { asked.value = null; playVoiceover(lifetime, scope, gen, notice, fetching, voiceovers, context, name, playing, it) } }
    Column(modifier) {
        Row(Modifier.padding(horizontal = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
            val rec = recording.value
            if (rec != null) {
                Caption(voiceoverRecordingText(elapsed.longValue), Modifier.weight(1f))
                GhostButton(t("Stop", "停止"), {
                    // A fresh false threaded flag and a null composer holder mean a take stopped
                    // here never goes to the composer; a kept take opens the done sheet.
                    finishVoiceover(recording, mutableStateOf(false), processing, AbandonedTakeFinalizers(), scope, disposed, voiceovers,
                        mutableStateOf(null), done, notice)
                })
            } else {
                VoiceoverChips(
                    shownVoiceoverChips(rows, rider, null).map { vo ->
                        val text = voiceoverChipText(name(vo.creator).orEmpty(), vo, fetching.value == vo.key)
                        // The chip text fills both text slots of each triple.
                        Triple(vo, text, text)
                    },
                    enabled = playing.value == null && !lifeState.value.busy,
                    onPlay = { vo -> playVoiceover(lifetime, scope, gen, notice, fetching, voiceovers, context, name, playing, vo) },
                    onMore = { vo -> sheet.value = vo }, modifier = Modifier.weight(1f),
                )
                // Recording is blocked while the lifetime is busy or a stopped take is still
                // saving.
                GhostButton(t("Voice-over", "讲解"), {
                    startVoiceover(lifetime, context, permission, pending, session, rider, key, cameraId, playerState, sourcesState,
                        handler, observer, disposed, recording, gen, notice)
                }, enabled = !lifeState.value.busy && processing.value == null)
            }
        }
        // The strip's seek moves the audio, the position counter and the clip to the cursor's
        // state at that time, in that order.
        playing.value?.let { play ->
            VoiceoverPlayStrip(
                play.name, positionMs.longValue, play.timeline.durationMs, playing = sounding.value, enabled = true,
                onPlay = { play.audio.setPlaying(!play.audio.playing) },
                onSeek = { ms ->
                    play.audio.seekTo(ms)
                    positionMs.longValue = ms
                    play.cursor.stateAt(ms).let { seekToSource(player, sources, it.at.streamId, it.ptsUs) }
                },
                onExit = { exitVoiceover(lifetime, {}, playing) },
            )
            // The transcript strip follows the take playing.
            VoiceoverTranscriptStrip(transcripts, play.key, active = true, modifier = Modifier.padding(horizontal = Pose.gutter),
                translations = translations)
        }
        // A chip's menu. A voice-over's delete is its creator's or its run's rider's (the server's
        // /recordings/voiceovers/delete; RoomRunVoiceovers.remove keeps a refused one): this phone is [rider] here, as the chips take it.
        sheet.value?.let { vo ->
            VoiceoverSheet(
                t("Voice-over", "讲解") + " · " + name(vo.creator).orEmpty(), canDelete = vo.creator == rider || vo.key.riderId == rider,
                busy = removing.value,
                onDelete = {
                    removing.value = true
                    scope.launch {
                        // A failed delete shows a notice; the busy flag clears whether it worked
                        // or not.
                        runCatching { removeVoiceoverThenClearSheet(voiceovers, vo, sheet) }
                            .onFailure { notice.value = t("Voice-over couldn\u2019t be deleted", "讲解未能删除") }
                        removing.value = false
                    }
                },
                onDismiss = { sheet.value = null },
            )
        }
        // The saved take may not be listed yet, in which case the sheet shows 0 ms and its play
        // does nothing.
        done.value?.let { saved ->
            val vo = rows.firstOrNull { it.key == saved }
            VoiceoverDoneSheet(
                vo?.durationMs ?: 0L,
                onPlay = {
                    done.value = null
                    vo?.let { playVoiceover(lifetime, scope, gen, notice, fetching, voiceovers, context, name, playing, it) }
                },
                onDelete = { done.value = null; scope.launch { removeSavedVoiceover(voiceovers, saved) } },
                onDismiss = { done.value = null },
            )
        }
        // The latest notice shows under everything else.
        notice.value?.let { Caption(it, Modifier.padding(horizontal = Pose.gutter)) }
    }
}

/** Holds the clip still: playback is no longer wanted and the player pauses. */
internal fun pause(wantPlay: MutableState<Boolean>, player: State<Player?>) {
    // The wish is cleared before pausing; with no player, only the wish changes.
    wantPlay.value = false
    player.value?.pause()
}

/** Seeks [currentPlayer] to the frame at [sourcePtsUs] of stream [streamId]; false when no item of [playerSources] holds it. */
internal fun seekToSource(currentPlayer: Player, playerSources: List<ClipPlaybackSource?>, streamId: String, sourcePtsUs: Long): Boolean {
    // The first item whose stream matches and whose localMs maps the frame wins; items that can't
    // map it are skipped.
    val (item, ms) = playerSources.withIndex().firstNotNullOfOrNull { (item, s) ->
        s?.takeIf { it.streamId == streamId }?.localMs(sourcePtsUs)?.let { item to it }
    } ?: return false
    currentPlayer.seekTo(item, ms)
    return true
}

package video.pose.app.ui.album

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.compose.runtime.State
import androidx.media3.common.Player
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import video.pose.app.captions.CaptionVideo
import video.pose.app.captions.VideoCaptionsSource
import video.pose.app.captions.captionRequestLanguage
import video.pose.app.captions.videoDocMeta
import video.pose.app.album.AlbumAliases
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviews
import video.pose.app.album.ClipTrims
import video.pose.app.album.EmptyClipReviews
import video.pose.app.album.annotation.AnnotationSeed
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.album.Copy
import video.pose.app.album.MarkDrawing
import video.pose.app.album.TrimKey
import video.pose.app.album.Playable
import video.pose.app.album.RunKey
import video.pose.app.album.RunMarks
import video.pose.app.album.RunVoiceovers
import video.pose.app.media.VoiceoverSession
import video.pose.app.album.MediaRef
import video.pose.app.album.WatchAnchor
import video.pose.app.album.WatchPicture
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.threads.RefKind
import video.pose.app.album.threads.RoomVideoComments
import video.pose.app.album.threads.ThreadScope
import video.pose.app.album.threads.ThreadRef
import video.pose.app.album.threads.VideoThreadTarget
import video.pose.app.ui.album.player.comments.CommentNames
import video.pose.app.ui.media.SearchOpen
import video.pose.app.ui.media.searchStreamItem
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.player.CommentNavigator
import video.pose.app.ui.album.player.MobileSheets
import video.pose.app.ui.album.player.rememberPanelController
import video.pose.app.ui.album.player.comments.ThreadMoment
import video.pose.app.ui.album.player.ZoomPillFill
import video.pose.app.ui.album.player.zoomFillTarget
import video.pose.app.ui.album.player.zoomLevel
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.speech.SpeechSurfaces
import video.pose.app.speech.VoiceoverTranslationsController
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.PhoneTitles
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.ShareLinks
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PlayerThemeScope

/**
 * The clip player (Screen.CLIP_PLAYER): [cameraId]'s take of clip [key], opened from [source] and
 * played by a review player; the take's marks by [rider] list under it (a tap seeks to one), and a
 * mark (MarkComposer's text, and a voice note recorded through [annotationVoice]) is kept in [marks] at the frame on show. Trim sets the run's trim in [trims]: the active end moves to
 * the frame on show or by nudges, and Save keeps it (widened back to the whole take, it is removed). Share & export shares the open take, saves it to the
 * gallery or exports it in the background. Comments (with [comments], on [threadLane]) shows the take's thread in place of the marks
 * (each author named by [commentNames], as is each voice-over's creator), and
 * writes a comment at the frame on show; a [threadTarget] offered for this take (a Talk card's) is taken through [onThreadTarget] and
 * opens Comments at its comment (playing its recording when the target asks to play). Draw pauses the take and draws a mark on the frame on show (MarkToolkit's tools);
 * Done keeps it with the typed text, and the frame shows the drawing whenever it is on show again; the Level tool is there
 * while the marks are shared. A voice-over playing shows its transcript from [speech], translated by [voiceoverTranslations].
 * Compare hands the open take to [onCompare], which chooses what to set beside it.
 * Watch together starts [watch] (the room of the channel open in Talk) with this take as its scene, kept at the frame
 * on show as it plays, pauses and seeks; its strip tells the room's state, Stop presenting ends it and a follower's Leave
 * quits the room and the player.
 * The star makes the take a favourite in [reviews] (or no longer one).
 * Info pauses the take and edits its name (kept in [aliases]) and its note (kept in [reviews], with who last edited it).
 * The share sheet's Copy to Demos… hands the take (this camera, under its title) to [onCopyToDemos], whose answer shows as a notice;
 * its Send to Chat hands it to [onSendToTalk] (the channel open in Talk), and its CSV row shares the take's marks.
 * A long press on a mark's row opens its edit: its text saved, or the mark removed; a voice note plays from its sheet.
 * A target scan's trim suggestion shows under the row: Use opens the trim on it, Ignore drops it.
 * Playback opens the playback settings: speed, camera (another hands its id to [onCamera]), sound, captions (asked
 * for on a take with none) and loop.
 * More opens the ⋮ menu (PlayerFrameMenu): the take's video document (PlayerVideoDoc), Crop (the frame editor, whose fine
 * angle straightens the picture), Flip; the stage wears the take's kept frame.
 * The transport over the picture seeks the take, steps a frame and zooms the picture (PlayerTransport). A take not on this
 * phone shows the copy page (PlayerCopyPage, playing [online] while it is admitted) until its copy is kept, then plays it;
 * a call's recording, opened through its source's port, shows its open progress.
 * Opened from a search hit ([search]), the take starts at the hit's moment and shows its words for a few seconds.
 * Its sound (set in Playback) is silent under Talk playback ([talkAudio]) and in a call, which in a watch room ducks it instead.
 */
@Composable
fun ClipPlayerScreen(
    source: AlbumClips,
    key: ClipKey,
    cameraId: String,
    rider: String,
    marks: RunMarks,
    trims: ClipTrims,
    comments: RoomVideoComments? = null,
    threadLane: ThreadScope? = null,
    captions: VideoCaptionsSource? = null,
    voiceovers: RunVoiceovers? = null,
    voiceoverSession: VoiceoverSession? = null,
    onCompare: (() -> Unit)? = null,
    watch: WatchRoom? = null,
    reviews: ClipReviews? = null,
    aliases: AlbumAliases? = null,
    onCopyToDemos: (suspend (ClipKey, String, String, String) -> String?)? = null,
    threadTarget: VideoThreadTarget? = null,
    onThreadTarget: (Long) -> Unit = {},
    onSendToTalk: ((Clip, String, (String) -> Unit) -> Unit)? = null,
    onCamera: ((String) -> Unit)? = null,
    annotationVoice: AnnotationVoice? = null,
    commentNames: CommentNames? = null,
    speech: SpeechSurfaces? = null,
    online: OnlineStream? = null,
    talkAudio: Flow<Boolean> = NO_PLAYER_TALK,
    search: SearchOpen? = null,
    voiceoverTranslations: VoiceoverTranslationsController? = null,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { SharedPlayers.newPlayer(context) }
    val playable = remember(key, cameraId) { mutableStateOf<Playable?>(null) }
    val opened = remember(key, cameraId) { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val reviewNotice = remember { mutableStateOf<String?>(null) }
    val note = remember { PlayerMarkNote() }
    val clip = source.clips.collectAsStateWithLifecycle().value.firstOrNull { it.key == key }
    val share = rememberPlayerShareHost(source, null, null)
    var shareOpen by remember { mutableStateOf(false) }
    var commentsOpen by remember { mutableStateOf(false) }
    // A thread target offered for this take (a Talk card's) is taken once: Comments opens at its comment.
    var threadAt by remember(key) { mutableStateOf<ThreadRef?>(null) }
    // A target that asks to play a voice-over (a card's recording, the album tile's gold badge) has the voice-overs play it.
    val voAsked = remember(key) { mutableStateOf<VoiceoverKey?>(null) }
    LaunchedEffect(threadTarget) {
        val target = threadTarget?.takeIf { it.key.sessionId == key.sessionId && it.key.runId == key.runId } ?: return@LaunchedEffect
        threadAt = target.ref
        if (target.play) target.ref?.takeIf { it.kind == RefKind.VOICEOVER }
            ?.let { voAsked.value = VoiceoverKey(target.key.riderId, target.key.sessionId, target.key.runId, it.id) }
        commentsOpen = true
        onThreadTarget(target.id)
    }
    var docOpen by remember(key, cameraId) { mutableStateOf(false) }
    var playbackOpen by remember { mutableStateOf(false) }
    // The mark whose edit sheet is open (a long press on its row).
    val markSheet = remember(key, cameraId) { mutableStateOf<MarkAt?>(null) }
    // The drawing being made on the paused frame; null while not drawing.
    var drawDraft by remember(key, cameraId) { mutableStateOf<MarkDraft?>(null) }
    // The comment composer whose draw step the drawing is for; null for a mark's own drawing.
    var drawFor by remember(key, cameraId) { mutableStateOf<ComposerController?>(null) }
    var positionMs by remember { mutableStateOf(0L) }
    val videoSize by rememberVideoSize(player)
    val applied = trims.runTrims.collectAsStateWithLifecycle().value[key]
    // The trim being edited and the range it opened with.
    var trimEditing by remember(key) { mutableStateOf<TrimEditing?>(null) }
    var trimEntry by remember(key) { mutableStateOf<LongRange?>(null) }
    val watchView = watch?.view?.collectAsStateWithLifecycle()
    val watchMissingCamera = remember { mutableStateOf("") }
    val watchMismatch = remember { mutableStateOf(false) }
    // The info sheet: the name and note as edited, saved through SaveInfoHandler.
    val info = remember(key) { mutableStateOf(false) }
    val reviewBusy = remember { mutableStateOf(false) }
    val reviewError = remember { mutableStateOf<String?>(null) }
    var infoName by remember(key) { mutableStateOf("") }
    var infoNote by remember(key) { mutableStateOf("") }
    val noteEditors = reviews?.noteEditors?.collectAsStateWithLifecycle()?.value.orEmpty()
    // The take's frame as kept in trims, and the ⋮ menu's frame tools that change it.
    val frames = rememberPlayerFrameTools(trims, key, cameraId, clip?.startedWallEpochMs) { reviewNotice.value = it }
    val sound = remember(context) { PlayerSound.of(context) }
    val sheets = remember { MobileSheets() }
    var viewport by remember(key, cameraId) { mutableStateOf(PlaybackViewport()) }
    var stageSize by remember { mutableStateOf(IntSize.Zero) }
    // The take's copy on this phone: the player watches it, and a copy not yet asked for is fetched.
    val copy = clip?.angles?.firstOrNull { it.cameraId == cameraId }?.copy
    val handover = copy?.let { rememberCopyWatch(source, key, cameraId, it) }
    val readKey = AlbumReadKey(rider, key.sessionId, key.runId, cameraId)
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
            override fun onEvents(player: Player, events: Player.Events) { positionMs = player.currentPosition }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener); player.release() }
    }
    // Opened again once the copy is kept; a call's recording opens through its source's port.
    LaunchedEffect(key, cameraId, copy == Copy.Offline, clip?.callSpanId) {
        if (playable.value != null) return@LaunchedEffect
        val open = source.open(key, cameraId) ?: clip?.callSpanId?.let { portPlayable(source.playback, readKey) }
        playable.value = open
        opened.value = true
        open?.let { p ->
            player.setMediaItems(p.items.map { MediaItem.fromUri(it.uri) })
            // A search hit opens the take at its moment on the hit's stream.
            val hit = search?.at?.let { at ->
                val item = searchStreamItem(p.sources.map { it?.streamId.orEmpty() }, at)
                p.sources.getOrNull(item)?.localMs(at.ms * 1000)?.let { item to it }
            }
            if (hit != null) player.seekTo(hit.first, hit.second) else player.seekTo(handover?.take(readKey) ?: p.openAtMs)
            player.prepare()
        }
    }
    DisposableEffect(playable.value) { val p = playable.value; onDispose { p?.close() } }
    // The take's captions, in the viewer's caption settings, at the position shown.
    val cap = rememberPlayerCaptionSources(captions, null)
    val captionLang = captionRequestLanguage(cap.captionsOn, cap.savedCaptionMode, cap.savedCaptionLanguage, null)
    LaunchedEffect(cap.captionController, key, cameraId, captionLang) {
        cap.captionController?.let { runCaptionsSession(it, CaptionVideo.Run(cameraId, rider, key.sessionId, key.runId), captionLang) }
    }
    var atMs by remember { mutableLongStateOf(0L) }
    LaunchedEffect(player) { while (true) { atMs = player.currentPosition; delay(250) } }
    // The applied trim as the timeline's window (the whole take while the Trim panel edits it): the take opens, plays and
    // seeks inside it, and a take played past its end is paused there.
    val trimDurations = playable.value?.let(::itemDurations)
    val window = timelineWindow(playable.value?.durationMs ?: 0L,
        applied?.let { a -> trimDurations?.let { d -> runTrimWindow(d, a.fromMs, a.toMs)?.let { windowBand(d, it) } } },
        wholeView = false, tool = if (trimEditing != null) ReviewTool.TRIM else ReviewTool.NONE, loop = null)
    LaunchedEffect(player, trimDurations, window) {
        val durations = trimDurations ?: return@LaunchedEffect
        while (true) {
            runWidePosition(durations, player.currentMediaItemIndex, player.currentPosition)?.let { clampToClip(it, window) }?.let { at ->
                if (at == window.last) player.pause()
                clipSeek(durations, at).let { player.seekTo(it.mediaItemIndex, it.offsetMs) }
            }
            delay(50)
        }
    }
    LaunchedEffect(reviewNotice.value) { clearReviewNoticeAfterDelay(reviewNotice) }
    val snippetShown = remember(search) { mutableStateOf(false) }
    LaunchedEffect(search) { hideSearchSnippet(search?.snippet, snippetShown) }
    val sources = playable.value?.sources.orEmpty()
    // A comment tapped (CommentNavigator): the voice-over playing ends and the take pauses; a comment on another camera
    // switches the angle (onCamera), then is sought once that camera's take shows, settled as the frame on show changes.
    val voPlaying = remember { mutableStateOf<VoicePlay?>(null) }
    val shownCamera = rememberUpdatedState(cameraId)
    val shownSources = rememberUpdatedState(sources)
    val drawing = rememberUpdatedState(drawDraft != null)
    val panel = rememberPanelController(key)
    val navigator = remember(panel) {
        CommentNavigator(panel, busy = { drawing.value }, voiceoverPlaying = { voPlaying.value != null },
            exitVoiceover = { voiceoverSession?.let { exitVoiceover(it.lifetime, {}, voPlaying) } }, pause = { player.pause() },
            requestedCamera = { shownCamera.value }, chooseAngle = { onCamera?.invoke(it) },
            seekTo = { m -> seekToSource(player, shownSources.value, m.streamId, m.sourcePtsUs) })
    }
    LaunchedEffect(panel.commentSeek, cameraId, sources, positionMs) {
        val shown = sources.getOrNull(player.currentMediaItemIndex)
        navigator.settle(shown?.let { s -> s.sourcePtsAtOrBeforeUs(player.currentPosition * 1000)?.let { ThreadMoment(cameraId, s.streamId, it) } },
            seeking = false)
    }
    // While presenting, the room's scene is this take at the frame on show, anchored when it plays, pauses or seeks, and
    // again when the room is left with none (back from Compare, whose scene is withdrawn as its group goes).
    val presenting = watchView?.value?.presenting == true
    LaunchedEffect(presenting, playing.value, positionMs, sources, watchView?.value?.scene == null) {
        val room = watch ?: return@LaunchedEffect
        val shownSource = sources.getOrNull(player.currentMediaItemIndex)
        val pts = shownSource?.sourcePtsAtOrBeforeUs(player.currentPosition * 1000)
        if (!presenting || shownSource == null || pts == null) return@LaunchedEffect
        val durations = sources.map { it?.durationUs?.div(1000) ?: 0L }
        val wideMs = runWidePosition(durations, player.currentMediaItemIndex, player.currentPosition) ?: return@LaunchedEffect
        val anchor = WatchAnchor(cameraId, shownSource.streamId, pts, playing.value, player.playbackParameters.speed, room.serverNow())
        room.present(presenterScene(MediaRef.Run(rider, key.sessionId, key.runId), anchor, wideMs * 1000, WatchPicture()))
    }
    // Following, the take keeps to the presenter's scene and wears the presenter's drawing.
    val followed = followScene(watch, watchView?.value, source, clip, key, cameraId, player, sources)
    val shown = marks.marks.collectAsStateWithLifecycle().value[RunKey(rider, key)].orEmpty()
        .filter { it.cameraId == cameraId && !it.deleted }
    // Keeps a mark at the frame on show: the typed text, its voice note and the drawing made there if any.
    fun saveMark(drawing: MarkDrawing?) {
        // The frame on show: the last whole tick at or before the position.
        val shownSource = sources.getOrNull(player.currentMediaItemIndex)
        val pts = shownSource?.sourcePtsAtOrBeforeUs(player.currentPosition * 1000)
        if (shownSource == null || pts == null) {
            reviewNotice.value = t("No frame to mark yet", "还没有可标记的画面")
        } else {
            note.save(scope, annotationVoice, marks, reviews ?: EmptyClipReviews, key, rider, cameraId,
                ReviewFrame(player.currentMediaItemIndex, player.currentPosition * 1000, pts, shownSource.streamId), drawing, reviewNotice)
        }
        drawDraft = null
    }
    PlayerThemeScope { _ ->
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(clip?.title.orEmpty(), onBack = onBack)
            watchView?.let { view ->
                // A follower's strip names the presenter as the comments name their authors.
                watchStrip(view.value, view.value.leader?.let { commentNames?.name(it, "") }, watchMissingCamera.value.ifEmpty { null }, watchMismatch.value)?.let { strip ->
                    WatchStrip(strip, { action ->
                        watchStripAction(watch, onBack, watchMissingCamera, view, watchMismatch, source, key, action)
                    })
                }
            }
            if (playable.value != null) {
                // The drawn mark at the frame on show.
                val onShow = sources.getOrNull(player.currentMediaItemIndex)
                val onShowPts = onShow?.sourcePtsAtOrBeforeUs(positionMs * 1000)
                val drawn = shown.firstOrNull { it.drawing != null && it.streamId == onShow?.streamId && it.sourcePtsUs == onShowPts }?.drawing
                // A letterboxed picture is offered Fill: the zoom at which it spans the stage's width.
                val video = videoSize
                val fit = contentRect(stageSize.width.toFloat(), stageSize.height.toFloat(),
                    if (video.width > 0 && video.height > 0) video.width * video.pixelWidthHeightRatio / video.height else null)
                val fill = (zoomFillTarget(true, frames.shown, fit.width to fit.height, stageSize.width.toFloat()) / zoomLevel(frames.shown).toFloat())
                    .takeIf { it > viewport.scale + 0.001f } ?: 0f
                val transport = playerTransportUi(player, playable.value!!, playing.value, sound, viewport, { viewport = it },
                    { frames.menu = !frames.menu }, comments?.let { { commentsOpen = true } }, fill)
                Box(contentAlignment = Alignment.BottomCenter) {
                    ClipMarkStage(player, videoSize, drawn ?: followed, drawDraft, { drawDraft = it },
                        Modifier.fillMaxWidth().aspectRatio(16f / 9f).onSizeChanged { stageSize = it }, frames.shown, viewport)
                    // Over the picture, within its height (scrolled to its foot where it is taller); not while drawing on it.
                    if (drawDraft == null) Box(Modifier.matchParentSize(), contentAlignment = Alignment.BottomCenter) {
                        Column(Modifier.verticalScroll(rememberScrollState(), reverseScrolling = true)) {
                            PlayerTransport(player, playable.value!!, atMs, playing.value, sound, transport, sheets, window)
                        }
                    }
                    val item = cap.captionState.answer?.captions?.firstOrNull {
                        it.owner == cameraId && it.streamId == sources.getOrNull(player.currentMediaItemIndex)?.streamId
                    }
                    if (cap.captionsOn) CaptionOverlay(item?.cues?.firstOrNull { it.covers(atMs) }?.text,
                        item?.translation?.cues?.firstOrNull { it.covers(atMs) }?.text, cap.savedCaptionMode, cap.captionState.translating)
                    Row(Modifier.align(Alignment.TopStart).padding(10.dp)) { ZoomPillFill(transport, sheets) }
                }
                drawDraft?.let { draft ->
                    MarkToolkit(
                        draft, enabled = true, tools = true, active = draft.kind, elapsedSec = null,
                        onKind = { drawDraft = draft.copy(kind = it) }, onUndo = { drawDraft = draft.undo() },
                        onDone = {
                            val composer = drawFor
                            if (composer == null) saveMark(draft.drawing)
                            else if (composer.drawDone(draft.drawing?.encode())) { drawDraft = null; drawFor = null }
                        },
                        onCancel = { drawFor?.drawCancel(); drawFor = null; drawDraft = null },
                        levels = sharedMarksOn(marks),
                    )
                }
                Row {
                    GhostButton(if (playing.value) t("Pause", "暂停") else t("Play", "播放"), {
                        if (player.playWhenReady) player.pause() else player.play()
                    })
                    GhostButton(t("Share & export", "分享与导出"), { shareOpen = true })
                    GhostButton(t("Playback", "播放设置"), { playbackOpen = true })
                    GhostButton(t("Draw", "绘制"), {
                        player.pause()
                        drawDraft = MarkDraft(MarkKind.PEN)
                    }, enabled = drawDraft == null)
                    if (comments != null) GhostButton(if (commentsOpen) t("Marks", "标记") else t("Comments", "评论"), { commentsOpen = !commentsOpen })
                    if (watch != null) {
                        val view = watchView?.value
                        if (view?.owns == true && view.role == WatchRole.PRESENTER) GhostButton(t("Stop presenting", "停止展示"), { watch.end() })
                        else if (view?.owns != true) GhostButton(t("Watch together", "一起看"), {
                            if (!watch.start()) reviewNotice.value = t("Not while recording.", "录制中不可用。")
                        })
                    }
                    GhostButton(t("Trim", "剪辑"), {
                        val whole = 0L..(playable.value?.durationMs ?: 0L)
                        val entry = applied?.let { it.fromMs..it.toMs } ?: whole
                        trimEntry = entry
                        trimEditing = TrimEditing(entry, whole, TrimHandle.START)
                    }, enabled = trimEditing == null)
                    if (onCompare != null) GhostButton(t("Compare", "对比"), onCompare)
                    GhostButton(t("More", "更多"), { frames.menu = !frames.menu })
                    if (reviews != null) PlayerFavorite(reviews, key)
                    if (reviews != null) GhostButton(t("Info", "信息"), {
                        reviewError.value = null
                        player.pause()
                        infoName = clip?.title.orEmpty()
                        infoNote = reviews.reviews.value[key]?.note.orEmpty()
                        info.value = true
                    }, enabled = !info.value)
                }
                PlayerFrameMenu(frames, videoSize.let { if (it.width > 0 && it.height > 0) it.width * it.pixelWidthHeightRatio / it.height else 16f / 9f },
                    document = cap.docsController != null && videoDocItem(cap.docsState, cameraId, sources.getOrNull(player.currentMediaItemIndex)?.streamId)
                        .let { docMenuRow(it?.status, it?.reason) } != null,
                    onDocument = { docOpen = true }, onShare = { shareOpen = true }, drawing = drawDraft?.shapes?.isNotEmpty() == true)
                if (info.value && reviews != null) {
                    val save = SaveInfoHandler(key, source, { k, name -> aliases?.renameRun(k, name) }, reviews, info, scope,
                        reviewBusy, reviewError, reviewNotice)
                    val field = Modifier.fillMaxWidth().padding(horizontal = Pose.gutter)
                    OutlinedTextField(infoName, { infoName = it }, field, label = { Text(t("Name", "名称")) }, singleLine = true)
                    OutlinedTextField(infoNote, { infoNote = it }, field, label = { Text(t("Note", "备注")) })
                    noteEditorLine(noteEditors[key], rider, { aliases?.phoneName(it).orEmpty() })?.let { Caption(it, field) }
                    reviewError.value?.let { Caption(it, field) }
                    Row {
                        GhostButton(t("Cancel", "取消"), { info.value = false })
                        GhostButton(t("Save", "保存"), { save(infoName, infoNote, LinkEdit(null)) }, enabled = !reviewBusy.value)
                    }
                }
                PlayerTrimSuggestion(trims, key, cameraId, sources, if (trimEditing != null) ReviewTool.TRIM else ReviewTool.NONE) { range ->
                    val whole = 0L..(playable.value?.durationMs ?: 0L)
                    trimEntry = applied?.let { it.fromMs..it.toMs } ?: whole
                    trimEditing = TrimEditing(range, whole, TrimHandle.START)
                }
                trimEditing?.let { editing ->
                    val save = trimSave(editing.range, editing.bounds, trimEntry, applied, null, null, null)
                    fun move(ms: Long) { trimEditing = editing.copy(range = moveHandle(editing.range, editing.active, ms, editing.bounds)) }
                    TrimPanel(
                        editing, trimSpan(editing.range), canApply = save.any, enabled = true,
                        onNudge = { delta ->
                            move((if (editing.active == TrimHandle.START) editing.range.first else editing.range.last) + delta)
                        },
                        onCancel = { trimEditing = null },
                        onApply = {
                            trimEditing = null
                            scope.launch { trims.save(key, TrimKey(key, cameraId), save) }
                        },
                        readoutActions = {
                            // The other end becomes the one the nudges and Here move.
                            GhostButton(handleName(editing.active), {
                                trimEditing = editing.copy(active = if (editing.active == TrimHandle.START) TrimHandle.END else TrimHandle.START)
                            })
                            GhostButton(t("Here", "此处"), {
                                val p = playable.value ?: return@GhostButton
                                val durations = if (p.itemCount <= 1) listOf(p.durationMs) else p.sources.map { it?.durationUs?.div(1000) ?: 0L }
                                runWidePosition(durations, player.currentMediaItemIndex, player.currentPosition)?.let(::move)
                            })
                        },
                    )
                }
            } else if (opened.value && watchView?.value?.following == true) {
                // A follower's camera not yet on this phone: what fetching it says, and Back leaves the room.
                WatchFollowBar(aliases?.phoneName(cameraId) ?: cameraId, copy) {
                    watch?.leave()
                    onBack()
                }
            } else {
                val progress = source.openProgress.collectAsStateWithLifecycle().value
                val page = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                if (progress != null) Box(page) { OpenProgressNotice(progress, onBack) }
                else if (copy != null && copy != Copy.Offline && handover != null) {
                    Box(page) {
                        // The server's stream plays while the copy comes, once the server holds the take.
                        PlayerCopyPage(online, readKey, clip?.angles.orEmpty().any { it.cameraId == cameraId && it.serverDurationMs != null }, copy, handover,
                            onBack, { source.download(key, cameraId) })
                    }
                    // The original isn't here yet: sharing or saving it waits for its download, which a second tap cancels.
                    GhostButton(t("Share & export", "分享与导出"), { shareOpen = true })
                } else if (opened.value) Caption(t("This take isn\u2019t on this phone yet.", "这个角度还不在本机上。"), Modifier.padding(Pose.gutter))
            }
            PlayerMarkComposer(note, annotationVoice, playable.value != null,
                if (sharedMarksOn(marks)) MarkTextLimit.Annotation else MarkTextLimit.Legacy, seed = {
                    val shownSource = sources.getOrNull(player.currentMediaItemIndex)
                    shownSource?.sourcePtsAtOrBeforeUs(player.currentPosition * 1000)?.let { pts ->
                        AnnotationSeed(RunKey(rider, key), cameraId, shownSource.streamId, pts, note.text, null)
                    }
                }, onAdd = { saveMark(null) }, onNotice = { reviewNotice.value = it })
            // Voice-overs recorded over the take, and played back with the take following them.
            if (voiceovers != null && voiceoverSession != null && playable.value != null) {
                ClipVoiceovers(voiceovers, voiceoverSession, rider, key, cameraId, sources, player, transcripts = speech?.voiceover,
                    names = commentNames, translations = voiceoverTranslations, playing = voPlaying, asked = voAsked)
            }
            (reviewNotice.value ?: share.notice ?: watchView?.value?.let(::watchEndNotice))?.let { Caption(it, Modifier.padding(horizontal = Pose.gutter)) }
            // The words the search hit was opened from, for a few seconds.
            if (snippetShown.value) search?.snippet?.let { Caption(it.text, Modifier.padding(horizontal = Pose.gutter)) }
            val docs = cap.docsController
            // The take's video document, in the viewer's caption language (else the app's).
            if (docOpen && docs != null) PlayerVideoDoc(docs, cap.docsState, CaptionVideo.Run(cameraId, rider, key.sessionId, key.runId),
                captionLang ?: AppLanguage.lang, cameraId, sources.getOrNull(player.currentMediaItemIndex)?.streamId,
                videoDocMeta(clip?.title.orEmpty(), clip?.startedWallEpochMs, playable.value?.durationMs ?: 0L),
                sources.getOrNull(player.currentMediaItemIndex)?.sourcePtsAtOrBeforeUs(positionMs * 1000)?.div(1000), { docOpen = false },
                Modifier.fillMaxWidth().weight(1f),
            ) else if (comments != null && commentsOpen && playable.value != null) ClipComments(
                comments, rider, key, cameraId, marks, sources, player, positionMs, { reviewNotice.value = it },
                draw = { composer, _ ->
                    player.pause()
                    drawFor = composer
                    drawDraft = MarkDraft(MarkKind.PEN)
                    composer.drawMounted()
                }, Modifier.fillMaxWidth().weight(1f), lane = threadLane, openAt = threadAt,
                names = commentNames ?: CommentNames { creator, _ -> creator }, navigator = navigator, angles = clip?.angles.orEmpty(),
            ) else LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(shown, key = { it.id }) { mark ->
                    val at = sources.withIndex().firstNotNullOfOrNull { (item, s) ->
                        s?.takeIf { it.streamId == mark.streamId }?.localMs(mark.sourcePtsUs)?.let { item to it }
                    }
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .combinedClickable(onLongClick = { markSheet.value = playerMarkAt(mark, at?.second) }) {
                                at?.let { (item, ms) -> player.seekTo(item, ms) }
                            }
                            .padding(horizontal = Pose.gutter),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Caption(at?.let { formatMediaTime(it.second) } ?: "--:--", Modifier.padding(end = 12.dp))
                        Text(markNoteWords(mark.text, mark.audio, false).ifBlank { t("Drawing", "绘图") }, color = Pose.textPrimary, maxLines = 2)
                    }
                }
            }
        }
        PlayerMarkEdit(marks, key, rider, markSheet, annotationVoice, speech?.annotation) { PhoneTitles.title(it, aliases?.phoneName(it)) }
        PlayerPlaybackSheet(playbackOpen, { playbackOpen = false }, player, clip, cameraId, { aliases?.phoneName(it) }, onCamera, cap,
            cap.captionState.answer?.captions?.firstOrNull { it.owner == cameraId && it.streamId == sources.getOrNull(player.currentMediaItemIndex)?.streamId },
            liveWatch = watchView?.value?.owns == true, talkAudio = talkAudio)
        // The open take is the original here: it shares, saves and exports as it plays.
        val model = PlayerShareModel.of(
            ShareLinks.sender.collectAsStateWithLifecycle().value, onSendToTalk, clip, isDemo = false, idle = true, key, cameraId,
            clip?.angles?.firstOrNull { it.cameraId == cameraId }?.copy,
            clip?.takeIf { playable.value != null }?.let { it to cameraId },
        )
        PlayerShareSheets(PlayerShareCall(
            model, source, share.sharing, share.gallery, context, framed = false, trimmed = false,
            sheetOpen = shareOpen, setSheet = { shareOpen = it }, onSendToTalk = onSendToTalk,
            onNotice = { reviewNotice.value = it },
            demosRow = onCopyToDemos?.let { CopyToDemosAction(it, key, rider, cameraId, clip, scope, reviewNotice) }, csvRow = shown.takeIf { it.isNotEmpty() }?.let { marked ->
                { shareMarksCsv(context, clip?.title.orEmpty(), playerMarkCsvRows(marked, sources, rider) { aliases?.phoneName(it) }) }
            }, onBack = { shareOpen = false },
        ))
    }
}

/*
 * The clip player's own helpers, called through the screen's named callbacks (OpenInfoAction and
 * the like).
 */

/** Opens the clip's info sheet from the overflow menu: a fresh error line, playback held. */
internal fun openInfo(
    reviewError: MutableState<String?>,
    more: MutableState<Boolean>,
    info: MutableState<Boolean>,
    wantPlay: MutableState<Boolean>,
    player: MutableState<out Player?>,
) {
    reviewError.value = null
    more.value = false
    wantPlay.value = false
    player.value?.pause()
    info.value = true
}

/**
 * Saves the info sheet: a changed name through [onRename], the description as the take's note in [reviews]. Once the
 * note is kept the sheet closes with a notice; a failed save keeps it open with the error. No store in this tree
 * keeps a take's [link], so it is not saved.
 */
internal fun saveInfo(
    key: ClipKey,
    source: AlbumClips,
    onRename: (ClipKey, String) -> Unit,
    reviews: ClipReviews,
    info: MutableState<Boolean>,
    scope: CoroutineScope,
    reviewBusy: MutableState<Boolean>,
    reviewError: MutableState<String?>,
    reviewNotice: MutableState<String?>,
    name: String,
    desc: String,
    link: LinkEdit,
) {
    if (name != source.clips.value.firstOrNull { it.key == key }?.title) onRename(key, name)
    reviewBusy.value = true
    reviewError.value = null
    scope.launch {
        try {
            reviews.saveNote(key, desc)
            info.value = false
            reviewNotice.value = t("Saved", "已保存")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reviewError.value = t("Couldn\u2019t save", "无法保存")
        } finally {
            reviewBusy.value = false
        }
    }
}

/**
 * The watch strip's action: Leave quits the followed room and the player; Download fetches the
 * presenter's focused camera of this clip, which then shows as the camera being fetched.
 */
internal fun watchStripAction(
    watch: WatchRoom?,
    leavePlayer: () -> Unit,
    watchMissingCamera: MutableState<String>,
    watchView: State<WatchRoomView?>,
    watchMismatch: MutableState<Boolean>,
    source: AlbumClips,
    key: ClipKey,
    action: StripAction,
) {
    when (action) {
        StripAction.LEAVE -> {
            watch?.leave()
            leavePlayer()
        }
        StripAction.DOWNLOAD -> {
            val scene = watchView.value?.scene ?: return
            val camera = scene.items.getOrNull(scene.focus)?.state?.cameraId ?: return
            watchMismatch.value = false
            watchMissingCamera.value = camera
            source.download(key, camera)
        }
        StripAction.NONE -> Unit
    }
}

/** Copies the open take (this camera, under the clip's title) to the demos; its answer shows as a notice. */
internal fun copyToDemos(
    onCopyToDemos: (suspend (ClipKey, String, String, String) -> String?)?,
    key: ClipKey,
    markRider: String,
    playingCamera: String?,
    clip: Clip?,
    scope: CoroutineScope,
    reviewNotice: MutableState<String?>,
) {
    val copy = onCopyToDemos ?: return
    val camera = playingCamera ?: return
    val title = clip?.title ?: return
    scope.launch { copy(key, markRider, camera, title)?.let { reviewNotice.value = it } }
}

/*
 * Plays several compare sources side by side as one linked group of video panes, each pane backed
 * by a player that a CompareGroupController owns. CompareScreen only wraps CompareScreenContent in
 * a dark surface. The content builds the controller from the sources, a publication key and a
 * local generation counter, so bumping the counter (after a download, an auto-fetch or a lifecycle
 * restart) swaps in a fresh controller while the old one is released. Effects keyed on the
 * controller resolve the panes, apply a saved resume point, keep the sound muted for calls and
 * Talk, and publish or retract the group. The remaining top-level functions are small pure helpers
 * for offset text, pane transforms, retry delays, labels and state captions.
 */
package video.pose.app.ui.album

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.ui.Caption
import video.pose.app.ui.GhostButton
import video.pose.app.ui.ScreenHeader
import video.pose.app.ui.theme.Pose
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import video.pose.app.album.ClipFrame
import video.pose.app.album.WatchPicture
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.CompareModel
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.album.compare.CompareView
import video.pose.app.ui.t
import video.pose.app.ui.theme.DarkSurface
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import java.util.Locale
import video.pose.app.album.WATCH_SPEEDS

/** 侧边横幅被看作“正在缓冲”的可见时长（ms）。 */
internal const val BUFFERING_NOTICE_MS = 600L

/**
 * 默认的来源名：Run 用 runId，Demo 用标题，DemoRef 用它的 label，Archived 用 entryId。
 */
fun defaultCompareLabel(source: CompareSource): String = when (source) {
    is CompareSource.Run -> source.ref.runId
    is CompareSource.Demo -> source.entry.title
    is CompareSource.DemoRef -> source.label
    is CompareSource.Archived -> source.ref.entryId
}

/**
 * 标题**下方**的较小字：>2 个视频才显示条数（“N 个视频”），否则返回 null → 不画。
 */
fun compareSubtitle(labels: List<String>): String? =
    if (labels.size > 2) t("{a} videos", "{a} 个视频", "a" to labels.size) else null

/**
 * 一个比较 pane 的渲染面，交给 [SharedPlayerSurface] 绘制。
 */
@Composable
fun ComparePaneSurface(
    player: Player,
    modifier: Modifier = Modifier,
    frame: ClipFrame? = null,
    onVideoSize: (IntSize) -> Unit = {}
) = SharedPlayerSurface(player, modifier, frame, onVideoSize)

/**
 * 同层比较：传入 N 个来源，整屏放在 [DarkSurface] 里渲染。
 */
@Composable
fun CompareScreen(
    sources: List<CompareSource>,
    resolver: CompareSourceResolver,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onAdd: (() -> Unit)? = null,
    /** 从对比里移走这一路。 */
    onRemove: (CompareSource) -> Unit = {},
    onDownload: (suspend (CompareSource) -> Unit)? = null,
    autoFetch: Boolean = false,
    /** pane 角标用的名字，默认 [defaultCompareLabel]。 */
    label: (CompareSource) -> String = ::defaultCompareLabel,
    /** 为 true 时表示正在对讲；默认恒为 false。 */
    talkAudio: StateFlow<Boolean> = NO_COMPARE_TALK,
    playerFactory: (Context) -> Player = { SharedPlayers.newPlayer(it) },
    onGroup: ((CompareGroupView?) -> Unit)? = null,
    focusedPicture: WatchPicture? = null,
    onLocalInteraction: (() -> Unit)? = null,
    onDirty: ((Boolean) -> Unit)? = null,
    onSave: ((List<CompareSource>, List<Long>, Int) -> Unit)? = null,
    onSendToTalk: ((List<CompareSource>, List<Long>, Int) -> Unit)? = null,
    notice: String? = null,
    embedded: Boolean = false,
    initialArrangement: CompareArrangement? = null,
    /** 进入后保持暂停，不自动播放。 */
    startPaused: Boolean = false,
    /** 已接受的版本号。 */
    acceptedRevision: Int = 0,
    /** pane 重建键。 */
    publicationKey: Any? = null,
    /** 放行判断，默认恒为 true。 */
    admitted: () -> Boolean = { true }
) = DarkSurface {
    // The arguments are passed by position in the order CompareScreenContent declares, not
    // CompareScreen's order, so adding or moving a parameter in either function must keep this
    // call lined up.
    CompareScreenContent(sources, publicationKey, onGroup, admitted, focusedPicture, initialArrangement, startPaused, talkAudio, acceptedRevision, resolver, label, autoFetch, onDownload, onDirty, embedded, onLocalInteraction, modifier, playerFactory, onAdd, onSave, onSendToTalk, onRemove, notice, onBack)
}

/**
 * The compare screen's body: [sources] resolve one by one into a group of panes that play
 * together ([compareEffect] opens the group), each pane over its own player; a tap focuses a pane,
 * the transport plays and pauses the group, the menu saves, sends or removes the focused source.
 * A pane that can't play yet offers [onDownload] (tried once by itself under [autoFetch]). Leaving
 * the screen parks the group with a resume point, and coming back restarts it from there.
 */
@Composable
internal fun CompareScreenContent(
    sources: List<CompareSource>,
    publicationKey: Any?,
    onGroup: ((CompareGroupView?) -> Unit)?,
    admitted: () -> Boolean,
    focusedPicture: WatchPicture?,
    initialArrangement: CompareArrangement?,
    startPaused: Boolean,
    talkAudio: StateFlow<Boolean>,
    acceptedRevision: Int,
    resolver: CompareSourceResolver,
    label: (CompareSource) -> String,
    autoFetch: Boolean,
    onDownload: (suspend (CompareSource) -> Unit)?,
    onDirty: ((Boolean) -> Unit)?,
    embedded: Boolean,
    onLocalInteraction: (() -> Unit)?,
    modifier: Modifier,
    playerFactory: (Context) -> Player,
    onAdd: (() -> Unit)?,
    onSave: ((List<CompareSource>, List<Long>, Int) -> Unit)?,
    onSendToTalk: ((List<CompareSource>, List<Long>, Int) -> Unit)?,
    onRemove: (CompareSource) -> Unit,
    notice: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuild counter: each increment changes the key of the controller remember below, so a new
    // controller is created and the DisposableEffect releases the old one; the download lambda,
    // auto-fetch and the start effect all bump it.
    val generation = remember { mutableIntStateOf(0) }
    // Any change in sources, publicationKey or generation builds a fresh controller; every effect
    // keyed on controller restarts with it.
    val controller = remember(sources, publicationKey, generation.intValue) {
        CompareGroupController(context, scope, playerFactory, admitted)
    }
    // These holders let coroutines launched earlier read the latest controller, admission check,
    // picture and callback without being restarted; a download that ends after a rebuild sees
    // controllerNow differ from the controller it captured.
    val controllerNow = rememberUpdatedState<CompareGroupController?>(controller)
    val admittedNowLive = rememberUpdatedState(admitted)
    val focusedPictureNow = rememberUpdatedState(focusedPicture)
    val onGroupNow = rememberUpdatedState(onGroup)
    // Set true by the stop effect and cleared again when the screen restarts with a resume point
    // or a new controller launches while started.
    val stopped = remember { mutableStateOf(false) }
    val aligning = remember { mutableStateOf(false) }
    // Resume point recorded on stop; applyPendingResume reads it against the new controller's
    // view.
    val resumeAt = remember { mutableStateOf<CompareResume?>(null) }
    val appliedReopen = remember { mutableStateOf(false) }
    val lastFocusedPicture = remember { mutableStateOf<WatchPicture?>(null) }
    val publishedGroup = remember { mutableStateOf<CompareGroupView?>(null) }
    // Keyed on controller, so every rebuild starts with no answers (all panes show the Preparing
    // caption) and no shown frames until compareEffect fills them in.
    val answers = remember(controller) { mutableStateOf<List<CompareResolveResult>?>(null) }
    val shownPaneFrames = remember(controller) { mutableStateMapOf<Int, ClipFrame?>() }
    val moreOpen = remember { mutableStateOf(false) }
    val autoFetched = remember { mutableStateOf(false) }
    // Collected only while the lifecycle is at least STARTED, so the UI stops following the
    // controller while the screen is stopped.
    val view = controller.view.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(controller) {
        // A controller rebuilt while the screen is started (after a download, or the resume's) runs unstopped: its
        // predecessor's stop effect, disposed with it, marked the screen stopped.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) stopped.value = false
        // compareEffect gets both the live holders and the mutable state it writes (answers,
        // resumeAt, appliedReopen, lastFocusedPicture, shownPaneFrames, publishedGroup), which is
        // how the pane list and the published group reach the UI below.
        compareEffect(
            controller, sources, resolver, label, controllerNow, stopped, admittedNowLive, initialArrangement,
            publicationKey, answers, resumeAt, startPaused, appliedReopen, focusedPictureNow, lastFocusedPicture,
            shownPaneFrames, publishedGroup, onGroupNow,
        )
    }
    // Relaunched on every phase change, so a pending resume gets another look each time the group
    // moves to a new phase.
    LaunchedEffect(controller, view.value.phase) { applyPendingResume(controller, resumeAt, view, aligning) }
    // Relaunched whenever aligning flips, so the controller is synced to the linked or unlinked
    // mode the toggles selected.
    LaunchedEffect(controller, aligning.value) { AligningSync(controller, aligning)() }
    // The panes' sound follows the player's Sound setting, a call and Talk playback (the call's mode sampled each second
    // while the group plays, unless its listener runs).
    val playerSound = remember(context) { PlayerSound.of(context) }
    val callAudio = remember(context) { CallAudioMode(context) }
    LaunchedEffect(controller) {
        // The combine transform ignores the values and works only as a tick: any change in the
        // sound setting, the call state or Talk emits once, and muteOnTalk then reads the current
        // values itself; combine waits until each of the three flows has emitted once.
        combine(playerSound.setting, callAudio.inCall, talkAudio) { _, _, _ -> }.collect { muteOnTalk(playerSound, controller, callAudio, talkAudio) }
    }
    // Relaunched whenever playing flips, so the per-second call sampling runs only for the state
    // the group is in.
    LaunchedEffect(controller, view.value.playing) { muteLoop(callAudio, view, playerSound, controller, talkAudio) }
    // Fires when the controller key changes or the screen leaves composition; the group is
    // retracted before release so the onGroup listener hears null before the players go away.
    DisposableEffect(controller) {
        onDispose {
            retractGroup(publishedGroup, onGroupNow, controller)
            controller.release()
        }
    }
    // Keyed on controller, so each controller gets its own stop handler, and that handler runs
    // again when the controller is disposed.
    LifecycleStartEffect(controller) { compareStopDispose(this, controller, stopped, aligning, resumeAt, publishedGroup, onGroupNow) }
    // Keyed on Unit, so this start check survives controller rebuilds and runs on every lifecycle
    // start.
    LifecycleStartEffect(Unit) { compareResumeDispose(this, admittedNowLive, stopped, resumeAt, generation) }
    // One attempt at a time (runDownloadAttempt clears retrying however it ends); the panes resolve again after it.
    val retrying = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    // Tapping Download while an attempt is still running does nothing; once the attempt returns,
    // generation is bumped so the panes resolve again whatever the outcome.
    val download: (CompareSource) -> Unit = { source ->
        if (onDownload != null && !retrying.value) {
            retrying.value = true
            scope.launch {
                runDownloadAttempt(onDownload, source, controllerNow, controller, stopped, admittedNowLive, attempt, retrying)
                generation.intValue++
            }
        }
    }
    // Rerun each time compareEffect replaces the answers list, including the null list that
    // follows a rebuild.
    LaunchedEffect(answers.value) {
        val unavailable = answers.value.orEmpty().withIndex()
            .filter { (_, answer) -> answer is CompareResolveResult.Unavailable && answer.retryable }
        // autoFetched is not keyed on the controller, so auto-fetch fires at most once while this
        // screen stays composed. Example: answers [Ready, Unavailable(retryable), Missing] fetch
        // only index 1, because this filter takes only retryable Unavailable answers.
        if (autoFetch && onDownload != null && unavailable.isNotEmpty() && !autoFetched.value) {
            autoFetched.value = true
            // onDownload suspends, so the fetches run one after another inside this effect; the
            // single generation bump afterwards rebuilds the controller and the panes resolve
            // again.
            unavailable.forEach { (i, _) -> sources.getOrNull(i)?.let { onDownload(it) } }
            generation.intValue++
        }
    }
    // One label per source, in source order; the header joins them with a middle dot.
    val labels = sources.map(label)
    Column(modifier.fillMaxSize()) {
        Box {
            ScreenHeader(labels.joinToString(" · "), onBack = onBack, trailingIcon = Icons.Rounded.MoreVert,
                onTrailing = { moreOpen.value = true })
            DropdownMenu(expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false }) {
                ReviewMenuItems(onSave, onSendToTalk, sources, onLocalInteraction, view, onRemove, controller, moreOpen)
            }
        }
        // The subtitle shows only for more than two sources, and the notice and group error
        // captions follow it when present.
        compareSubtitle(labels)?.let { Caption(it, Modifier.padding(horizontal = Pose.gutter)) }
        notice?.let { Caption(it, Modifier.padding(horizontal = Pose.gutter)) }
        view.value.error?.let { Caption(groupErrorText(it), Modifier.padding(horizontal = Pose.gutter)) }
        // weight(1f) on the row takes all height left below the captions; each pane also gets
        // weight(1f), so the panes share the width equally.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            sources.forEachIndexed { i, source ->
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Pane i uses the controller's player at index i, and none while the group is
                    // IDLE, so a Ready answer draws nothing until the group leaves IDLE.
                    val player = controller.players.getOrNull(i).takeIf { view.value.phase != ComparePhase.IDLE }
                    // A null answer means the source has not resolved yet; an index past the
                    // answers list counts as null too.
                    when (val answer = answers.value?.getOrNull(i)) {
                        null -> Caption(t("Preparing", "准备中"), Modifier.align(Alignment.Center))
                        is CompareResolveResult.Ready -> player?.let {
                            // The pane wears its take's kept frame: turned, and its crop fitted to the pane (the picture's
                            // aspect taken as the pane's until the video reports its own, as the clip player's stage takes it).
                            var box by remember { mutableStateOf(IntSize.Zero) }
                            // Aspect example: with no reported aspect and a 400×300 box the pane
                            // takes 400/300 ≈ 1.33; with a zero-height box the aspect is null, the
                            // transform is null and the surface stays unscaled and untranslated.
                            val transform = comparePaneTransform(answer.pane.frame, box.width.toFloat(), box.height.toFloat(),
                                view.value.videoAspects.getOrNull(i)?.takeIf { a -> a > 0f } ?: box.height.takeIf { h -> h > 0 }?.let { h -> box.width.toFloat() / h })
                            Box(Modifier.fillMaxSize().clipToBounds().onSizeChanged { size -> box = size }) {
                                ComparePaneSurface(it, Modifier.fillMaxSize().testTag("compare-pane-picture").graphicsLayer {
                                    scaleX = transform?.scale ?: 1f
                                    // The Y scale copies the X scale so the picture scales
                                    // uniformly and keeps its proportions.
                                    scaleY = scaleX
                                    translationX = transform?.translationX ?: 0f
                                    translationY = transform?.translationY ?: 0f
                                }.clickable {
                                    onLocalInteraction?.invoke()
                                    // A tap focuses pane i, which lights its label and picks the
                                    // source the menu's Remove acts on.
                                    controller.setFocus(i)
                                }, frame = answer.pane.frame)
                            }
                        }
                        // A pane still waiting for its video (missing, preparing or retryable) offers its fetch, as
                        // CompareRetryFetch fetches it; an archived entry is never fetched.
                        else -> if (onDownload != null && comparePaneWaits(answer) && source !is CompareSource.Archived) {
                            GhostButton(t("Download", "下载"), { download(source) }, Modifier.align(Alignment.Center))
                        } else {
                            Caption(comparePaneLine(autoFetch, source, answer), Modifier.align(Alignment.Center))
                        }
                    }
                    // Drawn on every pane whatever its answer; the focused pane's label uses the
                    // primary text colour.
                    Caption(labels[i], Modifier.align(Alignment.TopStart).padding(8.dp),
                        color = if (view.value.focus == i) Pose.textPrimary else Pose.textSecondary)
                    // Unlinked, each ready pane plays on its own; an alignment shows each pane's offset against the first.
                    if (aligning.value && player != null && answers.value?.getOrNull(i) is CompareResolveResult.Ready) {
                        Box(Modifier.align(Alignment.Center)) {
                            PanePlayButton(i, view.value.panesPlaying.getOrNull(i) == true) {
                                onLocalInteraction?.invoke()
                                controller.togglePane(i)
                            }
                        }
                    }
                    // The offset chip is absent for the first pane and whenever all offsets are
                    // zero.
                    compareOffsetText(view.value.offsetsUs, i)?.let { PaneChip(it, Modifier.align(Alignment.BottomStart).padding(8.dp)) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter)) {
            // The shared play/pause acts on the whole group and is enabled only in READY.
            GhostButton(if (view.value.playing) t("Pause", "暂停") else t("Play", "播放"), {
                onLocalInteraction?.invoke()
                controller.playPause()
            }, enabled = view.value.phase == ComparePhase.READY)
            // Linked, the toggle unlinks the panes; unlinked, it links them again with their frames on show as one moment.
            if (!aligning.value) PlayerToggle(onLocalInteraction, controller, aligning, view)
            else LinkedToggle(false, view.value.phase == ComparePhase.READY, {
                onLocalInteraction?.invoke()
                if (controller.alignHere()) aligning.value = false
            }, wideWindow())
            // Add is disabled once the source count reaches the controller's pane limit.
            onAdd?.let { GhostButton(t("Add", "添加"), it, enabled = sources.size < CompareGroupController.MAX_PANES) }
        }
    }
}

/**
 * One shared flow that always holds false, used as the default for talkAudio, so by default Talk
 * never mutes the panes.
 */
private val NO_COMPARE_TALK: StateFlow<Boolean> =
    MutableStateFlow(false)

private fun paneTotalUs(
    panes: List<ResolvedComparePane?>,
    index: Int,
): Long =
    panes
        .getOrNull(index)
        ?.playable
        ?.items
        ?.let { CompareModel.timelineDurations(it.map { item -> item.durationUs }) }
        ?.lastOrNull() ?: 0L

/**
 * The overflow menu's items: save, send to chat, remove current.
 */
@Composable
private fun ColumnScope.ReviewMenuItems(
    onSave: ((List<CompareSource>, List<Long>, Int) -> Unit)?,
    onSendToTalk: ((List<CompareSource>, List<Long>, Int) -> Unit)?,
    sources: List<CompareSource>,
    onLocalInteraction: (() -> Unit)?,
    view: State<CompareView>,
    onRemove: (CompareSource) -> Unit,
    controller: CompareGroupController,
    moreOpen: MutableState<Boolean>,
) {
    // Save and Send share one rule: enabled only in READY with one offset per source. The click
    // checks it again against controller.view.value, because the remembered lambda is keyed only
    // on controller, sources and the callback and could otherwise act on a stale view.
    if (onSave != null) {
        ReviewMenuItem(
            Icons.Rounded.SaveAlt,
            t("Save", "保存"),
            readView(view).phase == ComparePhase.READY && readView(view).offsetsUs.size == sources.size,
            onClick =
                remember(controller, sources, onSave) {
                    {
                        moreOpen.value = false
                        // Read straight from the controller's flow, not from the
                        // lifecycle-collected state the menu drew with.
                        val live = controller.view.value
                        if (live.phase == ComparePhase.READY && live.offsetsUs.size == sources.size) {
                            // Passes a copy of the sources with the live offsets and focus index.
                            onSave(sources.toList(), live.offsetsUs, live.focus)
                        }
                    }
                },
        )
    }
    if (onSendToTalk != null) {
        ReviewMenuItem(
            Icons.AutoMirrored.Rounded.Send,
            t("Send to Chat", "发到聊天"),
            readView(view).phase == ComparePhase.READY && readView(view).offsetsUs.size == sources.size,
            onClick =
                remember(controller, sources, onSendToTalk) {
                    {
                        moreOpen.value = false
                        val live = controller.view.value
                        if (live.phase == ComparePhase.READY && live.offsetsUs.size == sources.size) {
                            onSendToTalk(sources.toList(), live.offsetsUs, live.focus)
                        }
                    }
                },
        )
    }
    // Remove stays disabled at two sources or fewer, so a compare always keeps at least two panes.
    ReviewMenuItem(
        Icons.Rounded.Close,
        t("Remove current", "移除当前"),
        enabled = sources.size > 2,
        onClick =
            remember(onLocalInteraction, sources, view, onRemove) {
                {
                    moreOpen.value = false
                    onLocalInteraction?.invoke()
                    // A focus index outside the sources list yields null from getOrNull, and
                    // nothing is removed.
                    sources.getOrNull(readView(view).focus)?.let(onRemove)
                }
            },
    )
}

/**
 * Launches one download attempt into [scope], unless one is already
 * running.
 */
private fun launchDownload(
    controller: CompareGroupController,
    scope: CoroutineScope,
    retrying: MutableState<Boolean>,
    onDownload: (CompareSource, CompareGroupController) -> Unit,
    source: CompareSource,
    controllerNow: State<CompareGroupController?>,
    stoppedNow: State<Boolean>,
    admittedNowLive: State<() -> Boolean>,
    attempt: MutableIntState,
) {
    if (retrying.value) return
    retrying.value = true
    scope.launch {
        downloadAttempt(
            onDownload,
            source,
            controllerNow,
            controller,
            stoppedNow,
            admittedNowLive,
            attempt,
            retrying,
        )
    }
}

/**
 * Runs the download, then re-checks that the same controller is still
 * current and the screen is still running before counting it as landed.
 */
private suspend fun downloadAttempt(
    onDownload: (CompareSource, CompareGroupController) -> Unit,
    source: CompareSource,
    controllerNow: State<CompareGroupController?>,
    controller: CompareGroupController,
    stoppedNow: State<Boolean>,
    admittedNowLive: State<() -> Boolean>,
    attempt: MutableIntState,
    retrying: MutableState<Boolean>,
) {
    try {
        onDownload(source, controller)
    } finally {
        retrying.value = false
    }
    if (controllerNow.value !== controller) return // rebuilt under us
    if (stoppedNow.value || !admittedNowLive.value()) return
    // Landed: reset rounds so a later failure starts over.
    writeAttempt(attempt, 0)
}

private fun readGeneration(generation: MutableIntState): Int = generation.intValue

private fun writeGeneration(
    generation: MutableIntState,
    value: Int,
) {
    generation.intValue = value
}

private fun readStopped(stopped: MutableState<Boolean>) = stopped.value

private fun writeStopped(
    stopped: MutableState<Boolean>,
    value: Boolean,
) {
    stopped.value = value
}

private fun readResumeAt(resumeAt: MutableState<CompareResume?>) = resumeAt.value

private fun writeResumeAt(
    resumeAt: MutableState<CompareResume?>,
    value: CompareResume?,
) {
    resumeAt.value = value
}

private fun readAligning(aligning: MutableState<Boolean>) = aligning.value

private fun writeAligning(
    aligning: MutableState<Boolean>,
    value: Boolean,
) {
    aligning.value = value
}

private fun readOnGroupNow(onGroupNow: State<((CompareGroupView?) -> Unit)?>) = onGroupNow.value

private fun readLastFocusedPicture(lastFocusedPicture: MutableState<WatchPicture?>) = lastFocusedPicture.value

private fun writeLastFocusedPicture(
    lastFocusedPicture: MutableState<WatchPicture?>,
    value: WatchPicture?,
) {
    lastFocusedPicture.value = value
}

private fun readPublishedGroup(publishedGroup: MutableState<CompareGroupView?>) = publishedGroup.value

private fun writePublishedGroup(
    publishedGroup: MutableState<CompareGroupView?>,
    value: CompareGroupView?,
) {
    publishedGroup.value = value
}

/** Withdraws the published group, but only if [owner] published it. */
internal fun retractGroup(
    publishedGroup: MutableState<CompareGroupView?>,
    onGroupNow: State<((CompareGroupView?) -> Unit)?>,
    owner: CompareGroupController,
) {
    // The identity check keeps an older controller from withdrawing a group that a newer
    // controller has already published over it.
    if (readPublishedGroup(publishedGroup)?.controller !== owner) return
    writePublishedGroup(publishedGroup, null)
    readOnGroupNow(onGroupNow)?.invoke(null)
}

private fun readView(view: State<CompareView>): CompareView = view.value

private fun readAppliedReopen(appliedReopen: MutableState<Boolean>) = appliedReopen.value

private fun writeAppliedReopen(
    appliedReopen: MutableState<Boolean>,
    value: Boolean,
) {
    appliedReopen.value = value
}

private fun readTalkBusy(talkBusy: State<Boolean>): Boolean = talkBusy.value

internal fun sampleCallMode(callAudio: CallAudioMode) {
    // Polling is needed only when the call-mode listener is not running; with the listener on, the
    // call state updates by itself.
    if (!callAudio.listening) {
        callAudio.sample()
    }
}

private fun readSoundSetting(soundSetting: State<PlayerSound.Setting>): PlayerSound.Setting = soundSetting.value

/** Applies the player's volume, muted while a call or chat audio is active. */
internal fun muteNow(
    playerSound: PlayerSound,
    controller: CompareGroupController,
    callAudio: CallAudioMode,
    talkAudio: StateFlow<Boolean>,
) {
    // The level is always applied, even while muted, so clearing the mute restores the chosen
    // volume. Example: volume 0.8 with a call active sets level 0.8 and muted true.
    val setting = playerSound.setting.value
    controller.setLevel(setting.volume)
    controller.setMuted(setting.muted || callAudio.inCall.value || talkAudio.value)
}

/**
 * On stop or dispose: parks the screen, keeps a resume point and
 * retracts the group this controller published.
 */
private fun compareStopDispose(
    scope: LifecycleStartStopEffectScope,
    controller: CompareGroupController,
    stopped: MutableState<Boolean>,
    aligning: MutableState<Boolean>,
    resumeAt: MutableState<CompareResume?>,
    publishedGroup: MutableState<CompareGroupView?>,
    onGroupNow: State<((CompareGroupView?) -> Unit)?>,
): LifecycleStopOrDisposeEffectResult =
    scope.onStopOrDispose {
        // Order matters: mark stopped first, leave aligning, capture the resume point from the
        // controller's current view, then withdraw the group.
        writeStopped(stopped, true)
        writeAligning(aligning, false)
        // When CompareResume.of returns null, the previously saved resume point is kept.
        CompareResume.of(controller.view.value, aligning.value)?.let { writeResumeAt(resumeAt, it) }
        retractGroup(publishedGroup, onGroupNow, controller)
    }

/**
 * On start: a stopped screen with a saved resume point restarts (a new
 * generation) once it is admitted again.
 */
private fun compareResumeDispose(
    scope: LifecycleStartStopEffectScope,
    admittedNowLive: State<() -> Boolean>,
    stopped: MutableState<Boolean>,
    resumeAt: MutableState<CompareResume?>,
    generation: MutableIntState,
): LifecycleStopOrDisposeEffectResult {
    // All three must hold to restart: a stopped screen, a saved resume point, and admission.
    // Example: stopped with a resume point but admitted() false leaves the screen stopped with no
    // rebuild until a later start.
    if (readStopped(stopped) && readResumeAt(resumeAt) != null && admittedNowLive.value()) {
        writeStopped(stopped, false)
        writeGeneration(generation, readGeneration(generation) + 1)
    }
    // The stop side is empty; parking on stop is done by compareStopDispose.
    return scope.onStopOrDispose {}
}

private fun readAttempt(attempt: MutableIntState): Int = attempt.intValue

private fun writeAttempt(
    attempt: MutableIntState,
    value: Int,
) {
    attempt.intValue = value
}

private fun readAnswers(answers: MutableState<List<CompareResolveResult>>) = answers.value

private fun writeAnswers(
    answers: MutableState<List<CompareResolveResult>>,
    value: List<CompareResolveResult>,
) {
    answers.value = value
}

private fun readRetrying(retrying: MutableState<Boolean>) = retrying.value

private fun writeRetrying(
    retrying: MutableState<Boolean>,
    value: Boolean,
) {
    retrying.value = value
}

private fun readLocalAlignEdit(localAlignEdit: MutableState<Boolean>) = localAlignEdit.value

private fun writeLocalAlignEdit(
    localAlignEdit: MutableState<Boolean>,
    value: Boolean,
) {
    localAlignEdit.value = value
}

private fun readSeenAcceptedRevision(seenAcceptedRevision: MutableState<Int>): Int = seenAcceptedRevision.value

private fun writeSeenAcceptedRevision(
    seenAcceptedRevision: MutableState<Int>,
    value: Int,
) {
    seenAcceptedRevision.value = value
}

private fun readMoreOpen(moreOpen: MutableState<Boolean>) = moreOpen.value

private fun readPhoneMaximized(phoneMaximized: MutableState<Boolean>) = phoneMaximized.value

private fun writePhoneMaximized(
    phoneMaximized: MutableState<Boolean>,
    value: Boolean,
) {
    phoneMaximized.value = value
}

/** Back press: leaves phone maximize first, then layout maximize; false if neither was on. */
private fun collapseMaximized(
    layoutMaximized: MutableState<Boolean>,
    onLocalInteraction: (() -> Unit)?,
    phoneMaximized: MutableState<Boolean>,
): Boolean {
    if (readPhoneMaximized(phoneMaximized)) {
        writePhoneMaximized(phoneMaximized, false)
    } else if (layoutMaximized.value) {
        layoutMaximized.value = false
        onLocalInteraction?.invoke()
    } else {
        return false
    }
    return true
}

private fun readShowBuffering(showBuffering: MutableState<Boolean>) = showBuffering.value

private fun writeShowBuffering(
    showBuffering: MutableState<Boolean>,
    value: Boolean,
) {
    showBuffering.value = value
}

private fun readInCall(inCall: State<Boolean>): Boolean = inCall.value
private fun writeMoreOpen(
    moreOpen: MutableState<Boolean>,
    value: Boolean,
) {
    moreOpen.value = value
}

/** Speaker action of the shared transport; muted while a call or talk is running. */
@Composable
private fun RowScope.PlayerSpeakerAction(
    playerSound: PlayerSound,
    inCall: State<Boolean>,
    talkBusy: State<Boolean>,
) {
    PlayerSpeaker(
        playerSound,
        held = inCall.value || talkBusy.value,
        inline = wideWindow(),
    )
}

/**
 * Linked toggle of the shared transport, enabled once the compare view is ready.
 * Tapping it pauses the group and starts aligning.
 */
@Composable
internal fun RowScope.PlayerToggle(
    onLocalInteraction: (() -> Unit)?,
    controller: CompareGroupController,
    aligning: MutableState<Boolean>,
    view: State<CompareView>
) {
    val ready = view.value.phase == ComparePhase.READY
    val wide = wideWindow()
    LinkedToggle(
        true,
        ready,
        {
            onLocalInteraction?.invoke()
            // The group is paused before aligning turns on, so the unlinked panes start from a
            // stopped state.
            controller.setPlaying(false)
            aligning.value = true
        },
        wide,
    )
}

/** Small label chip drawn over a compare pane. */
@Composable
fun PaneChip(text: String, modifier: Modifier = Modifier) {
    // Single line, ellipsized, on the themed video chip background with a 1.5 dp edge.
    Text(
        text,
        modifier = modifier
            .background(Pose.videoChip, RoundedCornerShape(4.dp))
            .border(1.5.dp, Pose.videoChipEdge, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = Pose.onVideo,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Signed offset vs the anchor (index 0), seconds to 2dp. Null for the anchor itself,
 * an index out of range, or when every offset is zero.
 */
fun compareOffsetText(
    offsetsUs: List<Long>,
    index: Int,
): String? {
    // Example: offsets [1_000_000, 1_250_000] at index 1 give (1_250_000 − 1_000_000) / 1e6 =
    // 0.25, formatted "+0.25 s"; Locale.US keeps the decimal point a dot whatever the device
    // locale.
    if (index > 0 && index < offsetsUs.size && !offsetsUs.all { it == 0L }) {
        val seconds = (offsetsUs[index] - offsetsUs[0]) / 1e6
        return String.format(Locale.US, "%+.2f s", seconds)
    }
    return null
}

/** Frame transform for a pane box; null until frame, aspect and box size are all usable. */
fun comparePaneTransform(
    frame: ClipFrame?,
    boxWidth: Float,
    boxHeight: Float,
    aspect: Float?,
): FrameTransform? {
    // Any unusable input returns null, and the caller then draws the surface unscaled.
    if (frame == null || aspect == null || aspect <= 0f || boxWidth <= 0f || boxHeight <= 0f) {
        return null
    }
    return FrameTransform(
        boxWidth,
        boxHeight,
        contentRect(boxWidth, boxHeight, aspect),
        frame.rotation,
        shownCrop(frame, aspect, boxWidth, boxHeight),
    )
}

/** Whether the pane is still waiting for its video (missing, preparing or retryable). */
fun comparePaneWaits(answer: CompareResolveResult?): Boolean =
    answer is CompareResolveResult.Missing ||
        answer is CompareResolveResult.Preparing ||
        (answer is CompareResolveResult.Unavailable && answer.retryable)

/** Bounded retry ladder: doubling from 2 s, capped at 30 s. */
fun compareRetryDelayMs(attempt: Int): Long =
    minOf(30_000L, 2_000L shl attempt.coerceIn(0, 4))

/** Pane label for a run: its title, else the camera name; none for call or auto sources. */
fun compareRunPaneLabel(source: CompareSource.Run, runTitle: String?, cameraName: String?): String? {
    // A source whose rider id or camera id is the literal "call", or whose camera id is "auto",
    // gets no label.
    if (source.ref.riderId == "call") return null
    if (source.cameraId == "call" || source.cameraId == "auto") return null
    // A blank title falls back to the camera name; when both are blank or null the result is null.
    return runTitle?.takeIf { !it.isBlank() }
        ?: cameraName?.takeIf { !it.isBlank() }
}

/** The pane line: a loading text while auto-fetch waits, else the answer's state text. */
fun comparePaneLine(autoFetch: Boolean, source: CompareSource, answer: CompareResolveResult): String =
    if (autoFetch && comparePaneWaits(answer) && source !is CompareSource.Archived) {
        t("Loading video\u2026", "\u89c6\u9891\u52a0\u8f7d\u4e2d\u2026")
    } else {
        paneStateText(source, answer)
    }

/**
 * Every CompareResolveResult case is handled; Ready maps to an empty string because a ready pane
 * draws video instead of a line.
 */
private fun paneStateText(source: CompareSource, answer: CompareResolveResult): String =
    when (answer) {
        is CompareResolveResult.Unusable -> when (answer.reason) {
            CompareUnusableReason.DEMO_UNAVAILABLE -> t(
                "This demo is unavailable.",
                "\u8fd9\u6bb5\u793a\u8303\u5df2\u4e0d\u53ef\u7528\u3002"
            )
            CompareUnusableReason.ARCHIVE_UNREADABLE -> t(
                "This archived entry cannot be read.",
                "\u8fd9\u6761\u5907\u4efd\u8bb0\u5f55\u65e0\u6cd5\u8bfb\u53d6\u3002"
            )
            CompareUnusableReason.NO_TIMING -> t(
                "This entry has no usable timing to align.",
                "\u6b64\u6761\u76ee\u7f3a\u5c11\u53ef\u7528\u4e8e\u5bf9\u9f50\u7684\u65f6\u95f4\u4fe1\u606f\u3002"
            )
            CompareUnusableReason.TOO_OLD -> t(
                "Recording too old to show",
                "\u5f55\u50cf\u592a\u65e9\uff0c\u65e0\u6cd5\u663e\u793a"
            )
        }
        is CompareResolveResult.Missing ->
            if (source is CompareSource.Archived) {
                // An archived source that is Missing reports that it is absent from the backup
                // rather than asking for a download.
                t("Not included in the imported backup.", "\u672a\u5305\u542b\u5728\u672c\u673a\u5907\u4efd\u4e2d\u3002")
            } else {
                t("Download needed", "\u9700\u8981\u4e0b\u8f7d")
            }
        is CompareResolveResult.Preparing -> t("Preparing", "\u51c6\u5907\u4e2d")
        is CompareResolveResult.Unavailable ->
            if (answer.offline) {
                t("Retry when online", "\u8054\u7f51\u540e\u91cd\u8bd5")
            } else {
                t("Video unavailable", "\u89c6\u9891\u6682\u4e0d\u53ef\u7528")
            }
        is CompareResolveResult.Ready -> ""
    }

/**
 * Only the two known codes get their own text; any other code, or null, falls to the generic
 * message.
 */
internal fun groupErrorText(code: String?): String =
    when (code) {
        "capture priority" -> t(
            "Camera is in use on this phone.",
            "\u672c\u673a\u76f8\u673a\u6b63\u5728\u4f7f\u7528\u4e2d\u3002"
        )
        "no common range" -> t(
            "The clips do not overlap.",
            "\u7247\u6bb5\u6ca1\u6709\u91cd\u53e0\u65f6\u6bb5\u3002"
        )
        else -> t(
            "This comparison cannot play here.",
            "\u6b64\u5bf9\u6bd4\u6682\u65f6\u65e0\u6cd5\u64ad\u653e\u3002"
        )
    }

/** Next speed in the watch speed cycle; an unknown speed starts at the first. */
private fun nextCompareSpeed(speed: Float): Float =
    WATCH_SPEEDS[(WATCH_SPEEDS.indexOf(speed) + 1).mod(WATCH_SPEEDS.size)]

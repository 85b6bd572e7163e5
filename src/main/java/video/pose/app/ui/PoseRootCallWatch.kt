package video.pose.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import video.pose.app.AppGraph
import video.pose.app.album.AlbumClips
import video.pose.app.album.ClipKey
import video.pose.app.album.Copy
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.LoadMeasure
import video.pose.app.album.MediaRef
import video.pose.app.album.RunPosterKey
import video.pose.app.album.WatchRole
import video.pose.app.album.WatchRoom
import video.pose.app.album.WatchRoomView
import video.pose.app.album.demos.DemoClips
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.album.CallClipSource
import video.pose.app.ui.album.CallClips
import video.pose.app.ui.album.CallLookup
import video.pose.app.ui.album.ClipPlayerScreen
import video.pose.app.ui.album.CompareChoice
import video.pose.app.ui.album.CompareChoiceSection
import video.pose.app.ui.album.CompareRunPicture
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.clipCompareSource
import video.pose.app.ui.album.rememberCallRunEntries
import video.pose.app.ui.album.player.comments.CommentNames
import video.pose.app.ui.calls.CallWatchLayer
import video.pose.app.ui.calls.CallWatchPicker
import video.pose.app.ui.calls.LocalCallExpanded
import video.pose.app.ui.calls.LocalCallWatchHost
import video.pose.app.ui.calls.LocalCallsParts
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.ui.calls.WatchEndsWithCall
import video.pose.app.ui.calls.followCallUnresolved
import video.pose.app.ui.calls.followDemoLoad
import video.pose.app.ui.calls.followLoad
import video.pose.app.ui.calls.rememberRetainedCallPlayer
import video.pose.app.ui.calls.rememberCallDemoSource
import video.pose.app.ui.calls.rememberWatchInCall
import video.pose.app.ui.calls.watchCallChoices
import video.pose.app.ui.calls.watchSlotsContent
import video.pose.app.ui.library.NavFollowState
import video.pose.app.ui.library.watchNavBinding
import video.pose.app.ui.talk.TalkModel
import video.pose.core.interval.RunKey
import video.pose.core.media.ReplayRun

/**
 * Watching together inside a call: the room of the channel open in Talk, when the call is that channel's. The call's
 * layer ([CallWatchLayer]) joins a room the channel has and opens the picker on Present > Video; a pick ([present]'s
 * take, the album's or a call recording) is started or taken over and plays on the call's stage beside its cameras
 * ([watchSlotsContent]), presented to the room, while a followed room shows the presenter's take at its scene. The
 * player lives while the room does in the call, parked off the stage while the call is minimized (outside a call the clip
 * player alone follows). Hanging up ends a room presented here and leaves one followed ([WatchEndsWithCall]). The
 * picker follows the presenter's folders as the library does ([navFollow]).
 */
@Composable
internal fun PoseRootCallWatch(
    graph: AppGraph,
    talk: TalkModel,
    present: PlayerWorkspaceState,
    clips: AlbumClips,
    callRecordings: CallClipSource?,
    deviceId: String?,
    publicView: LibraryView,
    quiet: Boolean,
    navFollow: MutableState<NavFollowState>,
) {
    val host = LocalCallWatchHost.current ?: return
    val parts = LocalCallsParts.current ?: return
    val room = graph.albumParts?.watch
    // A member (a comment's author, the presenter) as the channel open in talk names it.
    val names = remember { CommentNames { creator, _ -> graph.selectedPerson(creator) ?: graph.rosterName(creator) } }
    val view by (room?.view ?: remember { MutableStateFlow(WatchRoomView()) }).collectAsStateWithLifecycle()
    val channel = talk.groups.firstOrNull { it.selected }?.id
    val inCall = rememberWatchInCall(channel)
    WatchEndsWithCall(inCall, room)
    val session by parts.controller.session.collectAsState()
    val albumTakes by clips.clips.collectAsStateWithLifecycle()
    // The take on the stage: the pick while presenting, the presenter's focused take while following (a public video
    // once its copy is here, from the call's own browser of the public library).
    val focused = view.scene?.let { it.items.getOrNull(it.focus) }
    val followed = (focused?.ref as? MediaRef.Run)?.takeIf { view.role == WatchRole.FOLLOWER }
    val demos = rememberCallDemoSource(remember(deviceId) { deviceId?.let(graph::demoClipSource) })
    val followedDemo = (focused?.ref as? MediaRef.Demo)?.takeIf { view.role == WatchRole.FOLLOWER && demos != null }
        ?.let { ref -> publicView.liveItems().firstOrNull { it.id == ref.id }?.published() }
    var demoCopied by remember(followedDemo?.id) { mutableStateOf(false) }
    val run = when {
        followed != null -> ReplayRun(focused.state.cameraId, RunKey(followed.sessionId, followed.runId))
        followedDemo != null -> ReplayRun(followedDemo.cameraId, RunKey(followedDemo.id, DemoClips.RUN)).takeIf { demoCopied }
        else -> present.playerClipState.value
    }
    // The follower's load of the followed take is offered to the room for the presenter's rings: its copy here while
    // it is fetched (a call recording that can't be found, as failed), then the copy held; a public video's copy.
    val followedCopy = followed?.let { f ->
        albumTakes.firstOrNull { it.key == ClipKey(f.sessionId, f.runId) }?.angles?.firstOrNull { it.cameraId == run?.owner }?.copy
    }
    val group = talk.groups.firstOrNull { it.selected }
    // A copy kept on this phone is offered to the room as loaded.
    fun offerKept(room: WatchRoom, copy: Copy) =
        LoadMeasure.of(copy, false, true, 0L, 0L, 1.0f, false).let { (load, download) -> room.offerLoad(load, download) }
    val followFetched = remember { mutableSetOf<Pair<ClipKey, String>>() }
    val followRequested = remember { mutableSetOf<Triple<String, ClipKey, String>>() }
    LaunchedEffect(room, followed, followedCopy, run?.owner) {
        if (room == null || followed == null || run == null) return@LaunchedEffect
        if (followed.riderId == CallClips.RIDER) {
            val lookup = callRecordings?.resolve(followed, group?.id.orEmpty(), group?.generation ?: 0L) ?: CallLookup.Absent
            if (lookup !is CallLookup.Found) followCallUnresolved(host, room, lookup)
        } else if (followedCopy is Copy.Offline) {
            offerKept(room, followedCopy)
        } else {
            followLoad(host, room, run, followed.runId, followedCopy) {
                followFetched.add(ClipKey(followed.sessionId, followed.runId) to run.owner)
                clips.download(ClipKey(followed.sessionId, followed.runId), run.owner)
            }
        }
    }
    // The followed take's camera fetched again for the room is released, its download cancelled while unfinished, once
    // the room no longer follows that take quietly ([followFetchRelease]).
    val roomView = rememberUpdatedState(view)
    val takes = rememberUpdatedState(albumTakes)
    LaunchedEffect(view.following, followed, quiet) {
        followFetchRelease(quiet, followed?.let { ClipKey(it.sessionId, it.runId) }, followFetched, followRequested, roomView, takes, clips)
    }
    LaunchedEffect(room, followedDemo) {
        if (room == null || followedDemo == null) return@LaunchedEffect
        demos!!.show(start = followedDemo)
        demoCopied = followDemoLoad(host, room, demos, followedDemo) { room.view.value.scene?.let { it.items.getOrNull(it.focus) }?.ref == MediaRef.Demo(followedDemo.id) }
        if (demoCopied) offerKept(room, Copy.Offline)
    }
    val player = rememberRetainedCallPlayer {
        if (run != null && view.owns) {
            val callRun = run.owner == CallClips.CAMERA && callRecordings != null
            ClipPlayerScreen(
                if (callRun) callRecordings else if (followedDemo != null) demos!! else clips, ClipKey(run.key.sessionId, run.key.runId), run.owner,
                rider = followed?.riderId ?: if (callRun) CallClips.RIDER else if (followedDemo != null) DemoClips.RIDER else deviceId.orEmpty(),
                marks = graph.albumParts?.marks ?: EmptyRunMarks,
                trims = graph.clipTrims(),
                watch = room,
                aliases = graph.albumParts?.aliases,
                commentNames = names,
                onBack = { if (view.presenting) room?.end() else room?.leave() },
            )
        }
    }
    player.Background(active = inCall && view.owns, inStage = LocalCallExpanded.current && view.owns) {}
    val channelView by remember(channel, deviceId) {
        channel?.let { graph.library(false)?.view(it, graph.libraryAccountFlow(deviceId.orEmpty())) } ?: flowOf(null)
    }.collectAsStateWithLifecycle(null)
    val calls = rememberCallRunEntries(talk)
    CallWatchLayer(
        host, room, view, inCall, channel, workspace = true, onRoomPage = view.owns,
        stage = { session?.let { watchSlotsContent(parts.host, parts.controller, it, host, { player.Stage() }, Modifier.fillMaxSize()) } },
        discoverKey = session?.snapshot?.watchRoom?.id, quiet = quiet, draftsDirty = { present.playerDraftDirty },
        leaveStage = { present.playerClipState.value = null },
    ) { pick ->
        // The album's takes, each camera a row with its run's poster, and the channel's call recordings.
        val takes = albumTakes.filterNot { it.hidden }.flatMap { clip ->
            clip.angles.map { angle ->
                CompareChoice(clipCompareSource(clip, angle.cameraId, deviceId.orEmpty()), clip.title, angle.cameraName, clip.startedWallEpochMs, audio = clip.audio,
                    thumb = { CompareRunPicture(RunPosterKey(angle.cameraId, clip.key.sessionId, clip.key.runId), graph.mediaSearchPosters()) })
            }
        }
        CallWatchPicker(
            host, graph, deviceId, channel, channelView, publicView,
            listOf(CompareChoiceSection(t("Media", "媒体"), takes + watchCallChoices(calls))), emptyList(), refreshRuns = {},
            onPick = { source ->
                if (source is CompareSource.Run) pick { present.playerClipState.value = ReplayRun(source.cameraId, RunKey(source.ref.sessionId, source.ref.runId)) }
            },
            follow = watchNavBinding(room, view, navFollow, view.leader?.let { names.name(it, "") }, inCall, picker = true),
        )
    }
}

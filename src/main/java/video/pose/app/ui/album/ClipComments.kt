package video.pose.app.ui.album

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import video.pose.app.album.ClipAngle
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks
import video.pose.app.album.threads.RoomVideoComments
import video.pose.app.album.threads.ThreadScope
import video.pose.app.ui.GhostButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.album.player.CommentNavigator
import video.pose.app.ui.album.player.comments.CommentComposer
import video.pose.app.ui.album.player.comments.CommentItem
import video.pose.app.ui.album.player.comments.CommentList
import video.pose.app.ui.album.player.comments.CommentListHost
import video.pose.app.ui.album.player.comments.CommentNames
import video.pose.app.ui.album.player.comments.CommentPlacement
import video.pose.app.ui.album.player.comments.CommentPlayState
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.album.player.comments.ComposerDraft
import video.pose.app.ui.album.player.comments.ComposerDrafts
import video.pose.app.ui.album.player.comments.ComposerHost
import video.pose.app.ui.album.player.comments.ComposerMoment
import video.pose.app.ui.album.player.comments.ComposerReply
import video.pose.app.ui.album.player.comments.DraftKey
import video.pose.app.ui.album.player.comments.PrefsDraftStorage
import video.pose.app.ui.album.player.comments.NoCommentFrames
import video.pose.app.ui.album.player.comments.PlayheadMoment
import video.pose.app.ui.album.player.comments.TakeResult
import video.pose.app.ui.album.player.comments.ThreadMoment
import video.pose.app.ui.album.player.comments.ThreadRef
import video.pose.app.ui.album.player.comments.VideoKey
import video.pose.app.ui.album.player.comments.VtCommentsAdapter
import video.pose.app.ui.album.player.comments.VtComposerTakes

/**
 * The clip player's comment thread on [cameraId]'s take of run [key] by [rider]: the thread of
 * [comments] (its marks among them) through the player's adapter, a tap seeking to a comment's
 * frame, and the composer that posts a comment at the frame on show. [draw] opens the drawing
 * step on a draft; voice takes are not recorded in this player. [lane] is the channel the thread is read and
 * written in: the others' comments are fetched through it, and edits, moves and deletes go to the server on it. [names]
 * names each comment's author, and a reply the author it answers. A comment tapped is sought through [navigator] when there is
 * one (on another camera, the angle switches first), not while a drawing is being made (CommentNavigator.canNavigate).
 * [angles] name the take's cameras in a row's Move here and in a move refused on another camera.
 */
@Composable
internal fun ClipComments(
    comments: RoomVideoComments,
    rider: String,
    key: ClipKey,
    cameraId: String,
    marks: RunMarks,
    sources: List<ClipPlaybackSource?>,
    player: Player,
    positionMs: Long,
    onNotice: (String) -> Unit,
    draw: (ComposerController, ComposerDraft) -> Unit,
    modifier: Modifier = Modifier,
    lane: ThreadScope? = null,
    openAt: video.pose.app.album.threads.ThreadRef? = null,
    names: CommentNames = CommentNames { creator, _ -> creator },
    navigator: CommentNavigator? = null,
    angles: List<ClipAngle> = emptyList(),
) {
    val scope = rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    val run = RunKey(rider, key)
    val video = VideoKey.of(run)
    fun at(streamId: String, pts: Long) = sources.withIndex().firstNotNullOfOrNull { (item, s) ->
        s?.takeIf { it.streamId == streamId }?.localMs(pts)?.let { item to it }
    }
    fun playhead(): PlayheadMoment? {
        val shown = sources.getOrNull(player.currentMediaItemIndex) ?: return null
        val pts = shown.sourcePtsAtOrBeforeUs(player.currentPosition * 1000) ?: return null
        return PlayheadMoment(ThreadMoment(cameraId, shown.streamId, pts), player.currentPosition)
    }
    val placement = object : CommentPlacement {
        override fun markMs(mark: RunMark) = at(mark.streamId, mark.sourcePtsUs)?.second
        // Another camera's moment, which the shown take can't place, stands at its time in its own stream: a tap switches to
        // that camera (CommentNavigator) and seeks there.
        override fun momentMs(moment: ThreadMoment) = at(moment.streamId, moment.sourcePtsUs)?.second
            ?: moment.takeIf { navigator != null && it.cameraId != cameraId }?.let { it.sourcePtsUs / 1000 }
    }
    val adapter = remember(comments, rider, key, sources, lane) {
        VtCommentsAdapter(comments, lane, marks, comments.voiceovers, placement, names, scope)
    }
    val holder = remember(adapter) { arrayOfNulls<ComposerController>(1) }
    val cameras = rememberUpdatedState(angles)
    val host = remember(adapter) {
        object : ComposerHost, CommentListHost {
            override fun atAnchor(anchor: ComposerMoment) = playhead()?.moment == anchor.thread
            override fun seekToAnchor(anchor: ComposerMoment) {
                at(anchor.streamId, anchor.sourcePtsUs)?.let { (item, ms) -> player.seekTo(item, ms) }
            }
            // No recorder is joined to this player: an armed take is refused at once.
            override fun startTake(anchor: ComposerMoment, attempt: Int) { holder[0]?.takeRefused() }
            override fun finishTake() = Unit
            override fun cancelSeek() = Unit
            override fun draw(draft: ComposerDraft) = draw(holder[0]!!, draft)
            override fun playTake(take: TakeResult) = Unit
            override fun abandonTake(ref: String) = Unit
            override fun notice(text: String) = onNotice(text)
            override fun legacyVoiceover() = onNotice(t("Voice comments can\u2019t be recorded here", "这里不能录制语音评论"))
            override fun sent(ref: ThreadRef?) = Unit
            override fun replyName(ref: ThreadRef) = adapter.comments(video, null).value.items.firstOrNull { it.ref == ref }?.author
            override fun toast(text: String) = onNotice(text)
            override fun seek(item: CommentItem) {
                navigator?.seek(item) ?: item.moment?.let { m -> at(m.streamId, m.sourcePtsUs)?.let { (i, ms) -> player.seekTo(i, ms) } }
            }
            override fun play(item: CommentItem) = seek(item)
            override fun reply(item: CommentItem) {
                val now = playhead() ?: return
                val ref = item.ref ?: return
                holder[0]?.open(ComposerMoment(cameraId, now.moment.streamId, now.moment.sourcePtsUs, now.ms), ComposerReply.of(ref))
            }
            override fun composerOpen() = holder[0]?.open == true
            override fun currentMoment() = playhead()
            override fun canNavigate() = navigator?.canNavigate() ?: true
            override fun angleName(cameraId: String) = cameras.value.firstOrNull { it.cameraId == cameraId }?.cameraName
        }
    }
    val controller = remember(adapter) {
        // Kept in the app's preferences, per account and run, so a half-written comment outlives the player and the process.
        val drafts = ComposerDrafts(PrefsDraftStorage(context))
        val draftKey = DraftKey(comments.currentPrincipal()?.accountId.orEmpty(), run)
        ComposerController(run, draftKey, drafts, adapter, VtComposerTakes(comments, comments.voiceovers, lane, drafts, draftKey),
            host, scope, clock = System::currentTimeMillis, videoThreadsV2 = true).also { holder[0] = it }
    }
    val state = remember(adapter) { adapter.comments(video, null) }.collectAsStateWithLifecycle().value
    // Opened at a comment (a Talk card's thread): the list scrolls to it and the take seeks to its frame once it is held.
    val target = openAt?.let { ThreadRef(it.kind.wire, it.id) }
    val item = target?.let { ref -> state.items.firstOrNull { it.ref == ref } }
    LaunchedEffect(item != null) { item?.let(host::seek) }
    CommentList(
        video, state, adapter, host, positionMs, playingId = null, playState = CommentPlayState.IDLE,
        frames = NoCommentFrames, modifier = modifier, placement = null, openAt = target,
        composer = {
            if (controller.open) CommentComposer(controller, phone = false)
            else GhostButton(t("Write a comment", "写评论"), {
                val now = playhead()
                if (now == null) onNotice(t("No frame to comment on yet", "还没有可评论的画面"))
                else controller.open(ComposerMoment(cameraId, now.moment.streamId, now.moment.sourcePtsUs, now.ms))
            }, Modifier.padding(horizontal = Pose.gutter))
        },
    )
}

/*
 * Maps the comment composer's callbacks onto the album player's shared Compose state and the
 * package-level playback, voiceover and mark helpers. A composer calls seekToAnchor to pause the
 * player and record a pending anchor, and calls atAnchor to check whether the shown frame has
 * reached it. startTake takes a threaded-draft permit and starts a recording, finishTake ends it,
 * and abandonTake marks a take as abandoned, ending it if it is the active one. Nearly all state
 * lives in holders the caller passes in, so changes made here are seen wherever those holders are
 * read.
 */
package video.pose.app.ui.album

import android.content.Context
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.Player
import java.io.File
import kotlin.ranges.LongRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.RunKey
import video.pose.app.album.RunVoiceover
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.VoiceoverSession
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.player.PanelController
import video.pose.app.ui.album.player.comments.CommentsState
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.album.player.comments.ComposerDraft
import video.pose.app.ui.album.player.comments.ComposerHost
import video.pose.app.ui.album.player.comments.ComposerMoment
import video.pose.app.ui.album.player.comments.TakeResult
import video.pose.app.ui.album.player.comments.ThreadRef

/**
 * playingCamera, markRider and key are plain values fixed at construction, so every camera
 * comparison and RunKey lookup below uses the values this instance was built with, not a live
 * reading.
 */
internal class ClipComposerHost(
    private val playingCamera: String,
    private val wantPlay: MutableState<Boolean>,
    private val seeking: MutableState<Boolean>,
    private val frame: MutableState<ReviewFrame?>,
    private val markRider: String,
    private val key: ClipKey,
    private val voMap: State<Map<RunKey, List<RunVoiceover>>>,
    private val drawStep: ComposerDrawStep,
    private val lifetime: VoiceoverLifetime,
    private val scope: CoroutineScope,
    private val talkActive: () -> Boolean,
    private val context: Context,
    private val voPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingComposerAnchor: MutableState<ComposerMoment?>,
    private val chooseAngle: (String) -> Unit,
    private val player: MutableState<Player?>,
    private val sources: MutableState<List<ClipPlaybackSource>>,
    private val composerController: MutableState<ComposerController?>,
    private val voiceovers: RunVoiceovers,
    private val threadedTakeAttempt: MutableIntState,
    private val threadedTakePermit: MutableState<AutoCloseable?>,
    private val voGen: MutableState<Long?>,
    private val presentationResource: VoiceoverLifetime.Resource,
    private val abandonedTakeFinalizers: AbandonedTakeFinalizers,
    private val voRecording: MutableState<VoiceoverSession.Recording?>,
    private val mark: MarkAffordance,
    private val markToolSeed: MutableState<MarkKind?>,
    private val watch: WatchRoom,
    private val syncPage: SyncPageState,
    private val docSheet: MutableState<Boolean>,
    private val reviewError: MutableState<String?>,
    private val more: MutableState<Boolean>,
    private val markWanted: MutableState<Boolean>,
    private val panelCtl: PanelController,
    private val reviewNotice: MutableState<String?>,
    private val threadState: CommentsState,
    private val voFetching: MutableState<VoiceoverKey?>,
    private val maximized: MutableState<Boolean>,
    private val voDone: MutableState<VoiceoverKey?>,
    private val deviceName: (String) -> String?,
    private val onVoiceover: (VoiceoverKey) -> Unit,
    private val voPendingPermission: MutableState<Long?>,
    private val looping: MutableState<Boolean>,
    private val tool: MutableState<ReviewTool?>,
    private val lastMark: MutableState<String?>,
    private val playerSound: PlayerSound,
    private val voFrame: MutableState<ClipFrame?>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val voiceoverSession: VoiceoverSession?,
    private val playbackReadKey: AlbumReadKey?,
    private val frameGate: ReviewFrameGate,
    private val threadedRecording: MutableState<Boolean>,
    private val voDrawing: MutableState<Boolean>,
    private val voDraft: MutableState<MarkDraft?>,
    private val voProcessing: MutableState<VoiceoverKey?>,
    private val mainHandler: Handler,
    private val disposed: MutableState<Boolean>,
    private val cameraId: MutableState<String?>,
    private val markSession: MutableState<MarkSession?>,
    private val drawState: MutableState<DrawState?>,
    private val liveStroke: MutableState<List<Int>?>,
    private val callAudio: CallAudioMode?,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNow: State<WatchRoom?>,
    private val speed: MutableFloatState,
    private val slowSound: MutableState<Boolean?>,
    private val voObserver: VoiceoverRecordObserver,
    private val voLastCamera: MutableState<String?>,
    private val voElapsed: MutableLongState,
    private val seat: MutableState<PlayerSeat?>,
    private val mediaDurations: MutableState<List<Long?>>,
    private val positionMs: MutableLongState,
    private val sessionId: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val presentedCamera: MutableState<String?>,
    private val pendingPresentationSeek: MutableState<PendingPresentationSeek?>,
    private val voAngleAt: MutableState<Long>,
    private val currentRead: MutableState<PresentationRead?>,
    private val retainedRead: MutableState<PresentationRead?>,
    private val currentPlayable: MutableState<Playable?>,
    private val onlineHandover: OnlineHandover,
    private val sampleWake: Channel<Unit>,
    private val rebuild: MutableIntState,
    private val lastSeek: MutableState<Pair<Int, Long>?>,
    private val frameSubscription: MutableState<AutoCloseable?>,
    private val stripRequest: MutableState<StripRequest?>,
    private val strip: MutableState<ImageBitmap?>,
    private val intervalStrip: MutableState<Pair<LongRange, ImageBitmap>?>,
    private val currentFiles: MutableState<List<File?>>,
    private val fenceJob: MutableState<Job?>,
) : ComposerHost {
    // Exact match only: for an anchor on camera "A" with streamId 2 and sourcePtsUs 1_000_000, a
    // paused, non-seeking player on "A" showing stream 2 at 1_000_000 gives true. A frame at
    // 1_000_001, a null frame, or wantPlay still set all give false.
    override fun atAnchor(anchor: ComposerMoment): Boolean {
        return !wantPlay.value && !seeking.value &&
            playingCamera == anchor.cameraId && frame.value.let { currentFrame ->
                currentFrame != null &&
                    currentFrame.streamId == anchor.streamId &&
                    currentFrame.sourcePtsUs == anchor.sourcePtsUs
            }
    }

    // Looks up the voiceovers for this rider and clip and picks the first one whose key id equals
    // take.ref; if there is no list or no match, it returns without playing or posting a notice.
    override fun playTake(take: TakeResult) {
        val target = voMap.value[RunKey(markRider, key)]
            ?.firstOrNull { it.key.id == take.ref } ?: return
        playVoiceover(lifetime, scope, voGen, reviewNotice, voFetching, voiceovers, context, deviceName, voPlaying, target)
    }

    // Starts a recording without taking the threaded-draft permit and without setting
    // threadedRecording, unlike startTake.
    override fun legacyVoiceover() {
        startVoiceover(lifetime, context, voPermission, voPendingPermission, voiceoverSession, markRider, key, playingCamera,
            player, sources, mainHandler, voObserver, disposed, voRecording, voGen, reviewNotice)
    }

    override fun seekToAnchor(anchor: ComposerMoment) {
        // Pausing first clears wantPlay, which atAnchor requires before it can ever report
        // arrival.
        pause(wantPlay, player)
        pendingComposerAnchor.value = anchor
        // The pending anchor is stored before this branch, so after an angle switch it stays set;
        // the switch runs inside drawStep.ownMove.
        if (anchor.cameraId != playingCamera) {
            drawStep.ownMove { chooseAngle(anchor.cameraId) }
            return
        }
        val currentPlayer = player.value
        val accepted = currentPlayer != null && seekToSource(currentPlayer, sources.value, anchor.streamId, anchor.sourcePtsUs)
        // With no player, or when seekToSource refuses the target, the pending anchor is cleared
        // and the controller is disarmed, so it does not wait for a frame that will never arrive.
        if (!accepted) {
            pendingComposerAnchor.value = null
            composerController.value?.armed(false)
        }
    }

    // Only drops the pending anchor; playback stays paused and any seek already sent to the player
    // is left alone.
    override fun cancelSeek() { pendingComposerAnchor.value = null }

    override fun startTake(anchor: ComposerMoment, attempt: Int) {
        // The attempt number is stored before the permit is requested, so it is updated even when
        // the take is then refused.
        threadedTakeAttempt.intValue = attempt
        threadedTakePermit.value = voiceovers.holdNextThreadedDraft()
        // A null permit means no threaded draft slot could be held; the take is refused before any
        // recording starts.
        if (threadedTakePermit.value == null) {
            composerController.value?.takeRefused()
            return
        }
        startVoiceover(lifetime, context, voPermission, voPendingPermission, voiceoverSession, markRider, key, playingCamera,
            player, sources, mainHandler, voObserver, disposed, voRecording, voGen, reviewNotice)
        // A null voGen after startVoiceover is treated as a failed start: the permit is closed and
        // cleared so it is not kept, and the controller is told the take was refused. Otherwise
        // threadedRecording is set.
        if (voGen.value == null) {
            threadedTakePermit.value?.close()
            threadedTakePermit.value = null
            composerController.value?.takeRefused()
        } else threadedRecording.value = true
    }

    // Passes threadedRecording and the abandoned-take finalizers along with the recording, so
    // finishVoiceover can handle threaded and abandoned takes.
    override fun finishTake() {
        finishVoiceover(voRecording, threadedRecording, voProcessing, abandonedTakeFinalizers, scope, disposed, voiceovers,
            composerController, voDone, reviewNotice)
    }

    override fun abandonTake(ref: String) {
        // The ref is marked before finishVoiceover runs, so the finish below already sees this
        // take as abandoned.
        abandonedTakeFinalizers.mark(ref)
        // Only the active recording is finished, and only when its key id equals ref; for any
        // other ref, this method just marks it and launches the removal.
        if (voRecording.value?.key?.id == ref) finishVoiceover(voRecording, threadedRecording, voProcessing,
            abandonedTakeFinalizers, scope, disposed, voiceovers, composerController, voDone, reviewNotice)
        // The qualified name calls the package-level abandonTake, not this method. It runs in
        // scope and is not awaited, so this method returns before the removal completes.
        scope.launch {
            video.pose.app.ui.album.abandonTake(voiceovers, markRider, key, ref)
        }
    }

    // Forwards the draft, with the mark, page, playback and drawing state it needs, to
    // enterMarkMode; draft is passed by name because it follows the long positional list.
    override fun draw(draft: ComposerDraft) {
        enterMarkMode(
            drawStep,
            mark,
            markToolSeed,
            watch,
            syncPage,
            docSheet,
            reviewError,
            more,
            markWanted,
            key,
            wantPlay,
            player,
            frame,
            composerController,
            cameraId,
            markSession,
            drawState,
            liveStroke,
            tool,
            draft = draft,
        )
    }

    override fun sent(ref: ThreadRef?) {
        // Pauses before opening the comment panel at ref; a null ref is passed through to
        // setCommentOpenAt unchanged.
        pause(wantPlay, player)
        panelCtl.setCommentOpenAt(ref)
    }

    // Replaces any notice already shown instead of queueing it.
    override fun notice(text: String) { reviewNotice.value = text }

    // Returns the author of the first thread item whose ref equals the given one; gives null when
    // no item matches or that item's author is null.
    override fun replyName(ref: ThreadRef): String? =
        threadState.items.firstOrNull { it.ref == ref }?.author
}

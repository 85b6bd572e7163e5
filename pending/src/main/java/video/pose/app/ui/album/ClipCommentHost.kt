/*
 * Adapts one clip's player and review state to the CommentListHost interface, so that actions from
 * the comment list reach the player, the panel and the notice state. The host keeps no state of
 * its own. Each call reads or writes the Compose state holders and controllers given at
 * construction, so it sees their values at call time. Playing dispatches on the comment's source:
 * voiceovers go to playVoiceover with the full voiceover and playback state, marks go to
 * playMarkNote with the annotation voice, and items without a source do nothing. Replies and
 * navigation are passed straight to the panel controller and the navigator.
 */
package video.pose.app.ui.album

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player

import kotlin.Unit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.RunVoiceovers
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.WatchRoom
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.media.playback.CallAudioMode
import video.pose.app.media.playback.PlayerSound
import video.pose.app.ui.album.player.CommentNavigator
import video.pose.app.ui.album.player.PanelController
import video.pose.app.ui.album.player.comments.CommentItem
import video.pose.app.ui.album.player.comments.CommentListHost
import video.pose.app.ui.album.player.comments.CommentSource
import video.pose.app.ui.album.player.comments.ComposerController
import video.pose.app.ui.album.player.comments.PlayheadMoment
import video.pose.app.ui.album.player.comments.ThreadMoment

/**
 * Most parameters are shared references to state holders rather than snapshots. clip, watch and
 * syncPage may be null. notePlayingNow and playingCamera are plain values fixed when the host is
 * built, so a host built before they change keeps the old values.
 */
class ClipCommentHost(
    private val navigator: CommentNavigator,
    private val lastMark: MutableState<String?>,
    private val drawStep: ComposerDrawStep,
    private val lifetime: VoiceoverLifetime,
    private val scope: CoroutineScope,
    private val annotationVoice: AnnotationVoice,
    private val panelCtl: PanelController,
    private val composerController: MutableState<ComposerController?>,
    private val frame: MutableState<ReviewFrame?>,
    private val seeking: MutableState<Boolean>,
    private val wantPlay: MutableState<Boolean>,
    private val playingCamera: String,
    private val positionMs: MutableLongState,
    private val clip: Clip?,
    private val reviewNotice: MutableState<String?>,
    private val watch: WatchRoom?,
    private val syncPage: SyncPageState?,
    private val voGen: MutableState<Long>,
    private val voFetching: MutableState<VoiceoverKey?>,
    private val maximized: MutableState<Boolean>,
    private val voDone: MutableState<VoiceoverKey?>,
    private val voiceovers: RunVoiceovers,
    private val context: Context,
    private val presentationResource: VoiceoverLifetime.Resource,
    private val deviceName: (String) -> String,
    private val onVoiceover: (VoiceoverKey?) -> Unit,
    private val voPendingPermission: MutableState<Long?>,
    private val looping: MutableState<Boolean>,
    private val tool: MutableState<ReviewTool?>,
    private val player: MutableState<Player?>,
    private val playerSound: PlayerSound,
    private val voFrame: MutableState<ClipFrame?>,
    private val voFrameFrozen: MutableState<Boolean>,
    private val voPlaying: MutableState<VoicePlay?>,
    private val notePlayingNow: Boolean,
    private val playingNote: MutableState<String?>,
    private val key: ClipKey,
    private val callAudio: CallAudioMode,
    private val talkAudio: StateFlow<Boolean>,
    private val watchNow: State<WatchRoom?>,
    private val speed: MutableFloatState,
    private val slowSound: MutableState<Boolean>,
) : CommentListHost {

    // Delegates directly to the navigator and adds no condition of its own.
    override fun canNavigate() = navigator.canNavigate()

    // Seeking goes through seekComment with the shared lastMark state, so any change it makes to
    // lastMark is seen by every other holder of that state, including the voiceover path in play.
    override fun seek(item: CommentItem) = seekComment(navigator, lastMark, item)

    // Each branch passes only its own payload (source.voiceover or source.mark) along with the
    // captured state. Adding a new CommentSource subtype means adding a branch here.
    override fun play(item: CommentItem) { when (val source = item.source) {
        is CommentSource.Voiceover -> playVoiceover(
            drawStep, lifetime, scope, watch, syncPage, voGen, reviewNotice,
            voFetching, maximized, voDone, voiceovers, context,
            presentationResource, deviceName, onVoiceover, voPendingPermission,
            looping, tool, lastMark, player, playerSound, voFrame,
            voFrameFrozen, voPlaying, wantPlay, callAudio, talkAudio,
            watchNow, speed, slowSound, source.voiceover,
        )
        is CommentSource.Mark -> playMarkNote(
            annotationVoice, scope, notePlayingNow, playingNote, key,
            reviewNotice, source.mark,
        )
        // An item with no source is ignored silently: there is no notice, no seek and no playback.
        null -> Unit
    } }

    // Returns whatever setReplyComposer returns. The panel controller decides how the reply
    // composer is shown.
    override fun reply(item: CommentItem) = panelCtl.setReplyComposer(item)

    // This is true only when a controller exists and reports open. A null controller counts as
    // closed rather than failing.
    override fun composerOpen() = composerController.value?.open == true

    /** 拖动或播放中没有确定的画面时刻 */
    override fun currentMoment(): PlayheadMoment? =
        frame.value?.takeIf { !seeking.value && !wantPlay.value }
            ?.let { PlayheadMoment(ThreadMoment(playingCamera, it.streamId, it.sourcePtsUs), positionMs.longValue) }

    // Returns null both when there is no clip and when no angle has that cameraId. If two angles
    // share a cameraId, the first one listed wins.
    override fun angleName(cameraId: String): String? =
        clip?.angles?.firstOrNull { it.cameraId == cameraId }?.cameraName

    // Nothing is shown here. The text replaces any pending value in reviewNotice, so two quick
    // calls leave only the second message.
    override fun toast(text: String) {
        reviewNotice.value = text
    }
}

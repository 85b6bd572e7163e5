/*
 * Runs the one-time start seek for a clip opened at a stream moment. It finds the playback source
 * that carries the moment's stream and clamps the moment into that source. It then turns that into
 * a position across the whole run and seeks there. The streamStartDone flag makes every later call
 * a no-op, and a target outside the applied band switches on the whole-clip view first. With no
 * matching source only a notice is posted, and with no player yet only positionMs is written; most
 * parameters pass unchanged to seekPlayer.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.media3.common.Player
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.Clip
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.media.searchStreamItem
import video.pose.app.ui.t

// Seeks once to the stream moment the screen was opened at, or tells the user playback starts from the beginning.
private suspend fun clipPlayerStreamStart(
    startAtStream: StreamMoment?,
    clip: Clip?,
    streamStartDone: MutableState<Boolean>,
    sources: MutableState<List<ClipPlaybackSource?>>,
    mediaDurations: MutableState<List<Long>>,
    appliedBand: LongRange?,
    wholeView: MutableState<Boolean>,
    positionMs: MutableLongState,
    looping: MutableState<Boolean>,
    player: MutableState<Player?>,
    playingCamera: String?,
    playbackReadKey: AlbumReadKey,
    frameGate: ReviewFrameGate,
    drawStep: ComposerDrawStep,
    reviewNotice: MutableState<String?>,
    wantPlay: MutableState<Boolean>,
    seat: MutableState<PlayerSeat?>,
    sessionId: MutableState<String>,
    runId: MutableState<String>,
    presentedCamera: MutableState<String?>,
    pendingPresentationSeek: MutableState<PendingPresentationSeek?>,
    voObserver: VoiceoverRecordObserver,
    voRecording: MutableState<VoiceoverSession.Recording?>,
    voLastCamera: MutableState<String?>,
    voAngleAt: MutableState<Long>,
    speed: MutableFloatState,
    voDrawing: MutableState<Boolean>,
    liveStroke: MutableState<MutableList<Int>?>,
    voDraft: MutableState<MarkDraft?>,
    currentRead: MutableState<PresentationRead?>,
    retainedRead: MutableState<PresentationRead?>,
    currentPlayable: MutableState<Playable?>,
    onlineHandover: OnlineHandover,
    sampleWake: Channel<Unit?>,
    seeking: MutableState<Boolean>,
    rebuild: MutableIntState,
    lastSeek: MutableState<Pair<Int?, Long?>?>,
    frame: MutableState<ReviewFrame?>,
    frameSubscription: MutableState<AutoCloseable?>,
    stripRequest: MutableState<StripRequest?>,
    strip: MutableState<ImageBitmap?>,
    intervalStrip: MutableState<Pair<LongRange?, ImageBitmap?>?>,
    currentFiles: MutableState<MutableList<File?>?>,
    fenceJob: MutableState<Job?>
) {
    // Nothing happens unless the start moment, the clip and at least one source are all present,
    // and the start has not yet run.
    val at = startAtStream
    if (!streamStartDone.value && at != null && clip != null && sources.value.isNotEmpty()) {
        // The flag is set before any lookup, so the start is tried at most once, even when no item
        // matches or the wide position is null.
        streamStartDone.value = true
        // Only the stream ids of the sources are searched, with null sources passed as null ids; a
        // negative result means no source matched the moment.
        val item = searchStreamItem(sources.value.map { it?.streamId }, at)
        if (item >= 0) {
            // The moment's milliseconds are used as a position inside the matched item's own
            // media.
            val ms = at.ms
            val source = sources.value.get(item)!!
            // The upper bound sits just before the item's end, in milliseconds. For example,
            // durationUs 10_000_000 gives (9_999_999) / 1000 = 9_999, so a moment at 12_000 ms
            // lands on 9_999 and a negative moment lands on 0.
            val local = ms.coerceIn(0L, ((source.durationUs - 1L) / 1000).coerceAtLeast(0L))
            // Turns the item index and local offset into a position across the run's media
            // durations; when this is null the function ends without seeking or showing a notice.
            val widePosition = runWidePosition(mediaDurations.value, item, local)
            if (widePosition != null) {
                val target = widePosition
                // Playback is paused before either branch moves the position.
                pause(wantPlay, player)
                // A null band means no band is applied, so every target counts as inside.
                if (appliedBand == null || appliedBand.contains(target)) {
                    // positionMs takes the run-wide value, while seekPlayer below takes the item
                    // index and local offset.
                    positionMs.longValue = target
                    looping.value = false
                    val p = player.value
                    // Without a player, only the stored position and looping flag change.
                    if (p != null) {
                        seekPlayer(
                            playingCamera,
                            playbackReadKey,
                            frameGate,
                            drawStep,
                            sources,
                            seat,
                            mediaDurations,
                            positionMs,
                            sessionId,
                            runId,
                            presentedCamera,
                            pendingPresentationSeek,
                            wantPlay,
                            voObserver,
                            voRecording,
                            voLastCamera,
                            voAngleAt,
                            speed,
                            voDrawing,
                            liveStroke,
                            voDraft,
                            currentRead,
                            retainedRead,
                            currentPlayable,
                            onlineHandover,
                            sampleWake,
                            seeking,
                            rebuild,
                            lastSeek,
                            frame,
                            player,
                            frameSubscription,
                            stripRequest,
                            strip,
                            intervalStrip,
                            currentFiles,
                            fenceJob,
                            p,
                            item,
                            local
                        )
                    }
                } else {
                    // The target lies outside the applied band, so show the whole clip.
                    wholeView.value = true
                    // From here this branch repeats the in-band path: same position, looping off,
                    // same seek.
                    positionMs.longValue = target
                    looping.value = false
                    val p = player.value
                    if (p != null) {
                        seekPlayer(
                            playingCamera,
                            playbackReadKey,
                            frameGate,
                            drawStep,
                            sources,
                            seat,
                            mediaDurations,
                            positionMs,
                            sessionId,
                            runId,
                            presentedCamera,
                            pendingPresentationSeek,
                            wantPlay,
                            voObserver,
                            voRecording,
                            voLastCamera,
                            voAngleAt,
                            speed,
                            voDrawing,
                            liveStroke,
                            voDraft,
                            currentRead,
                            retainedRead,
                            currentPlayable,
                            onlineHandover,
                            sampleWake,
                            seeking,
                            rebuild,
                            lastSeek,
                            frame,
                            player,
                            frameSubscription,
                            stripRequest,
                            strip,
                            intervalStrip,
                            currentFiles,
                            fenceJob,
                            p,
                            item,
                            local
                        )
                    }
                }
            }
        } else {
            // Reached only when no source's stream id matched the moment; the notice is posted
            // once, because streamStartDone is already true.
            reviewNotice.value = t(
                "Opened from the start",
                "\u5df2\u4ece\u5f00\u5934\u64ad\u653e"
            )
        }
    }
}

/*
 * Applies a one-time automatic zoom to the playback viewport when maximized auto-full playback
 * needs scaling to fill the measured video size. Most of the passed states go straight through to
 * fitSize, which yields the fitted dimensions, and to changeViewport, which applies the zoom.
 * autoCover acts as a done flag that stops later calls once a measurement has been used.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import androidx.media3.common.Player
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.CameraRotation
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.ClipTrim
import video.pose.app.album.Playable
import video.pose.app.album.TrimKey
import video.pose.app.album.WatchRoom
import video.pose.app.media.VoiceoverSession
import video.pose.app.ui.album.player.FrameToolScreen

internal suspend fun autoFitViewport(
    autoFull: MutableState<Boolean>,
    maximized: MutableState<Boolean>,
    autoCover: MutableState<Boolean>,
    videoAspect: MutableState<Float?>,
    videoSize: MutableState<IntSize>,
    viewport: MutableState<PlaybackViewport>,
    watch: WatchRoom,
    voPlaying: MutableState<VoicePlay?>,
    startReadKey: AlbumReadKey,
    sessionId: MutableState<String?>,
    runId: MutableState<String?>,
    cameraId: MutableState<String?>,
    clips: State<List<Clip>>,
    voFrameFrozen: MutableState<Boolean>,
    voFrame: MutableState<ClipFrame?>,
    presentedCamera: MutableState<String?>,
    sources: MutableState<List<ClipPlaybackSource>>,
    tool: MutableState<ReviewTool?>,
    frameDraft: MutableState<FrameDraft?>,
    frameToolScreen: MutableState<FrameToolScreen>,
    currentPlayable: MutableState<Playable?>,
    trimMap: State<Map<TrimKey, ClipTrim>>,
    rotationMap: State<Map<String, CameraRotation>>,
    mobile: Boolean,
    voRecording: MutableState<VoiceoverSession.Recording?>,
    player: MutableState<Player?>,
    takeViewportRecorder: TakeViewportRecorder,
    source: AlbumClips
) {
    // Runs only in auto-full, maximized mode while autoCover is still false; returning here leaves
    // autoCover unchanged.
    if (!autoFull.value || !maximized.value || autoCover.value) return
    // A missing aspect, or a zero or negative video size, returns before autoCover is set, so a
    // later call can try again once these are known.
    videoAspect.value ?: return
    val size = videoSize.value
    if (size.width <= 0 || size.height <= 0) return
    // box is compared with the video width and fit with the video height below.
    val (box, fit) = fitSize(
        watch = watch,
        voPlaying = voPlaying,
        startReadKey = startReadKey,
        sessionId = sessionId,
        runId = runId,
        cameraId = cameraId,
        clips = clips,
        voFrameFrozen = voFrameFrozen,
        voFrame = voFrame,
        presentedCamera = presentedCamera,
        sources = sources,
        tool = tool,
        frameDraft = frameDraft,
        frameToolScreen = frameToolScreen,
        currentPlayable = currentPlayable,
        trimMap = trimMap,
        rotationMap = rotationMap,
        mobile = mobile,
        voRecording = voRecording,
        player = player,
        videoAspect = videoAspect,
        videoSize = videoSize,
        source = source
    )
    // Taking the larger ratio fills both dimensions; for a 1080x1920 size with box 1080 and fit
    // 1600, cover is max(1.0, 1.2) = 1.2. A zero or negative box or fit falls back to 1, which
    // skips the zoom.
    val cover = if (box > 0f && fit > 0f) {
        maxOf(size.width / box, size.height / fit)
    } else {
        1f
    }
    // Zoom in only when covering the area needs noticeably more than the fitted size.
    if (cover > 1.05f) {
        // Resetting to a default viewport first means the zoom is applied after the previous
        // viewport value is discarded.
        viewport.value = PlaybackViewport()
        // zoom is the cover ratio itself; with fit 1850 instead of 1600, cover is about 1.038 and
        // this branch is skipped.
        changeViewport(
            viewport = viewport,
            videoSize = videoSize,
            takeViewportRecorder = takeViewportRecorder,
            watch = watch,
            voPlaying = voPlaying,
            startReadKey = startReadKey,
            sessionId = sessionId,
            runId = runId,
            cameraId = cameraId,
            clips = clips,
            voFrameFrozen = voFrameFrozen,
            voFrame = voFrame,
            presentedCamera = presentedCamera,
            sources = sources,
            tool = tool,
            frameDraft = frameDraft,
            frameToolScreen = frameToolScreen,
            currentPlayable = currentPlayable,
            trimMap = trimMap,
            rotationMap = rotationMap,
            mobile = mobile,
            voRecording = voRecording,
            player = player,
            videoAspect = videoAspect,
            source = source,
            zoom = cover
        )
    }
    // Set even when no zoom was applied, so once the guards above pass, the fit runs only once
    // until autoCover is cleared.
    autoCover.value = true
}

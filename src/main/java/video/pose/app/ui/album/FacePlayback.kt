package video.pose.app.ui.album

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import video.pose.app.album.VoiceoverFace
import video.pose.app.media.FaceAvailability
import video.pose.app.media.VoiceoverLifetime
import video.pose.app.ui.album.player.FaceVideoEvent
import video.pose.app.ui.album.player.faceRenderedNext

// Owns the muted ExoPlayer of one face clip. Every player interaction runs on one private worker thread.
class FacePlayback(
    context: Context,
    file: File,
    private val availability: FaceAvailability?,
) : VoiceoverLifetime.Resource {
    /**
     * The player is built on this looper, so every ExoPlayer call must be posted to this handler.
     */
    private val thread = HandlerThread("pose-voiceover-face-play").also { it.start() }
    private val handler = Handler(thread.looper)
    private var player: ExoPlayer? = null

    // Latest requested output surface; repeated requests for the same surface are ignored.
    @Volatile
    private var requestedSurface: Surface? = null

    // Time of the last correcting seek; only touched on the worker. Starts far in the past without
    // letting `now - seekAt` overflow.
    private var seekAt = Long.MIN_VALUE / 2
    /**
     * This is set once. Posted blocks check it again, so commands still queued when release starts
     * do nothing.
     */
    private val releasing = AtomicBoolean()
    private val callbacks = mutableListOf<(Boolean) -> Unit>()
    private var answer: Boolean? = null
    override val isolated: Boolean = true

    var videoWidth by mutableStateOf(0)
        private set

    var videoHeight by mutableStateOf(0)
        private set

    // Set once Media3 reports the first rendered frame.
    var rendered by mutableStateOf(false)
        private set

    init {
        handler.post {
            // If release was requested before this block runs, no player is ever built. A build
            // failure quarantines the availability instead of throwing.
            if (!releasing.get()) runCatching {
                player = ExoPlayer.Builder(context.applicationContext)
                    .setLooper(thread.looper)
                    .build()
                    .apply {
                        volume = 0f // the face clip plays muted
                        addListener(object : Player.Listener {
                            override fun onVideoSizeChanged(videoSize: VideoSize) {
                                videoWidth = videoSize.width
                                videoHeight = videoSize.height
                            }
                            override fun onRenderedFirstFrame() {
                                rendered = faceRenderedNext(rendered, FaceVideoEvent.FIRST_FRAME)
                            }
                        })
                        setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                        prepare()
                    }
            }.onFailure { quarantine("face player unavailable") }
        }
    }

    override fun quarantine(reason: String) {
        availability?.quarantine()
    }

    // Hands a new output surface (or none) to the player on the worker.
    fun surface(surface: Surface?) {
        if (requestedSurface == surface || releasing.get()) return
        requestedSurface = surface
        // Release may begin between this post and its run, hence the second check on the worker.
        handler.post { if (!releasing.get()) player?.setVideoSurface(surface) }
    }

    // Schedules position, speed and play state on the worker and returns right away whether `ms` lies
    // outside the face slice, i.e. whether the pane should be dimmed.
    fun follow(ms: Long, face: VoiceoverFace, playing: Boolean): Boolean =
        follow(ms, face.offsetMs, face.durationMs, playing, 1f)

    fun follow(
        ms: Long,
        offsetMs: Long,
        durationMs: Long,
        playing: Boolean,
        speed: Float = 1f,
    ): Boolean {
        if (!releasing.get()) handler.post {
            // The player is null before it is built, after a failed build, and after release; the
            // command is dropped in each case.
            val p = player ?: return@post
            if (releasing.get()) return@post
            // Elapsed realtime is monotonic, so the one-second seek throttle is not disturbed by
            // clock changes.
            val now = SystemClock.elapsedRealtime()
            val f = FaceLayout.follow(ms, offsetMs, durationMs, p.currentPosition, playing, now - seekAt)
            f.seek?.let {
                p.seekTo(it)
                seekAt = now
            }
            if (p.playbackParameters.speed != speed) p.playbackParameters = PlaybackParameters(speed)
            if (p.playWhenReady != f.play) p.playWhenReady = f.play
        }
        // This is computed from the arguments on the caller's thread, not from player state.
        // Offset 2000 with duration 5000 dims before 2000 and from 7000 onwards.
        return ms < offsetMs || ms >= offsetMs + durationMs
    }

    // Releases the player on the worker, after any queued commands. Every caller is told whether the
    // release succeeded; callers arriving after it finished get the stored answer immediately.
    override fun release(onReleased: (Boolean) -> Unit) {
        // The answer is read and the callback is queued under one lock. A caller therefore either
        // sees the stored answer or is in the list that gets drained.
        val known = synchronized(callbacks) {
            answer.also { if (it == null) callbacks.add(onReleased) }
        }
        known?.let {
            onReleased(it)
            return
        }
        // Only the first caller posts the release; later callers just wait in the list.
        if (!releasing.compareAndSet(false, true)) return
        handler.post {
            // A throwing release is reported as false, and the player is cleared either way.
            val ok = runCatching { player?.release() }.isSuccess
            player = null
            val waiting = synchronized(callbacks) {
                answer = ok
                callbacks.toList().also { callbacks.clear() }
            }
            // Callbacks run on the worker, outside the lock.
            waiting.forEach { it(ok) }
            val thread = thread
            // Blocks posted after this quit are not run.
            thread.quitSafely()
        }
    }
}

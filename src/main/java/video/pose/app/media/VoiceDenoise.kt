package video.pose.app.media

import java.util.concurrent.atomic.AtomicBoolean

/** Global Voice Denoise toggle. Turning it on warms up the native library. */
object VoiceDenoise {

    @Volatile
    var enabled: Boolean = false
        set(value) {
            field = value
            if (value) warmUp()
        }

    /** Warm the native lib once, on a background thread, so the first
     *  enabled frame doesn't stall. */
    private val warming = AtomicBoolean(false)

    private fun warmUp() {
        // Only the first enable starts the loader; toggling off and on again never starts a second
        // thread.
        if (!warming.compareAndSet(false, true)) return
        runCatching {
            // Reading RnnoiseNative.available off the caller's thread takes the load cost early.
            // Daemon, so it never keeps the process alive.
            Thread({ RnnoiseNative.available }, "pose-denoise-load").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }
    }

    /**
     * Per-stream decision helper. Returns a fresh per-stream [VoiceDenoiser]
     * when the global switch is on AND the stream is mono 48 kHz, else null.
     *
     * The caller constructs a NEW denoiser for each stream, so its state never
     * carries over between streams.
     */
    fun streamFor(
        sampleRate: Int,
        channels: Int,
        open: () -> DenoiseFrames? = RnnoiseNative::open,
    ): VoiceDenoiser? {
        // Any other rate or channel count gets no denoiser.
        if (!enabled || sampleRate != 48000 || channels != 1) return null
        return VoiceDenoiser(open = open)
    }
}

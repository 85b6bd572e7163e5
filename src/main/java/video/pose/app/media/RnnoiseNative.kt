/*
 * Loads the native library once and checks the frame size it reports. Each Handle owns one native
 * instance. open() returns null when the library is missing, when the frame size differs, or when
 * creation yields 0. Each Handle times its native calls and logs the average CPU time per frame
 * when closed.
 */
package video.pose.app.media

import android.util.Log
import kotlin.jvm.JvmStatic

/** JNI bindings to the native denoiser, which works on frames of 480 samples. */
@Suppress("KotlinJniMissingFunction")
object RnnoiseNative {
    private const val TAG = "PoseDenoise"

    /**
     * lazy defers loading until first use. Any failure, including a missing library, yields false
     * instead of throwing.
     */
    val available: Boolean by lazy {
        runCatching {
            System.loadLibrary("pose_denoise")
            nativeFrameSize() == 480
        }
            .onFailure { runCatching { Log.w(TAG, "denoiser unavailable: ${it.javaClass.simpleName}") } }
            .getOrDefault(false)
    }

    fun open(): DenoiseFrames? {
        if (!available) return null
        val handle = runCatching { nativeCreate() }.getOrDefault(0L)
        return handle.takeIf { it != 0L }?.let(::Handle)
    }

    @JvmStatic private external fun nativeFrameSize(): Int

    @JvmStatic private external fun nativeCreate(): Long

    @JvmStatic private external fun nativeDestroy(handle: Long)

    @JvmStatic private external fun nativeProcess(handle: Long, input: FloatArray, output: FloatArray): Int

    private class Handle(handle: Long) : DenoiseFrames {
        private var handle = handle
        private var nanos = 0L
        private var frames = 0L

        /**
         * process and close share this lock, so a handle cannot be destroyed while a frame is
         * being processed.
         */
        @Synchronized
        override fun process(input: FloatArray, output: FloatArray): Boolean {
            // A closed handle or a wrong-sized array returns false without calling native code.
            if (
                handle == 0L ||
                input.size != 480 ||
                output.size != 480
            ) {
                return false
            }
            val started = System.nanoTime()
            val status = nativeProcess(handle, input, output)
            nanos += System.nanoTime() - started
            frames += 1
            // Any nonzero native status is reported as failure.
            return status == 0
        }

        @Synchronized
        override fun close() {
            val owned = handle
            if (owned == 0L) return
            // Zeroing the handle before destroying it makes a repeated close a no-op, and makes
            // later process calls return false.
            handle = 0L
            nativeDestroy(owned)
            if (frames > 0) {
                runCatching {
                    // For example, 3,000,000,000 ns over 300 frames logs 10,000 microseconds per
                    // frame.
                    Log.i(TAG, "stream frames=$frames cpu_us_per_frame=${nanos / 1_000 / frames}")
                }
            }
        }
    }
}

package video.pose.app.media

import android.media.AudioDeviceInfo

/**
 * Watches connected external mics.
 */
interface ExternalMics {
    /** The current external mic, or null if none is connected. */
    fun current(): AudioDeviceInfo?

    /** Register a callback fired when the connected-mic set changes; [AutoCloseable.close] unregisters it. */
    fun watch(onChange: () -> Unit): AutoCloseable

    companion object {
        /**
         * Never reports a mic and never calls onChange; closing its watch handle does nothing.
         */
        val NONE: ExternalMics = object : ExternalMics {
            override fun current(): AudioDeviceInfo? = null

            override fun watch(onChange: () -> Unit): AutoCloseable = AutoCloseable {}
        }
    }
}

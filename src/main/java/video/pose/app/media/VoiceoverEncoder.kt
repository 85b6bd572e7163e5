/*
 * Defines an encoder contract with a default gated start that calls start only when the admission
 * check passes, and otherwise reports an error.
 */
package video.pose.app.media

interface VoiceoverEncoder {
    fun startGated(listener: EncoderOutputListener, admitted: () -> Boolean) {
        // If admitted throws, that counts as a refusal, so the listener gets onError("not
        // admitted") instead of start running.
        if (runCatching { admitted() }.getOrDefault(false)) start(listener) else listener.onError("not admitted")
    }

    fun abort()
    fun release(onResult: (ok: Boolean) -> Unit)

    fun start(listener: EncoderOutputListener)

    fun stop()
}

package video.pose.app.calls

/** Fails a join visibly instead of pretending a call was established, while every media
 *  method remains harmless. */
object UnavailableCallEngine : CallProcessEngine {
    override fun join(grant: CallGrant, mic: Boolean, listener: CallProcessEngine.Listener) {
        // Reported through the listener so callers see the failure instead of waiting.
        listener.onError("engine_unavailable")
    }
    override fun setMic(on: Boolean) {}
    override fun release() {}
}

package video.pose.app.album.imports

/** A keyed step that does nothing. */
internal class IdleStepKeyed {
    /**
     * refKey is ignored and the call completes at once.
     */
    suspend operator fun invoke(refKey: String) {}
}

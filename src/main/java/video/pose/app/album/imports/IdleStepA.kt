package video.pose.app.album.imports

/** A step that does nothing. */
internal class IdleStepA {
    /**
     * Completes at once without suspending or touching any state.
     */
    suspend operator fun invoke() {}
}

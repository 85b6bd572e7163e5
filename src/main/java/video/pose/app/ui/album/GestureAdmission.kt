package video.pose.app.ui.album

/**
 * What a grab and its drag loop need to know: the current generation, whether a gesture may
 * run, and pointer-loop accounting.
 */
internal interface GestureAdmission {
    /** The lifecycle generation this gesture must still live in. */
    fun generation(): Int

    /** Whether a gesture may currently run. */
    fun ready(): Boolean

    /** Called when a pointer loop starts. */
    fun loopStarted() {}

    /** Called when a pointer loop ends. */
    fun loopEnded() {}
}

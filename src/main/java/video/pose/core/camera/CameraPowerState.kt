/*
 * Four camera power states, each with a display label for the UI.
 */
package video.pose.core.camera

/** Camera standby / pre-warm / run / post lifecycle. */
enum class CameraPowerState {
    STANDBY,
    PREWARM,
    RUN,
    POST,
    ;

    /**
     * Only STANDBY counts as the pipeline being down.
     */
    val pipelineUp: Boolean get() = this != STANDBY

    fun label(): String = when (this) {
        STANDBY -> "Standby"
        PREWARM -> "Rider passing"
        RUN -> "Recording"
        POST -> "Processing"
    }
}

package video.pose.app.support

/** The whole surface the controller draws from: the phase, and the one-shot notice
 *  it last settled into. */
data class DictationUi(
    val phase: DictationPhase = DictationPhase.IDLE,
    val notice: DictationNotice? = null,
)

package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/** Starts a new generation when admitted while no generation is live (generation 0). */
private fun admitGeneration(
    admitted: () -> Boolean,
    generation: MutableIntState,
    admittedLive: State<() -> Boolean>,
    nextGeneration: MutableIntState,
) {
    // A live generation is never restarted here, so repeated calls while live do nothing.
    if (admitted() && generation.intValue == 0) {
        resumeGeneration(admittedLive, nextGeneration, generation)
    }
}

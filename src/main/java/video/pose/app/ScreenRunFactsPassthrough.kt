package video.pose.app

import video.pose.app.interval.ScreenRunFacts
import video.pose.app.rider.RiderControl

/**
 * Passes the run facts through unchanged; the rider control is ignored.
 */
internal class ScreenRunFactsPassthrough : suspend (ScreenRunFacts, RiderControl) -> ScreenRunFacts {
    /**
     * Returns the very same instance; control is never read.
     */
    override suspend fun invoke(facts: ScreenRunFacts, control: RiderControl): ScreenRunFacts = facts
}

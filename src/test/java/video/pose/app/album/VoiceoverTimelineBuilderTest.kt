package video.pose.app.album

import org.junit.Assert.assertEquals
import org.junit.Test

/** What a voice-over timeline keeps of a drag of the view that a seek interrupts. */
class VoiceoverTimelineBuilderTest {
    @Test fun aDragInterruptedByASeekKeepsWhereTheViewWasLeft() {
        val start = VoiceoverEvent.At(0L, "cam", "st", 0L, true, 1_000)
        val builder = VoiceoverTimelineBuilder(start) {}
        builder.view(VoiceoverEvent.View(10L, 1_000, 0, 0))
        // Inside the view spacing this move waits for the next tick, and the seek comes first.
        builder.view(VoiceoverEvent.View(50L, 2_000, 0, 0))
        builder.at(start.copy(t = 60L, sourcePtsUs = 5_000_000L))
        assertEquals(VoiceoverEvent.View(50L, 2_000, 0, 0), builder.events.filterIsInstance<VoiceoverEvent.View>().last())
    }
}

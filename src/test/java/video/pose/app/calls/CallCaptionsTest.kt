package video.pose.app.calls

import org.junit.Assert.assertEquals
import org.junit.Test

/** Captions of a call span whose transcript came with no timed cues: split by line and weighted by length. */
class CallCaptionsTest {
    @Test fun anUntimedTranscriptGetsOneCuePerLineWithItsTranslatedLine() {
        val tr = SpanTranscript("ready", "en", "Hello there\nSee you", translation = SpanTranslation("ready", "de", "Hallo\nBis bald"))
        val cues = CallCaptions.build(tr, 10_000)
        assertEquals(listOf("Hello there", "See you"), cues.map { it.text })
        assertEquals(listOf("Hallo", "Bis bald"), cues.map { it.alt })
    }
}

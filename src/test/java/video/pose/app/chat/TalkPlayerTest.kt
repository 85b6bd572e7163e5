/*
 * Runs TalkPlayer with a fake frame clock, a fake track and a fake decoder, so every step is
 * driven by hand and every written frame is captured. frames keeps the step callback the player
 * registers. tick calls that callback a set number of times and returns what the track received.
 * Any chunk decodes to 24,000 samples of value 1000, so a non-zero sample in a captured frame can
 * only come from the decoded voice.
 */
package video.pose.app.chat

import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A live talker's voice is mixed onto the track; while this phone talks the mix goes silent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TalkPlayerTest {
    private val written = ArrayList<ShortArray>()
    /**
     * Set by the player through frames.start and null until then; tick's step?.invoke does nothing
     * before the player has started its clock.
     */
    private var step: (() -> Boolean)? = null
    private val frames = object : TalkFrames {
        override fun start(step: () -> Boolean) { this@TalkPlayerTest.step = step }
        override fun stop() {}
    }
    private val track = object : TalkTrack {
        override fun preferSpeaker(speaker: Boolean) {}
        override fun start() {}
        // Copies the first samples values, so later changes to the player's buffer cannot alter
        // what was captured.
        override fun write(frame: ShortArray, samples: Int) { synchronized(written) { written += frame.copyOf(samples) } }
        override fun setGain(gain: Float) {}
        override fun stop() {}
        override fun close() {}
    }
    /** Every chunk decodes to half a second of a steady tone. */
    private val decoders = TalkDecoderFactory {
        object : TalkDecoder {
            override fun decode(payload: ByteArray, drain: (ShortArray) -> Unit) = drain(ShortArray(24_000) { 1000 })
            override fun requestEnd(drain: (ShortArray) -> Unit) {}
            override fun drainEnd(drain: (ShortArray) -> Unit) = true
            override fun close() {}
        }
    }

    private fun tick(player: TalkPlayer, times: Int): List<ShortArray> {
        // Clearing under the same lock the track writes under, so each tick returns only frames
        // from its own steps.
        synchronized(written) { written.clear() }
        repeat(times) { step?.invoke(); player.awaitOwner() }
        return synchronized(written) { written.toList() }
    }

    @Test fun liveVoiceIsMixedAndSelfTalkSilencesIt() {
        val player = TalkPlayer(decoders, { track }, frames)
        val voice = ChatEnvelope.Voice("opus", 48_000, 1, 24_000, 5)
        // live must accept the first chunk from dev_peer before any frame is expected.
        assertTrue(player.live("dev_peer", byteArrayOf(1), voice, 0))
        assertTrue(tick(player, 10).any { frame -> frame.any { it.toInt() == 1000 } })
        player.setSelfTalking(true)
        val muted = tick(player, 10)
        // The first frame after setSelfTalking(true) may still hold tone, so only the frames after
        // it must be all zero; at least one frame must have been written.
        assertTrue(muted.isNotEmpty() && muted.drop(1).all { frame -> frame.all { it.toInt() == 0 } })
        player.close()
    }
}

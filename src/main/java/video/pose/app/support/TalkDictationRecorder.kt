package video.pose.app.support

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.SystemTalkClock
import video.pose.app.chat.TalkChunk
import video.pose.app.chat.TalkClock
import video.pose.app.chat.TalkEncoderFactory
import video.pose.app.chat.TalkEngine
import video.pose.app.chat.TalkProfile
import video.pose.app.chat.TalkSink
import video.pose.app.chat.TalkStarted
import video.pose.app.media.SharedMicrophone
import video.pose.app.media.VoiceCaptureChain
import video.pose.app.media.VoiceChain
import video.pose.app.media.VoiceDenoise
import video.pose.core.crypto.P256KeyPair

// Dictation recorder that drives a TalkEngine and collects the encoded
// chunks of its own take into an Ogg Opus clip. The default voice chain
// applies denoise only when VoiceDenoise is enabled.
internal class TalkDictationRecorder(
    microphone: SharedMicrophone,
    keyPair: P256KeyPair,
    authorId: String,
    encoderFactory: TalkEncoderFactory,
    private val admitted: () -> Boolean = { true },
    report: (String) -> Unit = {},
    clock: TalkClock = SystemTalkClock,
    voiceChain: () -> VoiceChain = { VoiceCaptureChain(VoiceDenoise.enabled) },
) : DictationRecorder {
    private class Take(
        val id: String,
        val onDone: (DictationClip?) -> Unit,
    ) {
        // Set by cancel(); a cancelled take hands null to onDone
        // instead of building a clip.
        @Volatile var cancelled = false

        @Volatile var preSkip: Int? = null
        /**
         * Chunks are appended outside the lock, so the list must tolerate concurrent reads and
         * writes.
         */
        val chunks = CopyOnWriteArrayList<TalkChunk>()
    }

    private val lock = Any()
    private var take: Take? = null
    private var counter = 0L

    private val sink =
        object : TalkSink {
            // Returns true only for the current take when the voice reports a pre-skip, which is
            // then kept for the clip header.
            override fun onStarted(talk: TalkStarted): Boolean =
                synchronized(lock) { take?.takeIf { it.id == talk.id } }
                    ?.let { current -> talk.voice?.preSkipSamples?.also { current.preSkip = it } } != null

            override fun onChunk(
                talk: TalkStarted,
                chunk: TalkChunk,
                sig: String,
            ): Boolean =
                synchronized(lock) { take?.takeIf { it.id == talk.id } }
                    ?.apply { if (chunks.none { it.idx == chunk.idx }) chunks += chunk }
                    ?.let { true } == true

            override fun onEnd(
                talk: TalkStarted,
                end: ChatEnvelope.End,
                sig: String,
            ) = true

            override fun onFinished(
                talk: TalkStarted,
                status: String,
                publishedChunks: Int,
                encodedChunks: Int,
                failure: String?,
            ) {
                val finished =
                    synchronized(lock) {
                        // Clearing the take under the lock lets only one finish callback per take
                        // go on; callbacks for an older or unknown id return here.
                        take?.takeIf { it.id == talk.id }?.also { take = null }
                    } ?: return
                // Exceptions from building the clip or from onDone stay here and never reach the
                // engine.
                runCatching {
                    val clip =
                        if (finished.cancelled) null
                        else runCatching { clip(finished) }.getOrElse { DictationClip.FAILED }
                    // A cancelled take always gets null. A failure with no clip, or a clip that
                    // cannot be built, gets FAILED. A normal end with no usable clip also gets null.
                    finished.onDone(clip ?: if (failure != null && !finished.cancelled) DictationClip.FAILED else null)
                }
            }
        }

    private val engine =
        TalkEngine(microphone, keyPair, authorId, encoderFactory, sink, clock, report, voiceChain = voiceChain)

    override fun start(onDone: (DictationClip?) -> Unit): Boolean {
        // An admission check that throws counts as refused.
        if (!runCatching { admitted() }.getOrDefault(false)) return false
        val taken =
            synchronized(lock) {
                if (take != null) return false
                val next = Take("dictation-${++counter}", onDone)
                take = next
                next
            }
        // If the engine does not start, drop the take so that a later
        // start is not blocked by it.
        if (!runCatching { engine.start(taken.id, "dictation", TalkProfile.WIDE) }.getOrDefault(false)) {
            // The identity check keeps a take started after this one from being dropped.
            synchronized(lock) { if (take === taken) take = null }
            return false
        }
        return true
    }

    override fun stop() {
        synchronized(lock) { take?.id }?.let(engine::release)
    }

    override fun cancel() {
        val recording = synchronized(lock) { take } ?: return
        // The flag is set before the engine cancel, so the finish callback sees it.
        recording.cancelled = true
        engine.cancel("dictation cancelled")
    }

    // Builds the clip from the take's chunks in index order. Yields null
    // when the pre-skip is unknown, a chunk can't be parsed or no packets
    // were recorded; each packet counts as 20 ms.
    @Throws(IOException::class)
    private fun clip(take: Take): DictationClip? {
        val preSkip = take.preSkip ?: return null
        val frames =
            take.chunks.sortedBy { it.idx }
                .flatMap { OggOpusWriter.packets(it.bytes) ?: return null }
        if (frames.isEmpty()) return null
        // For example, 150 packets give 3000 ms.
        return DictationClip(OggOpusWriter.write(preSkip, frames), frames.size.toLong() * 20)
    }
}

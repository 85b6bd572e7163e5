package video.pose.app.chat

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRouting
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper

/**
 * Production [TalkTrack] that plays 16-bit mono 48 kHz frames through an
 * `AudioTrack` (MODE_STREAM, `USAGE_MEDIA` + `CONTENT_TYPE_SPEECH`).
 *
 * The output is injectable through a small `Parts` carrier; when built from a
 * [Context], `Parts.real` holds the underlying `AudioTrack` used for routing.
 */
class MediaTalkTrack private constructor(private val parts: Parts) : TalkTrack {
    /**
     * Once set, write(...) returns on entry without touching the output, until start() clears it.
     */
    @Volatile private var stopped = false

    // Generation counter: stop() and start() bump it; an in-flight write(...)
    // captures the value on entry and returns without throwing once it differs.
    @Volatile private var gen = 0L

    // Consecutive write(...) passes that made no progress at all; at
    // MAX_NO_PROGRESS_QUANTA the write throws.
    @Volatile private var noProgressQuanta = 0

    // Invoked with a description of the newly routed output device whenever the
    // real AudioTrack's route changes.
    @Volatile
    var onRouted: ((String) -> Unit)? = null

    init {
        // Forward routing changes of the real AudioTrack, if there is one.
        val p = parts.real
        if (p != null) {
            // If registration fails, onRouted is simply never called; construction still succeeds.
            runCatching {
                p.addOnRoutingChangedListener(
                    AudioRouting.OnRoutingChangedListener { routing ->
                        // routing.routedDevice may be null if the route is being torn down;
                        // describe treats null as "other".
                        runCatching { onRouted?.invoke(describe(routing.routedDevice)) }
                    },
                    Handler(Looper.getMainLooper()),
                )
            }
        }
    }

    /**
     * When built from a bare output, real and speaker are null, so routing callbacks,
     * preferSpeaker and routedDescription do nothing.
     */
    private class Parts(val output: TalkAudioOutput, val real: AudioTrack?, val speaker: AudioDeviceInfo?) {
        constructor(output: TalkAudioOutput) : this(output, null, null)

        companion object {
            fun build(context: Context): Parts {
                val am = context.getSystemService(AudioManager::class.java)
                // 9600 bytes = 48000 samples/s × 0.1 s × 2 bytes per sample.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(48000)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    )
                    .setBufferSizeInBytes(9600) // ~100ms of 16-bit mono at 48 kHz
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                // Null when there is no AudioManager or no built-in speaker; preferSpeaker(true)
                // then clears the preference instead.
                val speaker = am?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                return Parts(AndroidTalkAudioOutput(track), track, speaker)
            }
        }
    }

    constructor(context: Context) : this(Parts.build(context))
    internal constructor(output: TalkAudioOutput) : this(Parts(output))

    /**
     * Start the track. If the output is not already playing it is flushed and
     * started. Begins a new generation so writes from a prior session bail, and
     * resets the no-progress streak.
     */
    override fun start() {
        // An already playing track keeps its buffered frames; only an idle one is flushed, where
        // flush takes effect.
        if (!parts.output.isPlaying) {
            // Flush so a revived track does not begin with stale buffered frames.
            runCatching { parts.output.flush() }
            parts.output.play()
        }
        stopped = false
        // Any write still in its loop from before now sees a different generation and returns.
        gen++
        noProgressQuanta = 0
    }

    override fun write(frame: ShortArray, samples: Int) {
        write(frame, samples, expectProgress = true)
    }

    /**
     * Writes [samples] frames to the output. Zero-length writes are retried up to
     * MAX_STALLS times; when [expectProgress] is false a zero-length write drops
     * the rest of the frame instead. A pass that writes nothing bumps the
     * no-progress streak, which throws once it reaches MAX_NO_PROGRESS_QUANTA.
     * A negative write result throws immediately.
     */
    override fun write(frame: ShortArray, samples: Int, expectProgress: Boolean) {
        if (stopped) return
        // Captured once, so a stop-then-start during this call is still detected.
        val entryGen = gen
        var sent = 0
        var accumulatedProgress = false
        var zeroStreak = 0
        while (sent < samples) {
            val n = parts.output.write(frame, sent, samples - sent)
            if (n < 0) {
                // Hard AudioTrack error (e.g. AudioTrack.ERROR_DEAD_OBJECT).
                throw IllegalStateException("AudioTrack write failed ($n)")
            }
            // A stop() or restart since entry drops the rest of this write.
            if (stopped || entryGen != gen) return
            if (n == 0) {
                if (!expectProgress) {
                    // Caller tolerates an idle track: drop quietly without
                    // counting towards the no-progress streak.
                    noProgressQuanta = 0
                    return
                }
                // Consecutive zero writes only; any progress resets it, so the loop breaks on the
                // 11th zero in a row.
                zeroStreak++
                if (zeroStreak > MAX_STALLS) {
                    break
                }
                continue
            }
            accumulatedProgress = true
            zeroStreak = 0
            sent += n
        }
        // Only a call that wrote nothing counts: with 960 samples, 480 written and then 11 zeros
        // leaves stalled false, clears the streak and drops the other 480.
        val stalled = sent < samples && !accumulatedProgress
        if (stalled) {
            // The third wholly stalled call in a row throws; start(), stop() or any progress
            // resets the count.
            noProgressQuanta++
            if (noProgressQuanta >= MAX_NO_PROGRESS_QUANTA) {
                throw IllegalStateException("AudioTrack write made no progress")
            }
            return
        }
        // Wrote something this pass — clear the streak.
        noProgressQuanta = 0
    }

    /**
     * Pause and flush the playback. Bumps the generation so in-flight
     * write(...) calls bail immediately.
     */
    override fun stop() {
        // Flags are set before pausing so a concurrent writer bails as soon as its current output
        // write returns.
        stopped = true
        gen++
        noProgressQuanta = 0
        runCatching { parts.output.pause() }
        // Flush follows pause because AudioTrack discards buffered data only when paused or
        // stopped.
        runCatching { parts.output.flush() }
    }

    override fun setGain(gain: Float) {
        runCatching { parts.output.setVolume(gain) }
    }

    /**
     * Prefer the built-in speaker found at build time when [speaker] is true;
     * otherwise clear the preferred device. No-op without a real `AudioTrack`.
     */
    override fun preferSpeaker(speaker: Boolean) {
        runCatching {
            parts.real?.preferredDevice = if (speaker) parts.speaker else null
        }
    }

    /**
     * Null when the output cannot report a value.
     */
    override fun playedFrames(): Long? = runCatching { parts.output.playedFrames() }.getOrNull()

    override fun routedDescription(): String? =
        // The real AudioTrack's routedDevice is the resolved output route; null
        // without a real track or before resolution.
        runCatching { describe(parts.real?.routedDevice) }.getOrNull()

    override fun underrunCount(): Long? = runCatching { parts.output.underrunCount() }.getOrNull()

    // Maps the routed device type to a short label.
    private fun describe(device: AudioDeviceInfo?): String = when (device?.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
        else -> "other"
    }

    override fun close() {
        runCatching { parts.output.pause() }
        runCatching { parts.output.release() }
    }

    private companion object {
        const val MAX_NO_PROGRESS_QUANTA = 3
        const val MAX_STALLS = 10
    }
}

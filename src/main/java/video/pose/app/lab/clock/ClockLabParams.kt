package video.pose.app.lab.clock

import video.pose.core.media.VideoCodecFamily

/** The verb's invocation, read from intent extras.
 *
 * Every knob is optional: an omitted knob is the product's own number, so the bare verb — no duration, no size, no rate — measures
 * what the product publishes. [preview] is on unless turned off.
 */
data class ClockLabParams(
    val command: ClockLabCommand,
    val durationS: Int = DEFAULT_DURATION_S,
    val width: Int? = null,
    val height: Int? = null,
    val fps: Int? = null,
    val codec: VideoCodecFamily? = null,
    val bitrateBps: Int? = null,
    val preview: Boolean = true,
    val probeMs: Int = DEFAULT_PROBE_MS,
) {
    /** [command]'s legs × the per-leg bound: the longest the verb may take.
     *
     * The per-leg allowance is the measured window plus [LEG_OVERHEAD_MS].
     */
    val limitMs: Long
        get() = command.legs * (durationS * 1000L + LEG_OVERHEAD_MS)

    /**
     * A command with 2 legs at the default 5 s gets limitMs = 2 × (5 × 1000 + 15 000) = 40 000 ms.
     */
    companion object {
        /** The measured window when none is given. */
        const val DEFAULT_DURATION_S: Int = 5

        /** The probe window when none is given. */
        const val DEFAULT_PROBE_MS: Int = 250

        /** Everything in a leg that is not its measured window: the encode plan, the encoder's start, the capture's first frame. */
        const val LEG_OVERHEAD_MS: Long = 15_000L

        /** The longest measured window accepted. */
        const val MAX_DURATION_S: Int = 60

        /** Every extra this loop reads; any other extra is refused. */
        val KEYS: Set<String> = setOf("cmd", "durationS", "width", "height", "fps", "codec", "bitrateBps", "preview", "probeMs")

        // These keys are the only codec wire names accepted, matched exactly, so "H264" is
        // refused.
        private val CODECS =
            mapOf(
                "av1" to VideoCodecFamily.AV1,
                "hevc" to VideoCodecFamily.HEVC,
                "h264" to VideoCodecFamily.H264,
            )

        /** Parses an intent's extras, failing loudly on anything it does not understand.
         *
         * [extras] are the raw string-keyed values read off the intent; numbers may arrive as Int, Long or String. A number outside
         * its range is an error, not a clamp.
         */
        fun parse(extras: Map<String, Any?>): Parsed {
            (extras.keys - KEYS).sorted().firstOrNull()?.let { unknown ->
                return Parsed.Invalid("unknown extra '$unknown'; known: ${KEYS.sorted().joinToString(",")}")
            }
            // A cmd sent as anything but a String reads as missing, not as an unknown name.
            val wire = extras["cmd"] as? String
            if (wire == null) {
                return Parsed.Invalid("cmd is one of ${ClockLabCommand.entries.joinToString(",") { it.wire }} (--es cmd <name>)")
            }
            val command =
                ClockLabCommand.entries.firstOrNull { it.wire == wire }
                    ?: return Parsed.Invalid("unknown cmd '$wire'")
            // Only Refused is turned into Invalid here; any other exception still propagates to
            // the caller.
            return try {
                // Null from intIn means the extra is absent and the default applies; a present but
                // malformed value throws through orInvalid.
                val durationS = extras.intIn("durationS", 1..MAX_DURATION_S)?.orInvalid() ?: DEFAULT_DURATION_S
                val width = extras.intIn("width", 160..3840)?.orInvalid()
                val height = extras.intIn("height", 120..2160)?.orInvalid()
                // Sizes come as a pair, so a plan never mixes one given side with one side from
                // the base.
                if ((width == null) != (height == null)) throw Refused("width and height are given together or not at all")
                if (width != null && height != null && (width % 2 != 0 || height % 2 != 0)) {
                    throw Refused("width and height are even")
                }
                val fps = extras.intIn("fps", 1..120)?.orInvalid()
                val bitrate = extras.intIn("bitrateBps", 100_000..50_000_000)?.orInvalid()
                val probeMs = extras.intIn("probeMs", 50..5000)
                    ?.orInvalid() ?: DEFAULT_PROBE_MS
                val codec =
                    extras["codec"]?.let { it as? String ?: throw Refused("codec is one of ${CODECS.keys.joinToString(",")} (--es codec <name>)") }
                        ?.let { CODECS[it] ?: throw Refused("codec is one of ${CODECS.keys.joinToString(",")} (--es codec <name>)") }
                val preview =
                    when (val raw = extras["preview"]) {
                        // An absent preview means on. The strings are accepted because --es
                        // delivers text where --ez delivers a Boolean.
                        null -> true
                        is Boolean -> raw
                        "true" -> true
                        "false" -> false
                        else -> throw Refused("preview is true or false (--ez preview <bool>)")
                    }
                Parsed.Ok(ClockLabParams(command, durationS, width, height, fps, codec, bitrate, preview, probeMs))
            } catch (refused: Refused) {
                Parsed.Invalid(refused.message!!)
            }
        }

        private fun Map<String, Any?>.intIn(
            key: String,
            range: IntRange,
        ): Result<Int>? {
            // A key present with a null value counts as absent.
            val raw = this[key] ?: return null
            // Accepts an Int, a Long or a numeric String; anything else is a malformed number.
            val value =
                when (raw) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    is String -> raw.toLongOrNull()
                    else -> null
                }
            // The range is checked in Long before narrowing, so an out-of-Int value cannot wrap
            // into range. Narrowing first would turn "4294967336" into 40.
            return if (value != null && value in range.first.toLong()..range.last.toLong()) {
                Result.success(value.toInt())
            } else {
                Result.failure(IllegalArgumentException("$key is ${range.first}..${range.last} (--ei $key <n>)"))
            }
        }

        private fun <T> Result<T>.orInvalid(): T =
            getOrElse { throw Refused(it.message!!) }

        private class Refused(message: String) : RuntimeException(message)
    }

    sealed interface Parsed {
        data class Ok(val params: ClockLabParams) : Parsed

        data class Invalid(val reason: String) : Parsed
    }
}

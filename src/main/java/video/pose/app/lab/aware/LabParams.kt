/*
 * Turns a command's loose extras map into a validated LabParams, throwing IllegalArgumentException
 * on the first problem found. parse reads "cmd", rejects any key outside that command's allowed
 * set, and checks the label. Commands whose usesRadio is false return at that point. For the
 * others it parses role, count, keep and pattern, enforces keys that exclude each other, reads
 * each number through parseLong or parseInt with its own range, and finally checks the derived
 * part size. Numbers may arrive as Int, Long or decimal strings; booleans only as Boolean or
 * "true"/"false".
 */
package video.pose.app.lab.aware

/** Parsed and validated parameters of one lab command. */
data class LabParams(
    val command: LabCommand,
    val role: LabRole? = null,
    val n: Int = 1,
    val keep: Keep = Keep.NONE,
    val spacingMs: Long = DEFAULT_SPACING_MS,
    val instant: Boolean = false,
    val instantBand: Int = 24,
    val durationS: Int = DEFAULT_DURATION_S,
    val pattern: Pattern = Pattern.UNTHROTTLED,
    val rateBps: Long = PRODUCT_RATE_WITH_AUDIO_BPS,
    val partMs: Int = PRODUCT_PART_MS,
    val frameBytes: Int = DEFAULT_FRAME_BYTES,
    val holdMs: Long = 0L,
    val deadlineMs: Long = DEFAULT_DEADLINE_MS,
    val idleMs: Long = DEFAULT_IDLE_MS,
    val maxFail: Int = DEFAULT_MAX_FAIL,
    val label: String? = null,
    val peer: String? = null,
    val labKeyHex: String? = null,
) {
    /** Bytes in one paced part at [rateBps] over [partMs]. */
    val partBytes: Int get() = (rateBps * partMs / 8_000).toInt()

    /**
     * Holds the limits, the defaults and the parser; none of the defaults are range-checked,
     * because parseLong returns them unchanged.
     */
    companion object {
        const val MAX_N_TRANSFER = 10
        const val MAX_N_RECOVER = 50
        const val MAX_N_ACQUIRE = 100
        const val MAX_DURATION_S = 3600
        const val DEFAULT_DURATION_S = 600
        const val MAX_FRAME_BYTES = 4 * 1024 * 1024
        const val DEFAULT_FRAME_BYTES = 256 * 1024
        const val DEFAULT_SPACING_MS = 3_000L
        const val DEFAULT_DEADLINE_MS = 15_000L
        const val DEFAULT_IDLE_MS = 120_000L
        const val DEFAULT_MAX_FAIL = 5
        const val PRODUCT_VIDEO_BPS = 2_000_000L
        const val PRODUCT_AUDIO_BPS = 128_000L
        // This is the sum of the two figures above: 2_000_000 + 128_000 = 2_128_000. It is the
        // default rate when audio is on.
        const val PRODUCT_RATE_WITH_AUDIO_BPS = 2_128_000L
        const val PRODUCT_PART_MS = 500
        val PART_TARGETS_MS = listOf(250, 500, 1000)

        // matches() must cover the whole string, so a label is 1 to 64 characters drawn only from
        // letters, digits, dot, underscore and hyphen.
        private val LABEL = Regex("[A-Za-z0-9._-]{1,64}")
        private val HEX64 = Regex("[0-9a-fA-F]{64}")
        private val COMMON = setOf("cmd", "label")
        // Loop keys, shared by every radio command; TRANSFER and RECOVER add their own keys on top
        // of these.
        private val LOOP = setOf(
            "role", "n", "warm", "keep", "spacing_ms", "instant", "instant_band",
            "deadline_ms", "idle_ms", "max_fail", "peer", "lab_key",
        )
        /** Extras each command accepts; anything else is rejected. */
        private val ALLOWED = mapOf(
            LabCommand.INVENTORY to COMMON,
            LabCommand.STATUS to COMMON,
            LabCommand.TEARDOWN to COMMON,
            LabCommand.ACQUIRE to COMMON + LOOP,
            LabCommand.TRANSFER to COMMON + LOOP + setOf(
                "duration_s", "pattern", "rate_bps", "part_ms", "audio", "frame_bytes",
            ),
            LabCommand.RECOVER to COMMON + LOOP + "hold_ms",
        )

        /** Validates the whole request; every malformed, contradictory or out-of-range
         *  input is rejected with an [IllegalArgumentException]. */
        fun parse(extras: Map<String, Any?>): LabParams {
            // toString lets a non-string cmd value still be compared against the wire names, and
            // the match is exact and case-sensitive.
            val cmd = extras["cmd"]?.toString() ?: throw IllegalArgumentException("missing cmd")
            val command = LabCommand.entries.firstOrNull { it.wire == cmd }
                ?: throw IllegalArgumentException(
                    "unknown cmd '$cmd'; expected " + LabCommand.entries.joinToString("|") { it.wire })
            // Set difference of the given keys against the allowed keys; a key whose value is null
            // still counts as given here.
            val unknown = extras.keys - ALLOWED.getValue(command)
            require(unknown.isEmpty()) {
                "unknown extra(s) for $cmd: ${unknown.sorted().joinToString(",")}"
            }
            val label = extras["label"]?.toString()?.also {
                require(LABEL.matches(it)) { "label must match ${LABEL.pattern}" }
            }
            if (!command.usesRadio) {
                // Commands without radio work take no loop parameters.
                return LabParams(command, label = label)
            }
            // Role has no default for radio commands; a missing role and an unrecognised role are
            // reported as different errors.
            val role = extras["role"]?.toString()?.let { wire ->
                LabRole.entries.firstOrNull { it.wire == wire }
                    ?: throw IllegalArgumentException("unknown role '$wire'")
            } ?: throw IllegalArgumentException("missing role (publish|subscribe)")
            val maxN = when (command) {
                LabCommand.TRANSFER -> MAX_N_TRANSFER
                LabCommand.RECOVER -> MAX_N_RECOVER
                else -> MAX_N_ACQUIRE
            }
            // RECOVER defaults to 5 repetitions and every other command to 1; both defaults lie
            // inside every command's cap.
            val n = parseInt(extras, "n", if (command == LabCommand.RECOVER) 5 else 1,
                1..maxN)
            require(!(extras.containsKey("warm") && extras.containsKey("keep"))) {
                "give warm or keep, not both"
            }
            // An explicit keep wins; otherwise warm=true maps to DISCOVERY, and warm that is
            // absent or false maps to NONE.
            val keep = extras["keep"]?.toString()?.let { wire ->
                Keep.entries.firstOrNull { it.wire == wire }
                    ?: throw IllegalArgumentException(
                        "unknown keep '$wire'; expected none|attach|discovery")
            } ?: if (bool(extras, "warm", false)) Keep.DISCOVERY else Keep.NONE
            val pattern = extras["pattern"]?.toString()?.let { wire ->
                Pattern.entries.firstOrNull { it.wire == wire }
                    ?: throw IllegalArgumentException(
                        "unknown pattern '$wire'; expected unthrottled|paced")
            } ?: Pattern.UNTHROTTLED
            // rate_bps, part_ms and audio only apply to paced runs; frame_bytes only to
            // unthrottled ones.
            if (pattern == Pattern.UNTHROTTLED) {
                // This checks whether the key is present, not its value, so even a null rate_bps
                // is rejected for unthrottled runs.
                for (key in listOf("rate_bps", "part_ms", "audio")) {
                    require(!extras.containsKey(key)) { "$key needs pattern paced" }
                }
            } else {
                require(!extras.containsKey("frame_bytes")) { "frame_bytes needs pattern unthrottled" }
                require(!(extras.containsKey("rate_bps") && extras.containsKey("audio"))) {
                    "give rate_bps or audio, not both"
                }
            }
            // The part duration must be one of the fixed targets.
            val partMs = parseInt(extras, "part_ms", PRODUCT_PART_MS, 1..1000)
            // part_ms first passes the 1..1000 range, then must be exactly 250, 500 or 1000; for
            // example, 750 clears the range but fails here.
            require(partMs in PART_TARGETS_MS) {
                "part_ms $partMs not in $PART_TARGETS_MS"
            }
            // audio defaults to true, so unthrottled runs and paced runs without audio or rate_bps
            // both start from 2_128_000 bps.
            val productRate =
                if (bool(extras, "audio", true)) PRODUCT_RATE_WITH_AUDIO_BPS else PRODUCT_VIDEO_BPS
            val p = LabParams(
                command = command,
                role = role,
                n = n,
                keep = keep,
                spacingMs = parseLong(extras, "spacing_ms", DEFAULT_SPACING_MS, 0L..600_000L),
                instant = bool(extras, "instant", false),
                instantBand = parseInt(extras, "instant_band", 24, 5..24).also {
                    // The range check allows 5..24, but only its two ends are accepted; 12, for
                    // example, is rejected here.
                    require(it == 24 || it == 5) { "instant_band must be 24 or 5" }
                },
                durationS = parseInt(extras, "duration_s", DEFAULT_DURATION_S, 1..MAX_DURATION_S),
                pattern = pattern,
                rateBps = parseLong(extras, "rate_bps", productRate, 64_000L..200_000_000L),
                partMs = partMs,
                frameBytes = parseInt(extras, "frame_bytes", DEFAULT_FRAME_BYTES, 1024..MAX_FRAME_BYTES),
                holdMs = parseLong(extras, "hold_ms",
                    if (command == LabCommand.RECOVER) 5_000L else 0L, 0L..600_000L),
                deadlineMs = parseLong(extras, "deadline_ms", DEFAULT_DEADLINE_MS, 1_000L..60_000L),
                idleMs = parseLong(extras, "idle_ms", DEFAULT_IDLE_MS, 1_000L..3_600_000L),
                maxFail = parseInt(extras, "max_fail", DEFAULT_MAX_FAIL, 1..10),
                label = label,
                peer = extras["peer"]?.toString()?.also {
                    // Only blankness and a 128-character limit are checked; the peer's format is
                    // not.
                    require(it.isNotBlank() && it.length <= 128) { "peer must be a device id" }
                },
                labKeyHex = extras["lab_key"]?.toString()?.also {
                    require(HEX64.matches(it)) { "lab_key must be 64 hex characters" }
                },
            )
            // The bytes of one paced part must stay within 1 KiB..4 MiB.
            val partBytes = p.partBytes
            // The check runs for every radio command, whatever the pattern. Default: 2_128_000 ×
            // 500 / 8_000 = 133_000 bytes. The smallest inputs, 64_000 bps at 250 ms, give 2_000
            // bytes and pass. The largest, 200_000_000 bps at 1000 ms, give 25_000_000 bytes and
            // are rejected. The Long product cannot overflow within these ranges.
            require(partBytes in 1024..4_194_304) {
                "paced part of ${p.partBytes} bytes is outside 1024..4194304"
            }
            // lab_key and peer are mutually exclusive.
            require(p.labKeyHex == null || p.peer == null) {
                "lab_key uses fixed lab identities; do not give peer"
            }
            return p
        }

        // An absent key and a key whose value is null both yield the default. Strings go through
        // toLongOrNull, so "3000" is accepted but "3000.0" or a Double value is rejected as not an
        // integer.
        private fun parseLong(extras: Map<String, Any?>, key: String, default: Long, range: LongRange): Long {
            val raw = extras[key] ?: return default
            val v = when (raw) {
                is Int -> raw.toLong()
                is Long -> raw
                is String -> raw.toLongOrNull()
                else -> null
            } ?: throw IllegalArgumentException("$key must be an integer")
            // Bounds are inclusive on both ends, and the error message includes the value it
            // rejected.
            require(v in range) { "$key $v outside ${range.first}..${range.last}" }
            return v
        }

        // The range is widened to Long for parsing. Because the range check limits the result to
        // the original Int range, the final toInt loses nothing.
        private fun parseInt(extras: Map<String, Any?>, key: String, default: Int, range: IntRange): Int =
            parseLong(extras, key, default.toLong(), range.first.toLong()..range.last.toLong()).toInt()

        // Only a real Boolean or the exact lowercase strings are accepted; "True", "1" or "yes"
        // throw, and null falls back to the default like an absent key.
        private fun bool(extras: Map<String, Any?>, key: String, default: Boolean): Boolean {
            val raw = extras[key] ?: return default
            return when {
                raw is Boolean -> raw
                raw == "true" -> true
                raw == "false" -> false
                else -> throw IllegalArgumentException("$key must be true or false")
            }
        }
    }
}

/*
 * Turns a flat map of broadcast extras into one typed proof command, rejecting bad input with
 * IllegalArgumentException before anything runs. parseOrNull and parse read the `cmd` string, and
 * parse branches on it to build a ProofCommand subtype. The private Args helper does the per-key
 * typing, defaults and range checks. Each subtype's `name` matches its parse key and its entry in
 * NAMES, so the three must be kept in step when a command is added. The companion's ranges and
 * defaults are shared by the command classes and by the parse branches that check them.
 */
package video.pose.app.media.proof

import video.pose.app.media.live.LivePushTargets
import video.pose.app.media.live.RtmpOptions
import video.pose.app.media.live.SrtLivePublisher
import video.pose.app.media.live.rtmp.HevcFlvMode
import video.pose.app.media.uplink.ControlProbe
import video.pose.app.media.uplink.CosCredentials
import video.pose.app.media.uplink.CosSyncRequest
import video.pose.app.media.uplink.CosTarget
import video.pose.core.media.LiveTarget
import video.pose.core.media.StreamPlan
import video.pose.core.media.VideoSpec

/**
 * Proof command set driven by broadcast extras (`--es cmd <name>` plus command-specific
 * extras; long values via `--el`, booleans via `--ez`). [parse] maps the extras to a
 * command or throws IllegalArgumentException with a message naming the offending extra.
 */
sealed interface ProofCommand {
    /**
     * Canonical command key. For each subtype it equals the primary `when` branch in parse and an
     * entry of NAMES; aliases such as "end" or "estop" never appear here.
     */
    val name: String

    /** Source/encoder probe for the given spec. */
    data class Probe(val spec: VideoSpec, val force: Boolean) : ProofCommand {
        override val name: String get() = "probe"
    }

    /**
     * Begin a recording. [partMs] and [spec] fall back to the defaults when absent; an
     * explicit illegal value rejects the command. [stagedHold] requires audio off and no
     * [live] target.
     */
    data class Start internal constructor(
        val codec: CodecChoice,
        val durationMs: Long,
        val audio: Boolean,
        val partMs: Int,
        val spec: VideoSpec,
        val overrides: PlanOverrides = PlanOverrides(),
        val encoderStats: Boolean = true,
        val live: LiveTarget? = null,
        val liveFreshnessMs: Long? = null,
        /** RTMP mechanism and HEVC signalling used when [live] is an RTMP target. */
        val rtmp: RtmpOptions = RtmpOptions(),
        /** Durability point at which the staged file is held, and for how long. */
        internal val stagedHold: StagedHold? = null,
    ) : ProofCommand {
        override val name: String get() = "start"

        /** Recording budget in whole seconds, rounded up from [durationMs]. */
        val maxDurationSeconds: Int get() = ((durationMs + 999) / 1000).toInt()

        /** The spec that actually runs: the overrides applied over [spec]. */
        val effectiveSpec: VideoSpec get() = overrides.apply(spec)
    }

    /** Manual stop. */
    data object Stop : ProofCommand {
        override val name: String get() = "stop"
    }

    /** Manual stop flagged as an emergency. */
    data object EmergencyStop : ProofCommand {
        override val name: String get() = "emergency_stop"
    }

    /** Current overview state. */
    data object Status : ProofCommand {
        override val name: String get() = "status"
    }

    /** Part packaging target in milliseconds. */
    data class PartMs(val ms: Int) : ProofCommand {
        override val name: String get() = "part_ms"
    }

    /** Originals: store the upload origin. */
    data class OriginalsConfigure(val origin: String) : ProofCommand {
        override val name: String get() = "originals_configure"
    }

    /** Originals: store the bearer credential. Its value is never printed by [toString]. */
    class OriginalsCredential(val credential: String) : ProofCommand {
        override val name: String get() = "originals_credential"
        /**
         * A plain class rather than a data class, so there is no generated toString that would
         * print [credential]. Equality is by identity.
         */
        override fun toString(): String = "OriginalsCredential(<redacted>)"
    }

    /** Originals: run the drain now. */
    data object OriginalsDrain : ProofCommand {
        override val name: String get() = "originals_drain"
    }

    /** Originals: status report. */
    data object OriginalsStatus : ProofCommand {
        override val name: String get() = "originals_status"
    }

    /** Hold the storage admission probe for [ms] milliseconds; 0 cancels the hold. */
    data class StorageProbeHold(val ms: Long) : ProofCommand {
        override val name: String get() = "storage_probe_hold"
    }

    /** Override of the storage-reserve base floor; 0 restores the default. */
    data class StorageReserveSet(val baseBytes: Long) : ProofCommand {
        override val name: String get() = "storage_reserve"
    }

    /** Viewfinder on/off toggle. */
    data class Viewfinder(val on: Boolean) : ProofCommand {
        override val name: String get() = "viewfinder"
    }

    /** Viewfinder spike knob on/off. */
    data class ViewfinderSpike(val on: Boolean) : ProofCommand {
        override val name: String get() = "vf_spike"
    }

    /** Fires one of [Companion.VF_SPIKE_PROBES] with an optional duration in milliseconds. */
    data class ViewfinderSpikeProbe(val probe: String, val ms: Long) : ProofCommand {
        override val name: String get() = "vf_spike_probe"
    }

    /** Whether uplink pauses while live. */
    data class UplinkPolicy(val pauseWhileLive: Boolean) : ProofCommand {
        override val name: String get() = "uplink_policy"
    }

    /** Uplink status report. */
    data object UplinkStatus : ProofCommand {
        override val name: String get() = "uplink_status"
    }

    /** Stop the live publisher. */
    data object LiveStop : ProofCommand {
        override val name: String get() = "live_stop"
    }

    /** Live freshness interval in milliseconds, within [Companion.LIVE_FRESHNESS_RANGE_MS]. */
    data class LiveFreshness(val ms: Long) : ProofCommand {
        override val name: String get() = "live_freshness"
    }

    /**
     * Live publisher status report.
     */
    data object LiveStatus : ProofCommand {
        override val name: String get() = "live_status"
    }

    /** Pause the live publisher for [ms] milliseconds. */
    data class LivePause(val ms: Long) : ProofCommand {
        override val name: String get() = "live_pause"
    }

    /** Immediate live reconnect. */
    data object LiveReconnect : ProofCommand {
        override val name: String get() = "live_reconnect"
    }

    /** Control probe run for [durationMs] every [intervalMs], optionally against [url]. */
    data class ControlProbeRun(
        val durationMs: Long,
        val intervalMs: Long,
        val url: String?,
    ) : ProofCommand {
        override val name: String get() = "control_probe"
    }

    /** COS sync with temporary credentials. */
    data class CosSync(val request: CosSyncRequest) : ProofCommand {
        override val name: String get() = "cos_sync"
    }

    /**
     * Stop a running COS sync.
     */
    data object CosSyncStop : ProofCommand {
        override val name: String get() = "cos_sync_stop"
    }

    /** Export of one stream, or of none when [streamId] is null. */
    data class Export(val streamId: String?) : ProofCommand {
        override val name: String get() = "export"
    }

    companion object {
        /**
         * Quoted in the missing-cmd and unknown-cmd error messages. It lists 26 keys, one for each
         * subtype, and parse accepts every one of them.
         */
        val NAMES = listOf(
            "probe", "start", "stop", "emergency_stop", "part_ms", "status", "export",
            "viewfinder", "live_stop", "live_status", "live_pause", "live_reconnect", "live_freshness", "control_probe",
            "cos_sync", "cos_sync_stop", "uplink_policy", "uplink_status", "originals_configure", "originals_drain",
            "originals_status", "originals_credential",
            "storage_reserve",
            "storage_probe_hold",
            "vf_spike",
            "vf_spike_probe",
        )

        /** Probe names accepted by `vf_spike_probe --es probe <name>`. */
        val VF_SPIKE_PROBES = listOf("input_starve", "output_block", "output_unblock")

        /** Accepted live freshness interval band in milliseconds. */
        val LIVE_FRESHNESS_RANGE_MS = 10_000L..86_400_000L

        /**
         * Lower bound for start's durationMs. It matches the 5-second floor named in the rejection
         * message.
         */
        const val MIN_DURATION_MS = 5_000L
        /**
         * Upper bound for start's durationMs, which becomes a 600-second budget.
         */
        const val MAX_DURATION_MS = 600_000L

        /**
         * Used when start has no durationMs. It is inside 5_000..600_000 and gives
         * maxDurationSeconds 65.
         */
        const val DEFAULT_DURATION_MS = 65_000L
        /**
         * Default bitrate for both spec() and selectionSpec(). For start it is replaced only
         * through a bitrate override.
         */
        const val DEFAULT_BITRATE = 8_000_000
        const val DEFAULT_WIDTH = 1920
        const val DEFAULT_HEIGHT = 1080
        const val DEFAULT_FPS = 30
        /**
         * Default control_probe duration. It is still checked against
         * ControlProbe.DURATION_RANGE_MS like an explicit value.
         */
        const val DEFAULT_PROBE_DURATION_MS = 30_000L
        /**
         * Default control_probe interval. It is still checked against
         * ControlProbe.INTERVAL_RANGE_MS.
         */
        const val DEFAULT_PROBE_INTERVAL_MS = 1_000L

        /** Returns null when the extras carry no `cmd`. */
        fun parseOrNull(extras: Map<String, Any?>): ProofCommand? =
            if (extras["cmd"] == null) null else parse(extras)

        /**
         * Throws IllegalArgumentException for an unknown cmd, a missing required extra, an
         * unparseable value or an out-of-range value. The message names the offending extra.
         */
        fun parse(extras: Map<String, Any?>): ProofCommand {
            val args = Args(extras)
            // Trimming and lowercasing make " STOP " match "stop". An empty cmd passes this line
            // and then fails as unknown cmd ''.
            val cmd = args.string("cmd")?.trim()?.lowercase()
                ?: throw IllegalArgumentException("missing cmd extra; one of $NAMES")
            // Each branch reads only the extras it needs. Extras meant for other commands are
            // ignored, not rejected.
            return when (cmd) {
                "stop", "end" -> Stop
                "emergency_stop", "estop" -> EmergencyStop
                "status" -> Status
                "part_ms" -> PartMs(args.partMs(required = true))
                "export" -> Export(
                    streamId = args.string("stream")?.trim()?.takeIf { it.isNotEmpty() },
                )

                "viewfinder" -> Viewfinder(args.bool("on", default = true))
                "vf_spike" -> {
                    // The presence check makes the value explicit. Because of it, the false
                    // default in the next line is only reached if the extra holds no recognised
                    // text, and then bool throws instead.
                    require(extras["on"] != null) { "vf_spike needs --ez on true|false" }
                    ViewfinderSpike(on = args.bool("on", default = false))
                }

                "vf_spike_probe" -> {
                    // A missing probe gives null. Null is not in VF_SPIKE_PROBES, so it is
                    // rejected with the message "probe 'null'".
                    val probe = args.string("probe")?.trim()?.lowercase()
                    require(probe in VF_SPIKE_PROBES) {
                        "probe '$probe' is not one of $VF_SPIKE_PROBES"
                    }
                    // Defaults to 0 when absent. That default is valid for input_starve but fails
                    // output_block's 1..30000 check, so output_block in effect needs an explicit
                    // ms.
                    val ms = args.longArg("ms", 0L)
                    when (probe) {
                        "input_starve" -> require(ms in 0L..10_000L) { "ms $ms outside 0..10000" }
                        "output_block" -> require(ms in 1L..30_000L) { "ms $ms outside 1..30000" }
                        // Unblock carries no duration.
                        else -> require(extras["ms"] == null) { "output_unblock takes no ms" }
                    }
                    // Probe cannot be null here because the membership check above rejected null.
                    ViewfinderSpikeProbe(probe!!, ms)
                }

                "storage_reserve" -> {
                    // Presence is required, so that 0 is an explicit restore-default request
                    // rather than a silent fallback.
                    require(extras["baseBytes"] != null) {
                        "storage_reserve needs --el baseBytes <bytes> (0 restores the default)"
                    }
                    val bytes = args.longArg("baseBytes", 0L)
                    // Accepts exactly 0 or a value within the stated bounds. Negative values and
                    // anything between 1 and the lower bound are rejected, for example 500.
                    require(bytes == 0L || bytes in 1_073_741_824L..1_125_899_906_842_624L) {
                        "baseBytes $bytes outside 1073741824..1125899906842624 (0 restores the default)"
                    }
                    StorageReserveSet(bytes)
                }

                "storage_probe_hold" -> {
                    // Presence is required, so an absent ms cannot be mistaken for the 0 that
                    // cancels the hold.
                    require(extras["ms"] != null) {
                        "storage_probe_hold needs --el ms <milliseconds> (0 cancels)"
                    }
                    val ms = args.longArg("ms", 0L)
                    // Range is 0..30000 inclusive. 0 reaches StorageProbeHold as the cancel value.
                    require(ms in 0L..30_000L) {
                        "ms $ms outside 0..30000"
                    }
                    StorageProbeHold(ms)
                }

                "originals_configure" -> OriginalsConfigure(
                    origin = args.string("origin")?.trim()?.takeIf { it.isNotEmpty() }
                        ?: throw IllegalArgumentException("originals_configure needs --es origin <url>"),
                )

                "originals_credential" -> OriginalsCredential(
                    credential = args.string("credential")?.takeIf { it.isNotBlank() }
                        ?: throw IllegalArgumentException("originals_credential needs --es credential <token>"),
                )

                "originals_drain" -> OriginalsDrain
                "originals_status" -> OriginalsStatus
                "uplink_status" -> UplinkStatus
                "uplink_policy" -> {
                    // Presence is required; the true default in bool is then never the silent
                    // choice for a missing extra.
                    require(extras["pauseWhileLive"] != null) {
                        "uplink_policy needs --ez pauseWhileLive true|false"
                    }
                    UplinkPolicy(pauseWhileLive = args.bool("pauseWhileLive", default = true))
                }

                "cos_sync" -> CosSync(args.cosSync())
                "cos_sync_stop" -> CosSyncStop
                "live_stop" -> LiveStop
                "live_status" -> LiveStatus
                "live_pause" -> {
                    require(extras["ms"] != null) {
                        "live_pause needs --el ms <milliseconds>"
                    }
                    val ms = args.longArg("ms", 0L)
                    // The accepted band is owned by SrtLivePublisher and is quoted in the error.
                    require(ms in SrtLivePublisher.DEBUG_PAUSE_RANGE_MS) {
                        "ms $ms outside ${SrtLivePublisher.DEBUG_PAUSE_RANGE_MS}"
                    }
                    LivePause(ms)
                }

                "control_probe" -> {
                    // Both values are read before either is checked. A non-numeric interval
                    // therefore fails even when durationMs is also bad.
                    val durationMs = args.longArg("durationMs", DEFAULT_PROBE_DURATION_MS)
                    val intervalMs = args.longArg("intervalMs", DEFAULT_PROBE_INTERVAL_MS)
                    require(durationMs in ControlProbe.DURATION_RANGE_MS) {
                        "durationMs $durationMs outside ${ControlProbe.DURATION_RANGE_MS}"
                    }
                    require(intervalMs in ControlProbe.INTERVAL_RANGE_MS) {
                        "intervalMs $intervalMs outside ${ControlProbe.INTERVAL_RANGE_MS}"
                    }
                    // A blank url becomes null, the same as no url.
                    ControlProbeRun(
                        durationMs = durationMs,
                        intervalMs = intervalMs,
                        url = args.string("url")?.trim()?.takeIf { it.isNotEmpty() },
                    )
                }

                "live_reconnect" -> LiveReconnect
                "live_freshness" -> {
                    require(extras["ms"] != null) {
                        "live_freshness needs --el ms <milliseconds>"
                    }
                    // Accepts 10_000..86_400_000 inclusive, so 9_999 is rejected and 86_400_000 is
                    // accepted.
                    val ms = args.longArg("ms", 0L)
                    require(ms in LIVE_FRESHNESS_RANGE_MS) {
                        "ms $ms outside $LIVE_FRESHNESS_RANGE_MS"
                    }
                    LiveFreshness(ms)
                }

                "probe" -> Probe(
                    spec = args.spec(),
                    force = args.bool("force", false),
                )

                "start" -> {
                    // An absent codec means auto. The aliases h265 and avc map to HEVC and H264.
                    val codecName = args.string("codec")?.trim()?.lowercase() ?: "auto"
                    val codec = when (codecName) {
                        "auto" -> CodecChoice.AUTO
                        "hevc", "h265" -> CodecChoice.HEVC
                        "avc", "h264" -> CodecChoice.H264
                        "av1" -> CodecChoice.AV1
                        else -> throw IllegalArgumentException("codec '$codecName' is not auto|hevc|h264|av1")
                    }
                    val durationMs = args.longArg("durationMs", DEFAULT_DURATION_MS)
                    // The bounds are inclusive, so 4_999 and 600_001 are rejected, while 5_000 and
                    // 600_000 pass and give budgets of 5 and 600 seconds.
                    require(durationMs in MIN_DURATION_MS..MAX_DURATION_MS) {
                        "durationMs $durationMs outside $MIN_DURATION_MS..$MAX_DURATION_MS (RunPlan maxDurationSeconds 5..600)"
                    }
                    // When present, the value must fall in LIVE_FRESHNESS_RANGE_MS. When absent it
                    // stays null rather than taking a default.
                    val liveFreshnessMs = if (extras["liveFreshnessMs"] != null) {
                        args.longArg("liveFreshnessMs", 0L).also { ms ->
                            require(ms in LIVE_FRESHNESS_RANGE_MS) {
                                "liveFreshnessMs $ms outside $LIVE_FRESHNESS_RANGE_MS"
                            }
                        }
                    } else {
                        null
                    }
                    val audio = args.bool("audio", false)
                    // Read before the stagedHold checks, because the conflict check below needs to
                    // know whether a live target was given.
                    val live = args.live()
                    // A blank stagedHold is treated as absent. When present, stagedHoldMs defaults
                    // to 25_000 and is not range-checked in this method.
                    val stagedHold = args.string("stagedHold")
                        ?.takeIf { it.isNotBlank() }
                        ?.let { raw ->
                            StagedHold(
                                point = StagedHoldPoint.parse(raw),
                                waitMs = args.longArg("stagedHoldMs", 25_000L),
                            )
                        }
                    // Rejects stagedHoldMs without stagedHold, so a stray duration is not dropped
                    // silently.
                    require(stagedHold != null || extras["stagedHoldMs"] == null) {
                        "stagedHoldMs needs --es stagedHold"
                    }
                    // A staged hold is allowed only with audio off and no pushUrl or streamName.
                    require(stagedHold == null || (!audio && live == null)) {
                        "stagedHold needs audio off and no live push"
                    }
                    // partMs is optional for start and defaults to 500. width and height go into
                    // spec, while fps, bitrate and gopSec go into overrides and are applied
                    // through effectiveSpec.
                    Start(
                        codec = codec,
                        durationMs = durationMs,
                        audio = audio,
                        partMs = args.partMs(),
                        spec = args.selectionSpec(),
                        overrides = args.overrides(),
                        encoderStats = args.bool("encoderStats", true),
                        live = live,
                        liveFreshnessMs = liveFreshnessMs,
                        rtmp = args.rtmp(),
                        stagedHold = stagedHold,
                    )
                }

                else -> throw IllegalArgumentException("unknown cmd '$cmd'; one of $NAMES")
            }
        }

        /** Typed accessors over the raw extras; malformed values throw IllegalArgumentException. */
        private class Args(private val extras: Map<String, Any?>) {
            /**
             * Any non-null value is converted with toString. A number passed via `--ei` is
             * therefore readable here as text.
             */
            fun string(key: String): String? = extras[key]?.toString()

            /**
             * Numeric extras are converted with toLong, so a floating value such as 2.9 becomes 2.
             * Text is trimmed and must be a whole Long, so " 42 " gives 42 while "4.2" or ""
             * throws.
             */
            fun longArg(key: String, default: Long): Long {
                val raw = extras[key] ?: return default
                return when (raw) {
                    is Number -> raw.toLong()
                    else -> raw.toString().trim().toLongOrNull()
                        ?: throw IllegalArgumentException("$key '$raw' is not a number")
                }
            }

            /**
             * Parses as a Long first, then rejects values outside the Int range. For example,
             * 3_000_000_000 fails instead of wrapping.
             */
            fun intArg(key: String, default: Int): Int {
                val value = longArg(key, default.toLong())
                require(value in Int.MIN_VALUE..Int.MAX_VALUE) { "$key $value out of range" }
                return value.toInt()
            }

            /**
             * A real Boolean is returned as is. Text is matched case-insensitively after trimming;
             * any other token throws instead of falling back to the default.
             */
            fun bool(key: String, default: Boolean): Boolean {
                val raw = extras[key] ?: return default
                if (raw is Boolean) return raw
                return when (raw.toString().trim().lowercase()) {
                    "1", "true", "yes", "on" -> true
                    "0", "false", "no", "off" -> false
                    else -> throw IllegalArgumentException("$key '$raw' is not a boolean")
                }
            }

            /**
             * When required is false, an absent partMs gives 500. Both the default and explicit
             * values must be members of StreamPlan.PART_TARGETS_MS.
             */
            fun partMs(required: Boolean = false): Int {
                if (required) {
                    require(extras["partMs"] != null) {
                        "part_ms needs --ei partMs 250|500|1000"
                    }
                }
                val ms = intArg("partMs", 500)
                require(ms in StreamPlan.PART_TARGETS_MS) {
                    "partMs $ms not in ${StreamPlan.PART_TARGETS_MS}"
                }
                return ms
            }

            /** Size-only spec; fps and bitrate stay at the defaults. */
            fun selectionSpec(): VideoSpec {
                val width = intArg("width", DEFAULT_WIDTH)
                val height = intArg("height", DEFAULT_HEIGHT)
                require(width > 0 && height > 0) { "invalid size ${width}x$height" }
                // Width and height must each be positive, so 0x1080 is rejected.
                return VideoSpec(width, height, DEFAULT_FPS, 5, DEFAULT_BITRATE)
            }

            /** `--es rtmpImpl pose|rootencoder`, `--es rtmpHevc enhanced|codecid12` and
             * `--ez rtmpBoundSendBuffer true|false`. Absent fields default to POSE, Enhanced
             * HEVC signalling and a bounded send buffer. */
            fun rtmp(): RtmpOptions {
                val implName = string("rtmpImpl")?.trim()?.lowercase() ?: "pose"
                val impl = when (implName) {
                    "pose", "own" -> RtmpOptions.RtmpImpl.POSE
                    "rootencoder" -> RtmpOptions.RtmpImpl.ROOTENCODER
                    else -> throw IllegalArgumentException("rtmpImpl '$implName' is not pose|rootencoder")
                }
                val hevcName = string("rtmpHevc")?.trim()?.lowercase() ?: "enhanced"
                val hevcMode = when (hevcName) {
                    "enhanced", "hvc1" -> HevcFlvMode.ENHANCED
                    "codecid12", "legacy" -> HevcFlvMode.CODEC_ID_12
                    else -> throw IllegalArgumentException("rtmpHevc '$hevcName' is not enhanced|codecid12")
                }
                val boundSendBuffer = bool("rtmpBoundSendBuffer", true)
                return RtmpOptions(impl, hevcMode, boundSendBuffer)
            }

            /** Both pushUrl and streamName, or neither (no live push). */
            fun live(): LiveTarget? {
                val targetUrl = string("pushUrl")?.trim()?.takeIf { it.isNotEmpty() }
                val streamName = string("streamName")?.trim()?.takeIf { it.isNotEmpty() }
                if (targetUrl == null && streamName == null) return null
                requireNotNull(targetUrl) { "streamName needs --es pushUrl <signed srt:// or rtmp:// URL>" }
                requireNotNull(streamName) { "pushUrl needs --es streamName <cameraDeviceId-streamId>" }
                return LivePushTargets.parse(targetUrl, streamName)
            }

            /**
             * Its error text begins with "cos_sync", which is one of the prefixes passed through
             * unchanged by the credentials catch below.
             */
            private fun requiredString(key: String): String =
                string(key)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("cos_sync needs --es $key")

            /**
             * Builds the sync request from required string extras. Target fields are resolved
             * before the credentials try block, so a missing target field throws its own message
             * directly.
             */
            fun cosSync(): CosSyncRequest {
                val streamId = requiredString("streamId")
                // The streamId must be 1 to 128 characters drawn only from letters, digits,
                // underscore, dot and hyphen. For example, "a/b" is rejected.
                require(streamId.matches(Regex("^[A-Za-z0-9_.-]{1,128}$"))) { "streamId has unsafe characters" }
                // Presence is checked explicitly, because longArg would otherwise fall back to 0.
                // The value itself is not range-checked here.
                require(extras["expiresAtMs"] != null) { "cos_sync needs --el expiresAtMs <epoch ms>" }
                val expiresAtMs = longArg("expiresAtMs", 0L)
                // Lowercased, so the literal "region" in any case maps to a null host in the
                // CosTarget.
                val rawHost = requiredString("cosHost").lowercase()
                return CosSyncRequest(
                    streamId = streamId,
                    target = CosTarget(
                        host = rawHost.takeUnless { it == "region" },
                        bucket = requiredString("cosBucket"),
                        region = requiredString("cosRegion"),
                        keyPrefix = requiredString("keyPrefix"),
                    ),
                    credentials = try {
                        // Any IllegalArgumentException raised while building the credentials lands
                        // in the catch. This includes a missing secret field from requiredString.
                        CosCredentials(
                            tmpSecretId = requiredString("tmpSecretId"),
                            tmpSecretKey = requiredString("tmpSecretKey"),
                            sessionToken = requiredString("sessionToken"),
                            expiresAtEpochMs = expiresAtMs,
                        )
                    } catch (failure: IllegalArgumentException) {
                        // Only messages that start with a known field name are passed on.
                        val message = failure.message
                        // The original message is kept only if it starts with one of these names.
                        // Otherwise it is replaced with a fixed text, so arbitrary exception text
                        // does not reach the error output.
                        val safe = listOf("tmpSecretId", "tmpSecretKey", "sessionToken", "expiresAtMs", "cos_sync")
                            .any { prefix -> message?.startsWith(prefix) == true }
                        throw IllegalArgumentException(message?.takeIf { safe } ?: "invalid cos_sync credentials")
                    },
                )
            }

            /**
             * Optional bitrate/fps/gop overrides. All present values are parsed first, then
             * each is checked against its legal range or set; any failure rejects the command.
             */
            fun overrides(): PlanOverrides {
                val bitrate = when (extras["bitrate"]) {
                    null -> null
                    else -> intArg("bitrate", 0)
                }
                val fps = when (extras["fps"]) {
                    null -> null
                    else -> intArg("fps", 0)
                }
                val gop = when (extras["gopSec"]) {
                    null -> null
                    else -> intArg("gopSec", 0)
                }
                require(bitrate == null || bitrate in PlanOverrides.BITRATE_RANGE) {
                    "bitrate $bitrate outside ${PlanOverrides.BITRATE_RANGE}"
                }
                require(fps == null || fps in PlanOverrides.FPS) {
                    "fps $fps not in ${PlanOverrides.FPS}"
                }
                require(gop == null || gop in PlanOverrides.GOP_SECONDS) {
                    "gopSec $gop not in ${PlanOverrides.GOP_SECONDS}"
                }
                // Absent fields stay null, which leaves the matching field of the base spec
                // unchanged.
                return PlanOverrides(bitrateBps = bitrate, fps = fps, gopSec = gop)
            }

            /**
             * Full spec for probe, with each field defaulted separately. For example, only
             * width=1280 gives 1280x1080 at 30 fps and 8_000_000 bps.
             */
            fun spec(): VideoSpec {
                val width = intArg("width", DEFAULT_WIDTH)
                val height = intArg("height", DEFAULT_HEIGHT)
                val fps = intArg("fps", DEFAULT_FPS)
                val bitrate = intArg("bitrate", DEFAULT_BITRATE)
                // All four values must be positive. The message reports the whole spec, such as
                // "1920x1080@0 8000000".
                require(width > 0 && height > 0 && fps > 0 && bitrate > 0) {
                    "invalid spec ${width}x$height@$fps $bitrate"
                }
                return VideoSpec(width, height, fps, 5, bitrate)
            }
        }
    }
}

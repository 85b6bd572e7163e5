package video.pose.app.media

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import video.pose.core.media.BitrateMode
import video.pose.core.media.CodecProbePlatform
import video.pose.core.media.EncoderCandidate
import video.pose.core.media.Fmp4
import video.pose.core.media.InitResult
import video.pose.core.media.PlaybackCatalog
import video.pose.core.media.ProbeEncodeResult
import video.pose.core.media.ProbeOrchestrator
import video.pose.core.media.VideoCodecFamily
import video.pose.core.media.VideoSpec

/**
 * Encodes through [plans]'s probe factory once per [EncoderConfiguration] in probe order. The first configuration
 * whose measured output packages for real and matches a [PlaybackCatalog] entry wins, and its measurement is
 * reported back through [measurements] under the encoder name and [BitrateMode]. An output outside the catalog
 * moves on to the next configuration and is remembered, so a later mode does not encode it again; a transient
 * failure ends the attempt at once.
 */
internal class CapturePlansMeasuredProbe(
    private val plans: CapturePlans,
    private val measurements: MutableMap<Pair<String, BitrateMode>, CapturePlans.Measured>,
) : CodecProbePlatform {

    /**
     * Codec string measured outside the catalog, per encoder name and configuration. Configurations found here
     * are reported again without a new encode.
     */
    private val outside = HashMap<Pair<String, EncoderConfiguration>, String>()

    override fun candidates(c: VideoCodecFamily, spec: VideoSpec): List<EncoderCandidate> =
        // Any probe configuration enumerates the same family encoders; the admitted one is unknown before an encode.
        plans.probeFactory.create(
            Media3InitFactory(Fmp4::avcInit),
            ProbePartCheck(Fmp4::packagedPartOk),
            EncoderConfiguration.PROBE_ORDER.first(),
        )
            .candidates(c, spec)

    override suspend fun syntheticEncode(
        c: EncoderCandidate,
        spec: VideoSpec,
        bps: Int,
        mode: BitrateMode,
        ms: Long,
        halveAtMs: Long?,
    ): ProbeEncodeResult {
        // Measurements are keyed by encoder and mode only, so the winning configuration replaces
        // any earlier one.
        val key = c.name to mode
        var lastFailure: ProbeEncodeResult? = null
        val outsideCodecs = mutableListOf<String>()
        var anyOutside = false
        for (configuration in EncoderConfiguration.PROBE_ORDER) {
            val outsideKey = c.name to configuration
            // A codec already measured outside the catalog for this encoder and configuration is
            // added to the summary without encoding again.
            val known = outside[outsideKey]
            if (known != null) {
                outsideCodecs.add("${configuration.id}=$known")
                anyOutside = true
                continue
            }
            val (probe, raw, output) = encodeOnce(c, spec, bps, mode, ms, halveAtMs, configuration)
            val entry = raw?.let {
                // The catalog is matched on the measured output and the spec's target bitrate, not
                // the requested bps.
                PlaybackCatalog.entryFor(it.output.codecString, it.output.width, it.output.height, it.output.fps, spec.targetBitrateBps)
            }
            val verdict = when {
                raw != null && entry != null -> "admitted"
                raw != null -> "output_outside_catalog"
                else -> "failed:${probe.reason ?: "init_or_part_invalid"}"
            }
            plans.say(
                "attempt family=${c.codec.mime} encoder=${c.name} mode=$mode " +
                    "configuration=${configuration.id} " +
                    "requested=${plans.requested(configuration, c.codec, spec)} " +
                    "actual=${output?.let { plans.signalled(it) } ?: "none"} " +
                    "size=${spec.width}x${spec.height}@${spec.fps} bitrate=$bps " +
                    "entry=${entry?.id ?: "NONE"} verdict=$verdict",
            )
            if (raw != null && entry != null) {
                measurements[key] = raw
                return probe
            }
            if (raw != null) {
                outside[outsideKey] = raw.output.codecString
                outsideCodecs.add("${configuration.id}=${raw.output.codecString}")
                anyOutside = true
                lastFailure = probe
                continue
            }
            // A transient failure goes straight back to the orchestrator; only persistent failures move on to the
            // next configuration.
            val failure = probe
            if (ProbeOrchestrator.defaultTransient(probe.reason)) return failure
            outsideCodecs.add("${configuration.id}=failed")
            lastFailure = failure
        }
        val outsideSummary = outsideCodecs.joinToString(";")
        // If every configuration was skipped from the cache, there is no attempt result, so a
        // failed one is built from the summary.
        val failure = lastFailure ?: ProbeEncodeResult(
            ok = false,
            reason = "output_outside_catalog:$outsideSummary",
            csdPresent = false,
            syncFrames = 0,
            samples = emptyList(),
            initOk = false,
            packagedPartOk = false,
            timescale = null,
        )
        // When any configuration ended outside the catalog, the result is forced to not ok and its
        // reason lists every configuration's codec or "failed", even if the last attempt failed
        // persistently.
        return if (anyOutside) failure.copy(ok = false, reason = "output_outside_catalog:$outsideSummary") else failure
    }

    private suspend fun encodeOnce(
        c: EncoderCandidate,
        spec: VideoSpec,
        bps: Int,
        mode: BitrateMode,
        ms: Long,
        halveAtMs: Long?,
        configuration: EncoderConfiguration,
    ): Triple<ProbeEncodeResult, CapturePlans.Measured?, CapturePlans.OutputFormat?> {
        // Holds the latest init with its measurement; each build overwrites it, so the last init
        // the encoder produced is the one measured.
        val cell = AtomicReference<Pair<InitResult, CapturePlans.Measured>?>(null)
        val packaged = AtomicBoolean(false)
        val delegate = Media3InitFactory(Fmp4::avcInit)
        // Builds each init through the plain delegate and records the output the encoder produced for it: the
        // init's codec string and timescale at the encoded size and rate.
        val observing = object : InitBuilder by delegate {
            override fun videoInit(
                codec: VideoCodecFamily, format: CodecOutputFormat, width: Int, height: Int, fps: Int,
                rotationDegrees: Int, firstPtsUs: Long, firstSample: ByteArray, firstSync: Boolean,
            ): InitResult = delegate.videoInit(codec, format, width, height, fps, rotationDegrees, firstPtsUs,
                firstSample, firstSync).also { init ->
                cell.set(init to CapturePlans.Measured(CapturePlans.OutputFormat(init.codecString, width, height, fps),
                    Mp4Boxes.mdhdTimescale(init.bytes), c.name, mode, configuration))
            }
        }
        // A part passes only when checked against the init most recently built here, so parts
        // validated against any other init do not count as packaged.
        val checked = ProbePartCheck { init, s ->
            (cell.get()?.first == init && Fmp4.packagedPartOk(init, s)).also { if (it) packaged.set(true) }
        }
        val platform = plans.probeFactory.create(observing, checked, configuration)
        val probe = platform.syntheticEncode(c, spec, bps, mode, ms, halveAtMs)
        val capture = cell.get()?.second
        // The capture counts only if the encode, init and packaged part all passed, a part was
        // actually checked against the observed init, and the encoder's timescale matches the
        // measured one.
        return Triple(
            probe,
            if (probe.ok && probe.initOk && probe.packagedPartOk && packaged.get() && capture != null && probe.timescale == capture.timescale) capture else null,
            capture?.output,
        )
    }
}

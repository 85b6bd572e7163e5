package video.pose.core.media

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Drives the capability measurement: enumerate the **surface-input hardware encoders** for each
 * [VideoCodecFamily], run a synthetic encode through [CodecProbePlatform], check that the run
 * produced codec config, a sync frame, a valid init and a valid packaged part, measure **VBR
 * first** then **CBR fallback** rate control with a mid-run bitrate halving, then persist the
 * decision to the [CodecCapabilityStore]. [ProbeOrchestrator.probe] returns the cached record
 * when it is usable instead of re-measuring, unless forced.
 *
 * Encoder acceptance: hardware, not software-only, surface input and the requested codec; when
 * no candidate qualifies the result is **UNSUPPORTED**.
 */
class ProbeOrchestrator(
    private val probePlatform: CodecProbePlatform,
    private val capabilityStore: CodecCapabilityStore,
    /** Builds the capability key for a family and spec; its mime and spec key must match them. */
    private val keyFn: (VideoCodecFamily, VideoSpec) -> CapabilityKey,
    private val nowMs: () -> Long,
    private val probeMs: Long = DEFAULT_PROBE_MS,
    /** How to decide a probe failure was *transient/environmental* (write `UNKNOWN`, not a
     *  sticky negative). Defaults to message heuristics. */
    private val isTransient: (String?) -> Boolean = Companion::defaultTransient,
    /** Opaque probe-material identity, stamped into the payload (`"probeContent"`) and used to
     *  validate a cache hit: a stored record measured from different material is re-measured.
     *  Null = identity-less mode — any cached record matches. */
    private val probeContentId: String? = null,
) {
    init {
        // The default 4_000 ms halves the bitrate at 2_000 ms, leaving 2 s of samples for the rate
        // verdicts. This check rejects shorter runs at construction, before any probe.
        require(probeMs >= 2_000L) { "probe too short to measure 1 s windows: $probeMs" }
    }

    /**
     * Probe every family in [VideoCodecFamily.PREFERENCE] for [spec] and return one record per
     * family, in preference order. Per-family results are independent: a family may be
     * unsupported while another family succeeds.
     */
    suspend fun probeAll(spec: VideoSpec, force: Boolean = false): List<CodecCapability> =
        VideoCodecFamily.PREFERENCE.map { probe(it, spec, force) }

    /**
     * Resolve a family for [spec]. Unless [force] is set, returns the **cached** store record when
     * it is not `UNKNOWN` and its probe content matches; otherwise measures, persists, and returns
     * the fresh record.
     */
    suspend fun probe(
        family: VideoCodecFamily,
        spec: VideoSpec,
        force: Boolean = false,
    ): CodecCapability {
        val key = keyFn(family, spec)
        // A mismatched key would file this family's result under another mime or spec, so it
        // throws before the store is read or written.
        require(key.mime == family.mime && key.specKey == spec.specKey) {
            "keyFn produced a mismatched key $key"
        }
        if (!force) {
            // Records measured without a "probeContent" stamp miss here whenever an identity is
            // configured.
            val cached = capabilityStore.get(key)
            // A cache hit must match the current probe-material identity too.
            if (cached != null
                && cached.status != CapabilityStatus.UNKNOWN
                && contentMatches(cached)
            ) {
                return cached
            }
        }
        val result = measure(family, spec, key)
        // UNKNOWN records are persisted too, but the cache check skips them, so the next unforced
        // call measures again.
        capabilityStore.put(result)
        return result
    }

    private suspend fun measure(
        family: VideoCodecFamily,
        spec: VideoSpec,
        key: CapabilityKey,
    ): CodecCapability {
        val all = probePlatform.candidates(family, spec)
        val usable = all.filter {
            it.hardware && !it.softwareOnly && it.surfaceInput && it.codec == family
        }
        // List minus set removes every element equal to a usable candidate, duplicates included.
        // The rest keep platform order.
        val rejected = (all - usable.toSet()).map { "${it.name}:${rejectReason(it, family)}" }
        // "no_encoder" means the platform listed nothing; otherwise candidates existed but none
        // passed acceptance.
        if (usable.isEmpty()) {
            // Even the no-HW-surface outcome is a real measurement of this key, stamped like
            // every other record.
            return CodecCapability(
                key = key,
                status = CapabilityStatus.UNSUPPORTED,
                encoderName = null,
                reason = if (all.isEmpty()) "no_encoder" else "no_hardware_surface_encoder",
                probedAtMs = nowMs(),
                vbr = null,
                cbr = null,
                runtimeBitrateChange = null,
                payloadJson = payload(rejected, emptyList()),
            )
        }

        val attempts = mutableListOf<String>()
        var lastReason = "probe_failed"
        var lastVbr: RateVerdict? = null
        var lastCbr: RateVerdict? = null
        // Latest transient encode failure under this key → store UNKNOWN (retry-eligible),
        // not a sticky negative.
        var transientReason: String? = null

        // The bitrate is halved midway through each run; rate verdicts judge only the samples
        // before the halving. VBR is tried first; only a VBR failure falls back to CBR on the
        // same encoder.
        val halveAt = probeMs / 2
        // Candidates are tried in the order the platform returns them, and the first encoder
        // passing VBR or CBR ends the search.
        for (c in usable) {
            val vbrRun = encode(c, spec, BitrateMode.VBR, halveAt)
            runFailure(vbrRun)?.let { fail ->
                attempts += "${c.name}:vbr:$fail"
                // Once set, this is never cleared. One transient failure on any candidate makes
                // the final status UNKNOWN, even if later failures are genuine, and the latest
                // transient reason wins.
                if (isTransient(vbrRun.reason)) transientReason = vbrRun.reason
                lastReason = fail
                // A broken VBR run skips CBR on this encoder; CBR is tried only after a VBR rate
                // failure.
                continue
            }
            val vbr = RateAnalysis.vbrVerdict(
                RateAnalysis.beforeHalving(vbrRun.samples, halveAt), spec.targetBitrateBps, spec.fps,
            )
            // Kept across candidates, so a final negative record may carry the VBR verdict of a
            // different encoder than its CBR verdict.
            lastVbr = vbr
            if (vbr.passed) {
                return CodecCapability(
                    key = key,
                    status = CapabilityStatus.SUPPORTED,
                    encoderName = c.name,
                    reason = null,
                    probedAtMs = nowMs(),
                    vbr = vbr,
                    cbr = null,
                    runtimeBitrateChange = RateAnalysis.runtimeChangeApplied(
                        vbrRun.samples, halveAt, spec.fps,
                    ),
                    payloadJson = payload(rejected, attempts, vbrRun.timescale),
                )
            }
            attempts += "${c.name}:vbr:${vbr.reason}"

            // VBR failed its rate check → CBR fallback with the same halving schedule.
            val cbrRun = encode(c, spec, BitrateMode.CBR, halveAt)
            runFailure(cbrRun)?.let { fail ->
                attempts += "${c.name}:cbr:$fail"
                if (isTransient(cbrRun.reason)) transientReason = cbrRun.reason
                lastReason = fail
                continue
            }
            val cbr = RateAnalysis.cbrVerdict(
                RateAnalysis.beforeHalving(cbrRun.samples, halveAt), spec.targetBitrateBps, spec.fps,
            )
            lastCbr = cbr
            if (cbr.passed) {
                return CodecCapability(
                    key = key,
                    status = CapabilityStatus.SUPPORTED,
                    encoderName = c.name,
                    reason = null,
                    probedAtMs = nowMs(),
                    vbr = lastVbr,
                    cbr = cbr,
                    runtimeBitrateChange = RateAnalysis.runtimeChangeApplied(
                        cbrRun.samples, halveAt, spec.fps,
                    ),
                    payloadJson = payload(rejected, attempts, cbrRun.timescale),
                )
            }
            attempts += "${c.name}:cbr:${cbr.reason}"
            // Overwritten per candidate, so a negative record reports only the last candidate's
            // outcome.
            lastReason = "rate_control_failed"
        }

        // Transient attempt failures → UNKNOWN (retry-eligible); otherwise a sticky negative.
        // Rejected candidates are in the payload either way.
        val status = if (transientReason != null) CapabilityStatus.UNKNOWN
        else CapabilityStatus.UNSUPPORTED
        return CodecCapability(
            key = key,
            status = status,
            encoderName = null,
            reason = transientReason ?: lastReason,
            probedAtMs = nowMs(),
            vbr = lastVbr,
            cbr = lastCbr,
            runtimeBitrateChange = null,
            payloadJson = payload(rejected, attempts),
        )
    }

    private suspend fun encode(
        c: EncoderCandidate,
        spec: VideoSpec,
        mode: BitrateMode,
        halveAt: Long,
    ): ProbeEncodeResult = try {
        probePlatform.syntheticEncode(c, spec, spec.targetBitrateBps, mode, probeMs, halveAt)
    } catch (ce: CancellationException) {
        // Rethrown so a cancelled probe is never turned into a stored failure record.
        throw ce
    } catch (e: Exception) {
        // The reason carries the exception's simple class name and its message, if any. It counts
        // as transient only if either contains a marker, e.g. "probe_exception:IllegalStateException"
        // matches none.
        ProbeEncodeResult(
            ok = false, reason = "probe_exception:${e::class.simpleName}${e.message?.let { ":$it" } ?: ""}",
            csdPresent = false, syncFrames = 0, samples = emptyList(),
            initOk = false, packagedPartOk = false, timescale = null,
        )
    }

    /** A reason this encode failed before its samples can be trusted, or null when it can. */
    private fun runFailure(r: ProbeEncodeResult): String? = when {
        // The first failing check names the run, so a run lacking both codec config and a sync
        // frame reports "no_codec_config".
        !r.ok -> r.reason ?: "encode_failed"
        !r.csdPresent -> "no_codec_config"
        r.syncFrames < 1 -> "no_sync_frame"
        !r.initOk -> "init_invalid"          // applies to VBR and CBR runs
        !r.packagedPartOk -> "part_invalid"
        r.samples.isEmpty() -> "no_samples"
        else -> null                          // rate acceptance is analyzed by the caller
    }

    private fun rejectReason(c: EncoderCandidate, family: VideoCodecFamily): String = when {
        // A candidate failing several checks is labelled by the first, with codec mismatch before
        // software-only.
        c.codec != family -> "wrong_codec"
        c.softwareOnly -> "software_only"
        !c.hardware -> "not_hardware"
        !c.surfaceInput -> "no_surface_input"
        else -> "rejected"
    }

    /** Payload JSON: rejection reasons + attempt diagnostics, the timescale when known and the
     *  [probeContentId] identity, plus the fixed `"ceiling":"soft"` and
     *  `"qualityFloor":"unvalidated"` declarations. */
    private fun payload(
        rejected: List<String>,
        attempts: List<String>,
        timescale: Long? = null,
    ): String = buildJsonObject {
        put("rejected", JsonArray(rejected.map { JsonPrimitive(it) }))
        put("attempts", JsonArray(attempts.map { JsonPrimitive(it) }))
        // Only SUPPORTED records pass a timescale, so negative payloads never hold one.
        if (timescale != null) put("timescale", JsonPrimitive(timescale))
        if (probeContentId != null) put("probeContent", JsonPrimitive(probeContentId))
        put("ceiling", JsonPrimitive("soft"))
        put("qualityFloor", JsonPrimitive("unvalidated"))
    }.toString()

    /** A cached record counts only when its probe-material identity matches the current one
     *  (any record matches in identity-less mode). Reads through [probeContentOf]. */
    private fun contentMatches(c: CodecCapability): Boolean =
        probeContentId == null || probeContentOf(c) == probeContentId

    companion object {
        /** The stamped `"probeContent"` identity of a stored record, or null (also for
         *  malformed payloads — never throws). */
        fun probeContentOf(c: CodecCapability): String? =
            runCatching {
                (Json.parseToJsonElement(c.payloadJson) as? JsonObject)
                    ?.get("probeContent")?.jsonPrimitive?.contentOrNull
            }.getOrNull()

        const val DEFAULT_PROBE_MS: Long = 4_000L

        private val TRANSIENT_MARKERS = listOf(
            "transient", "busy", "thermal", "permission", "storage", "cancelled", "in_use",
        )

        /** Heuristic: a probe failure looks environmental (retry-eligible) rather than a genuine
         *  codec rejection. Message-based so it needs no Android type. */
        fun defaultTransient(reason: String?): Boolean {
            if (reason == null) return false
            // A case-insensitive substring match, so "Device BUSY" and "permission denied" are
            // both retry-eligible. A null reason never is.
            return TRANSIENT_MARKERS.any { reason.contains(it, ignoreCase = true) }
        }
    }
}

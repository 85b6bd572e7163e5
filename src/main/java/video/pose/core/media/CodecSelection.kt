package video.pose.core.media

// The plan plus every preferred family ruled out before it: each candidate that
// was considered but disqualified, with the reason, in preference order.
data class CodecSelection(
    val plan: StreamPlan?,
    val fallbacks: List<CodecFallback>,
)

/**
 * Fixed HEVC-first policy ([VideoCodecFamily.PREFERENCE]) using the shared
 * [CodecCapability] identity. A key drives a plan only with
 * [CapabilityStatus.SUPPORTED], with a concrete encoder
 * name, and at least one validated VBR or
 * CBR mode: [CapabilityStatus.UNKNOWN] cannot authorize a plan, and an
 * un-[validated][RateVerdict.passed] mode is treated as absent.
 */
fun selectPlan(
    capabilities: Collection<CodecCapability>,
    spec: VideoSpec,
    audio: Boolean,
    rotation: Int,
): StreamPlan? =
    selectStream(capabilities, spec, audio, rotation).plan

/** Like [selectPlan], but also carries why each better-preferred family was ruled out. */
fun selectStream(
    capabilities: Collection<CodecCapability>,
    spec: VideoSpec,
    audio: Boolean,
    rotation: Int,
    partTargetMs: Int = 500,
): CodecSelection {
    // Families are tried in PREFERENCE order, so this list only ever holds families preferred over
    // the one chosen.
    val fallbacks = ArrayList<CodecFallback>()
    for (family in VideoCodecFamily.PREFERENCE) {
        val key = capabilities
            .filter { it.key.mime == family.mime && it.key.specKey == spec.specKey }
            // Prefer a supported result, then an unsupported one, then whatever was recorded.
            .let { forSpec ->
                forSpec.firstOrNull { it.status == CapabilityStatus.SUPPORTED }
                    ?: forSpec.firstOrNull { it.status == CapabilityStatus.UNSUPPORTED }
                    ?: forSpec.firstOrNull()
            }
        // Checks run in this order and the first failure names the reason, so an UNKNOWN or
        // UNSUPPORTED status is reported before any missing encoder name or rate mode.
        val reason = when {
            key == null -> "not_probed"
            key.status == CapabilityStatus.UNKNOWN ->
                "unknown:${key.reason ?: "unspecified"}"
            key.status == CapabilityStatus.UNSUPPORTED ->
                "unsupported:${key.reason ?: "unspecified"}"
            key.encoderName.isNullOrEmpty() -> "no_encoder_name"
            // A rate mode counts only when its verdict passed; a null mode and a failed mode both
            // count as absent.
            key.vbr?.passed != true && key.cbr?.passed != true -> "no_validated_rate_mode"
            else -> null
        }
        if (reason != null) {
            fallbacks += CodecFallback(family, reason)
            continue
        }
        // This cannot fail because a null or empty encoder name was already turned into a fallback
        // reason.
        val encoderName = checkNotNull(key?.encoderName)
        // VBR wins when both modes passed; otherwise CBR must have passed, given the check above.
        val rateMode = if (key?.vbr?.passed == true) BitrateMode.VBR else BitrateMode.CBR
        return CodecSelection(
            StreamPlan(
                codec = family,
                encoderName = encoderName,
                spec = spec,
                bitrateMode = rateMode,
                partTargetMs = partTargetMs,
                audioEnabled = audio,
                rotationHintDegrees = rotation,
            ),
            fallbacks,
        )
    }
    // No family qualified, so the list holds one reason per family in PREFERENCE.
    return CodecSelection(plan = null, fallbacks)
}

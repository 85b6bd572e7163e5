package video.pose.app.lab.clock

import video.pose.app.media.CapturePlans
import video.pose.core.media.BitrateMode
import video.pose.core.media.EncoderCandidate
import video.pose.core.media.StreamPlan
import video.pose.core.media.VideoCodecFamily

/** Which [StreamPlan] a leg records, and where it came from.
 *
 * The product's own plan is the base when the verb holds one; otherwise a plan is built from the product's profile defaults and the
 * device's usable encoders.
 */
object ClockLabPlan {
    class Chosen(
        val plan: StreamPlan,
        /** product_selected, profile_unmeasured or profile_unmeasured_software_encoder, optionally with "+override". */
        val source: String,
    )

    /** Resolves the plan for one leg. [params] overrides are merged onto whichever base won.
     *
     * [productPlan] is null when there is none; a product plan for a different codec than [params] pins is not used. [encoders] is
     * only consulted when the base is built from [profile].
     */
    fun resolve(
        params: ClockLabParams,
        productPlan: StreamPlan?,
        profile: CapturePlans.ProductProfile,
        encoders: (VideoCodecFamily) -> List<EncoderCandidate>,
    ): Chosen {
        /**
         * The product plan is dropped only when params pins a different codec; with no codec
         * pinned it always wins.
         */
        val (base, source) =
            productPlan?.takeUnless { params.codec != null && params.codec != it.codec }
                ?.let { it to "product_selected" }
                ?: run {
                    // No usable product plan: build one from the profile's defaults.
                    val codec = params.codec ?: VideoCodecFamily.H264
                    // A profile without a rate for the codec throws here rather than returning
                    // Invalid, so this surfaces as a failure, not a refusal.
                    val spec =
                        profile.spec(codec)
                            ?: throw IllegalStateException("the product's profile has no rate for ${codec.name}")
                    // Prefer a hardware encoder, then any encoder that takes surface input.
                    val encoder =
                        encoders(codec)
                            .filter { it.surfaceInput }
                            .let { usable -> usable.firstOrNull { it.hardware && !it.softwareOnly } ?: usable.firstOrNull() }
                            ?: throw IllegalStateException("no ${codec.name} encoder with surface input")
                    // Unlike a product plan, this plan has no measured basis, so it gets plain VBR
                    // and the profile's rotation hint.
                    val plan =
                        StreamPlan(
                            codec = codec,
                            encoderName = encoder.name,
                            spec = spec,
                            bitrateMode = BitrateMode.VBR,
                            // The rig records video alone.
                            audioEnabled = false,
                            rotationHintDegrees = profile.rotationHintDegrees,
                        )
                    // The tag records whether the fallback encoder is hardware, since a software
                    // encoder may not keep the profile's rate.
                    return@run plan to
                        if (encoder.hardware && !encoder.softwareOnly) "profile_unmeasured" else "profile_unmeasured_software_encoder"
                }
        val spec =
            base.spec.copy(
                width = params.width ?: base.spec.width,
                height = params.height ?: base.spec.height,
                fps = params.fps ?: base.spec.fps,
                targetBitrateBps = params.bitrateBps ?: base.spec.targetBitrateBps,
            )
        val plan = base.copy(spec = spec)
        /**
         * "+override" is added only when the merged spec really differs. Passing fps=30 to a 30
         * fps base leaves the source unchanged.
         */
        return Chosen(plan, if (plan.spec == base.spec) source else "$source+override")
    }

    /** The resolved plan, for the reply: every number a recording was actually held to, plus where it came from. */
    fun describe(chosen: Chosen): Map<String, Any?> =
        linkedMapOf(
            "planSource" to chosen.source,
            "codec" to chosen.plan.codec.name,
            "encoder" to chosen.plan.encoderName,
            "width" to chosen.plan.spec.width,
            "height" to chosen.plan.spec.height,
            "fps" to chosen.plan.spec.fps,
            "bitrateBps" to chosen.plan.spec.targetBitrateBps,
            "bitrateMode" to chosen.plan.bitrateMode.name,
            "gopS" to chosen.plan.spec.iFrameIntervalSeconds,
        )
}

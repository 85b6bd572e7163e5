package video.pose.app.media

import video.pose.core.media.InitResult
import video.pose.core.media.StreamPlan
import video.pose.core.media.VideoCodecFamily

/**
 * Builds inits through [delegate] and checks each video init's actual output against the catalog
 * entry of its capture plan in [plans]: an output outside the entry fails the build with the
 * check's reason, a startup refusal after which [fallbackAfter] offers the next plan.
 */
internal class CatalogCheckedInit(
    private val delegate: InitBuilder,
    private val plans: CapturePlans,
) : InitBuilder by delegate {
    override fun videoInit(
        codec: VideoCodecFamily, format: CodecOutputFormat, width: Int, height: Int, fps: Int,
        rotationDegrees: Int, firstPtsUs: Long, firstSample: ByteArray, firstSync: Boolean,
    ): InitResult = checked(null, codec, width, height, fps,
        delegate.videoInit(codec, format, width, height, fps, rotationDegrees, firstPtsUs, firstSample, firstSync))

    /** The builder for one session of [plan], whose output is checked against that plan's choice. */
    fun forPlan(plan: StreamPlan): InitBuilder = object : InitBuilder by delegate {
        override fun videoInit(
            codec: VideoCodecFamily, format: CodecOutputFormat, width: Int, height: Int, fps: Int,
            rotationDegrees: Int, firstPtsUs: Long, firstSample: ByteArray, firstSync: Boolean,
        ): InitResult = checked(plan, codec, width, height, fps,
            delegate.videoInit(codec, format, width, height, fps, rotationDegrees, firstPtsUs, firstSample, firstSync))
    }

    fun fallbackAfter(plan: StreamPlan, reason: String): StreamPlan? = plans.fallbackAfter(plan, reason)

    private fun checked(plan: StreamPlan?, codec: VideoCodecFamily, width: Int, height: Int, fps: Int, init: InitResult): InitResult {
        val actual = CapturePlans.OutputFormat(init.codecString, width, height, fps)
        val check = if (plan != null) plans.checkOutput(plan, actual) else plans.checkOutput(codec, actual)
        if (check is CapturePlans.OutputCheck.Outside) throw IllegalStateException(check.reason)
        return init
    }
}

package video.pose.core.media

/**
 * The three candidate GOP profiles.
 *
 *  - A (baseline): 2 s codec GOP, 2 s CSS segment / 700 ms part, 4 local parts per GOP at a 500 ms tier.
 *  - B: 1 s codec GOP, 1 s CSS segment / 500 ms part, 2 local parts per GOP.
 *  - C: 5 s codec GOP, 1 s CSS segment / 500 ms part, 10 local parts per GOP (compatibility experiment).
 */
enum class GopProfile(
    val gopMs: Int,
    val cssSegmentMs: Int,
    val cssPartTargetMs: Int,
    val localPartMs: Int,
    val compatibilityExperiment: Boolean,
) {
    A(gopMs = 2_000, cssSegmentMs = 2_000, cssPartTargetMs = 700, localPartMs = 500, compatibilityExperiment = false),
    B(gopMs = 1_000, cssSegmentMs = 1_000, cssPartTargetMs = 500, localPartMs = 500, compatibilityExperiment = false),
    C(gopMs = 5_000, cssSegmentMs = 1_000, cssPartTargetMs = 500, localPartMs = 500, compatibilityExperiment = true);

    init {
        // Each constant is checked while the enum initializes, so one violating profile makes
        // GopProfile itself fail to load.
        require(violations().isEmpty()) { "GOP profile $name: ${violations()}" }
    }

    /**
     * The division is exact because violations require whole seconds, so A gives 2.
     */
    val gopSeconds: Int get() = gopMs / 1_000

    /** Local parts per codec GOP; a value of 1 is rejected as a GOP shortened to one part. */
    val localPartsPerGop: Int get() = gopMs / localPartMs

    /** Empty iff this profile is a well-formed candidate. */
    fun violations(): List<String> = buildList {
        if (gopMs <= 0 || gopMs % 1_000 != 0) add("GOP is not a whole number of seconds")
        if (localPartMs !in StreamPlan.PART_TARGETS_MS) add("local part is not a part tier")
        if (localPartMs <= 0 || gopMs % localPartMs != 0) add("GOP is not a whole number of local parts")
        if (gopMs == localPartMs) add("GOP shortened to one part")
        if (cssPartTargetMs !in 200..1000) add("CSS part outside 200..1000 ms")
        if (cssPartTargetMs > cssSegmentMs) add("CSS part longer than segment")
        // C needs this exemption because its 1_000 ms segment is not a multiple of its 5_000 ms
        // GOP.
        if (!compatibilityExperiment && cssSegmentMs % gopMs != 0) add("CSS segment is not a multiple of the GOP")
    }

    /**
     * The video spec for this profile on [base]: only the key interval is replaced, by [gopSeconds].
     */
    fun applyTo(base: VideoSpec): VideoSpec = base.copy(
        iFrameIntervalSeconds = gopSeconds,
    )
}

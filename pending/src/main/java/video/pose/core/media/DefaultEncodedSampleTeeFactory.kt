package video.pose.core.media

import video.pose.core.interval.CameraTimeSource

/**
 * The default [EncodedSampleTeeFactory]: builds a [DefaultEncodedSampleTee] over the given recorder, publisher,
 * config and clock.
 */
object DefaultEncodedSampleTeeFactory : EncodedSampleTeeFactory {

    /**
     * Each call builds a new tee. Backlog, arbiter, tuning and diagnostics stay at the tee's own
     * defaults, so streams that must share one backlog or arbiter need a factory from withBacklog.
     */
    override fun create(
        recorder: CaptureSink,
        publisher: LivePublisher,
        config: EncodedSampleTeeConfig,
        clock: CameraTimeSource,
    ): EncodedSampleTee =
        DefaultEncodedSampleTee(recorder, publisher, config, clock)

    /**
     * Builds a factory whose tees are wired to [backlog], the optional [arbiter] (which arbitrates the shared uplink
     * against other live streams; `null` for single-stream behavior), the given [tuning], and the [diagnostics] sink.
     */
    fun withBacklog(
        backlog: LiveBacklogSource,
        arbiter: LiveStreamArbiter?,
        tuning: DefaultEncodedSampleTee.Tuning = DefaultEncodedSampleTee.Tuning(),
        diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    ): EncodedSampleTeeFactory =
        EncodedSampleTeeFactory { recorder, publisher, config, clock ->
            DefaultEncodedSampleTee(
                recorder, publisher, config, clock, backlog = backlog, arbiter = arbiter,
                tuning = tuning, diagnostics = diagnostics,
            )
        }
}

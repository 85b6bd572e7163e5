package video.pose.app.rider

/** Polls camera activity for the given targets, recording each sample. */
internal class ActivityPoller(private val control: RiderControl) {
    suspend operator fun invoke(targets: List<String>) {
        // Each sample replaces the samples map with a copy, overwriting that target's previous
        // entry.
        pollCameraActivity(
            targets,
            { control.bindings.clock.riderNow().elapsedMs },
            control.bindings::cameraBattery,
            { target, sample -> control.activitySamples.value = control.activitySamples.value + (target to sample) },
        )
    }
}

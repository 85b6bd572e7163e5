package video.pose.app.lab.clock

/** Join output: per-frame observations plus orphan/limit counters. */
internal class Observed(
    val frames: List<FrameObs>,
    val samples: List<SampleObs>,
    val tags: List<TagObs>,
    val orphanResults: Int,
    val foreignCallbacks: Int,
    val overflow: Int
)

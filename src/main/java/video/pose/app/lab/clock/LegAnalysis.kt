package video.pose.app.lab.clock

/**
 * One leg's analysis, pre-rendered to record fields.
 */
class LegAnalysis(
    val summary: Map<String, Any?>,
    val timing: Map<String, Any?>,
    /** frame-object counters for this leg. */
    val frames: Map<String, Any?>,
    val probes: Map<String, Any?>,
    val sampleRows: List<Map<String, Any?>>,
    val probeRows: List<Map<String, Any?>>,
    val anomalies: List<Map<String, Any?>>
)

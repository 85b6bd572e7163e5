/*
 * Stores one LegAnalysis per leg name under the instance lock. Once two or more legs are stored,
 * it flattens chosen summary, frame, timing and probe fields into one "compare" record keyed
 * "leg.field". A later put for the same leg replaces the earlier one.
 */
package video.pose.app.lab.clock

/**
 * Accumulates per-leg [LegAnalysis] until both legs exist, then
 * produces the comparison.
 */
class LegResults {
    /**
     * Insertion order fixes the order of "legs" and of the keys in the comparison record.
     */
    private val byLeg = LinkedHashMap<String, LegAnalysis>()

    @Synchronized
    fun put(leg: String, analysis: LegAnalysis) {
        byLeg[leg] = analysis
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    @Synchronized
    fun all(): Map<String, LegAnalysis> = LinkedHashMap(byLeg)

    /** Null until both legs have reported. */
    @Synchronized
    fun compare(): ClockLabRecord? {
        // Counts distinct leg names, and every stored leg is included, even past two.
        if (byLeg.size < 2) return null
        val out = linkedMapOf<String, Any?>(
            "legs" to byLeg.keys.toList()
        )
        for ((leg, a) in byLeg) {
            // A key missing from an analysis map becomes a null entry rather than being skipped.
            listOf(
                "samples", "frames", "matched", "unmatched", "exactOne",
                "shiftUs", "deltaHist", "framesWithoutSample"
            ).forEach { out["$leg.$it"] = a.summary[it] }
            listOf(
                "intervalUsP50", "intervalUsP95", "intervalUsMax",
                "numbersSkipped", "captureFailed", "encoderBufferLost",
                "exposureNsChanges", "sensitivityChanges", "frameDurationNsChanges"
            ).forEach { out["$leg.$it"] = a.frames[it] }
            listOf(
                "outputDelayNsP50", "outputDelayNsMax",
                "wUsP50", "wUsP95", "wUsMax"
            ).forEach { out["$leg.$it"] = a.timing[it] }
            out["$leg.probesIssued"] = a.probes["issued"]
        }
        return ClockLabRecord("compare", out)
    }
}

package video.pose.app.lab.clock

/**
 * The shared shape of a clock-lab leg's report: the `leg_summary`/`leg_timing`/`leg_frames`/`leg_probes`
 * blocks, sample rows, probe rows, anomaly rows, and the anomaly cutoff marker, always in the same
 * order with the same field names. Only the extra summary fields ([extra]) and the per-kind tables
 * ([LegAnalysis]) differ.
 */
object ClockLabReport {
  /** Samples and probes emitted loudly: the first few (for samples, also the last). */
  const val LOG_FIRST = 3
  /** Anomalies emitted loudly before the rest go quiet (see the `anomalies_cut` record). */
  const val LOG_ANOMALIES = 20

  fun emit(sink: ClockLabSink, leg: String, outcome: String, a: LegAnalysis, vararg extra: Pair<String, Any?>) {
    fun record(type: String, fields: Map<String, Any?>, vararg first: Pair<String, Any?>): ClockLabRecord {
      // Order is leg, then the leading pairs, then the analysis fields; a repeated key takes the
      // later value but keeps its earlier position.
      val all = linkedMapOf<String, Any?>("leg" to leg, *first)
      all.putAll(fields)
      return ClockLabRecord(type, all)
    }

    sink.emit(record("leg_summary", a.summary, "outcome" to outcome, *extra))
    sink.emit(record("leg_timing", a.timing))
    sink.emit(record("leg_frames", a.frames))
    sink.emit(record("leg_probes", a.probes))
    // every row reaches the sink; rows past the first few (and, for samples, before the last) are quiet
    val samples = a.sampleRows
    samples.forEachIndexed { index, row ->
      val dull = index >= LOG_FIRST && index != samples.lastIndex
      sink.emit(record("sample", row), detail = dull)
    }
    a.probeRows.forEachIndexed { index, row -> sink.emit(record("probe", row), detail = index >= LOG_FIRST) }
    a.anomalies.forEachIndexed { index, row -> sink.emit(record("anomaly", row), detail = index >= LOG_ANOMALIES) }
    // This marker is emitted loudly only when some anomaly rows went quiet, and after all of them.
    if (a.anomalies.size > LOG_ANOMALIES) {
      sink.emit(ClockLabRecord("anomalies_cut", "leg" to leg, "shown" to LOG_ANOMALIES, "total" to a.anomalies.size))
    }
  }
}

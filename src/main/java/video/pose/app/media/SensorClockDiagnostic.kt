/*
 * Formats the sensor-clock diagnostic log lines as space-separated key=value text for two timing
 * paths. line and endLine report a stream's start and end for the path that converts timestamps
 * through a SensorTimestampNormalizer. sensorBaseLine and sensorBaseEndLines do the same for the
 * Camera2 sensor-base path. Nullable inputs fall back to 0, false, "none", "unset" or "n/a", so a
 * missing session or summary still yields a full line. The token is the only link between one
 * stream's start, end and detail lines, and the functions share no state.
 */
package video.pose.app.media

import android.hardware.camera2.CameraMetadata
import video.pose.core.media.AssociationSummary
import video.pose.core.media.ProbeLedger
import video.pose.core.media.SensorClockPolicy
import video.pose.core.media.SensorClockSummary
import video.pose.core.media.TimingProvenance
import video.pose.core.media.TimingUntrustedReason

/**
 * Pure formatting of the sensor-clock diagnostic log lines; no I/O, codecs or camera callbacks.
 */
internal object SensorClockDiagnostic {
    /**
     * Every line built here begins with this tag, followed by stream_start, stream_end or
     * stream_detail.
     */
    const val PREFIX: String = "SENSOR_CLOCK_DIAG"

    /**
     * Builds the start line of the normalizer path from the first output frame's timing and the
     * conversion that was chosen for it.
     */
    fun line(
        token: Long,
        timestampSource: Int,
        firstPtsUs: Long,
        firstOutputElapsedNs: Long,
        observedElapsedUs: Long,
        deltaUs: Long,
        offsetBracketNs: Long,
        chosen: SensorTimestampNormalizer,
    ): String {
        // Only the two named timestamp-source constants get their own label; any other value,
        // including future ones, prints as OTHER after the raw number.
        val source =
            when (timestampSource) {
                CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN -> "UNKNOWN"
                CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> "REALTIME"
                else -> "OTHER"
            }
        // The two age fields test both readings of the first PTS: as if it were already on the
        // elapsed clock, and as if deltaUs still had to be added. For example, observed 10000000,
        // firstPts 9000000 and delta 500000 give ifElapsedAgeUs=1000000 and
        // ifMonotonicAgeUs=500000. The conversion label and firstRecordedUs both come from the
        // chosen normalizer.
        return "$PREFIX stream_start token=$token timestampSource=$timestampSource($source) firstPtsUs=$firstPtsUs " +
            "firstOutputElapsedNs=$firstOutputElapsedNs observedElapsedUs=$observedElapsedUs deltaUs=$deltaUs " +
            "offsetBracketNs=$offsetBracketNs ifElapsedAgeUs=${observedElapsedUs - firstPtsUs} " +
            "ifMonotonicAgeUs=${observedElapsedUs - (firstPtsUs + deltaUs)} " +
            "conversion=${if (chosen.passThrough) "pass_through" else "add_delta"} " +
            "firstRecordedUs=${chosen.toElapsedUs(firstPtsUs)} thresholdUs=5000000 " +
            "reason=\"${chosen.reason}\""
    }

    /**
     * The provenance falls back to UNTRUSTED when there is no summary. The reason takes the
     * summary's first reason, then the admission reason, then "none". kWidthNs is the feasible
     * offset range's last end minus its first, so 100..350 prints 250.
     */
    fun endLine(
        token: Long,
        admission: TimingUntrustedReason?,
        probes: ProbeLedger,
        s: AssociationSummary?,
    ): String =
        "$PREFIX stream_end token=$token provenance=${(s?.provenance ?: TimingProvenance.UNTRUSTED).wire} " +
            "reason=${(s?.firstReason ?: admission)?.wire ?: "none"} admission=${admission?.wire ?: "ok"} " +
            "probes=${probes.issued}/${probes.skipped}/${probes.observed} " +
            "frames=${s?.frames ?: 0} samples=${s?.samples ?: 0} " +
            "matched=${s?.matched ?: 0} missed=${s?.missed ?: 0} ambiguous=${s?.ambiguous ?: 0} " +
            "unbounded=${s?.unbounded ?: 0} " +
            "kWidthNs=${s?.feasibleOffsetNs?.let { it.last - it.first } ?: "none"} priorWidthNs=${s?.priorWidthNs ?: "none"} " +
            "maxWUs=${s?.maxBoundUs ?: "none"} measuredMaxWUs=${s?.maxMeasuredBoundUs ?: "none"}"

    /**
     * Gives the same labels as the inline mapping in line, and is used by sensorBaseLine.
     */
    private fun source(timestampSource: Int): String =
        when (timestampSource) {
            CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN -> "UNKNOWN"
            CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME -> "REALTIME"
            else -> "OTHER"
        }

    /**
     * With no session, api and session print none, timestampBase prints unset and
     * readoutTimestamps prints n/a. With no conversion, firstRecordedUs repeats the raw
     * firstPtsUs.
     */
    fun sensorBaseLine(
        token: Long,
        policy: SensorClockPolicy,
        session: SensorClockSession?,
        generation: Long?,
        timestampSource: Int,
        perFrameControl: Boolean,
        admission: TimingUntrustedReason?,
        firstPtsUs: Long,
        firstOutputElapsedNs: Long,
        conversion: SensorTimestampNormalizer?,
    ): String =
        "$PREFIX stream_start token=$token host=camera2 ${policy.describe()} " +
            "api=${session?.api ?: "none"} timestampSource=$timestampSource(${source(timestampSource)}) " +
            "perFrameControl=$perFrameControl session=${session?.let { "${it.deviceGeneration}/${it.sessionGeneration}" } ?: "none"} " +
            "generation=${generation ?: "none"} " +
            "timestampBase=${session?.timestampBase ?: "unset"} readoutTimestamps=${
                when (session?.readoutTimestampsDisabled) {
                    true -> "disabled"
                    false -> "enabled"
                    null -> "n/a"
                }
            } admission=${admission?.wire ?: "ok"} " +
            "conversion=${conversion?.let { if (it.passThrough) "pass_through" else "add_delta" } ?: "none"} " +
            "firstPtsUs=$firstPtsUs firstOutputElapsedNs=$firstOutputElapsedNs " +
            "firstRecordedUs=${conversion?.toElapsedUs(firstPtsUs) ?: firstPtsUs}"

    /**
     * The stream_end summary line of the sensor-base path, followed by one detail line per failure,
     * drop detail and unmatched frame, all carrying the same token.
     */
    fun sensorBaseEndLines(
        token: Long,
        admission: TimingUntrustedReason?,
        tagsIssued: Long,
        sessions: Int,
        s: SensorClockSummary?,
    ): List<String> {
        // The untrusted counts print as reason:count pairs, and a null or empty map prints none.
        // gaveUp packs four counts in the order expired, passed, overflowed and unresolved at end.
        // Closure prints unconfirmed only when the summary explicitly says false, so a missing
        // summary reads as confirmed.
        val summary =
            "$PREFIX stream_end token=$token host=camera2 provenance=${(s?.provenance ?: TimingProvenance.UNTRUSTED).wire} " +
                "reason=${(s?.reason ?: admission)?.wire ?: "none"} admission=${admission?.wire ?: "ok"} " +
                "sessions=$sessions tags=$tagsIssued/${s?.tagsObserved ?: 0} frames=${s?.frames ?: 0} " +
                "samples=${s?.samples ?: 0} bounded=${s?.bounded ?: 0} " +
                "untrusted=${s?.untrusted?.entries?.joinToString(",") { "${it.key.wire}:${it.value}" }
                    ?.ifEmpty { "none" } ?: "none"} " +
                "gaveUp=${s?.expired ?: 0}/${s?.passed ?: 0}/${s?.overflowed ?: 0}/${s?.unresolvedAtEnd ?: 0} " +
                "cancelled=${s?.cancelled ?: 0} cutShort=${s?.cutShort ?: false} " +
                "foreignFrames=${s?.foreignFrames ?: 0} lateCallbacks=${s?.lateCallbacks ?: 0} " +
                "gaps=${s?.gaps ?: 0} twins=${s?.twins ?: 0}/${s?.lateTwins ?: 0} " +
                "prefixBounded=${s?.prefixBounded ?: 0} disordered=${s?.disordered ?: 0} " +
                "dropped=${s?.dropped ?: 0} resultMismatches=${s?.resultMismatches ?: 0} " +
                "resultMissing=${s?.resultMissing ?: 0} lateResults=${s?.lateResults ?: 0} " +
                "contradictedAssured=${s?.contradictedAssured ?: 0} " +
                // Stream-level end state: whether frames ended and whether the close was confirmed.
                "framesEnded=${s?.framesEnded ?: false} " +
                "closure=${if (s?.closureConfirmed == false) "unconfirmed" else "confirmed"} " +
                "readouts=${s?.readouts ?: 0}/${s?.readoutsAtStart ?: 0}/${s?.readoutMinNs ?: "none"}/${s?.readoutMaxNs ?: "none"} " +
                "late=${s?.lateCallbackSamples ?: 0} maxLateNs=${s?.maxLatenessNs ?: "none"} " +
                "lateClasses=${s?.latenessClasses?.joinToString("/") ?: "none"} " +
                "lateStart=${s?.lateStartSamples ?: 0} maxLateStartNs=${s?.maxStartLatenessNs ?: "none"} " +
                // Peak pending residency, in samples and in bytes.
                "maxPending=${s?.maxPendingSamples ?: 0}/${s?.maxPendingBytes ?: 0} " +
                "maxWUs=${s?.maxBoundUs ?: "none"} " +
                "droppedByKind=${counts(s?.droppedByKind)} droppedByRelation=${counts(s?.droppedByRelation)} " +
                "dropDetails=${s?.dropDetails?.size ?: 0}+${s?.dropDetailsOmitted ?: 0} " +
                "framesWithoutSample=${s?.framesWithoutSample ?: 0}"
        // The summary is always first, followed by failures, then drop details, then
        // unmatched-frame details, each as a stream_detail line. A null summary therefore yields a
        // one-element list.
        return listOf(summary) +
            (
                (s?.failures ?: emptyList()) +
                    (s?.dropDetails ?: emptyList()) +
                    (s?.unmatchedFrameDetails ?: emptyList())
            )
                .map { "$PREFIX stream_detail token=$token $it" }
    }

    /**
     * Renders a count map as key:value pairs in the map's iteration order, for example "a:2,b:1".
     * A null or empty map prints none.
     */
    private fun counts(by: Map<String, Long>?): String = by?.entries?.joinToString(",") { "${it.key}:${it.value}" }?.ifEmpty { "none" } ?: "none"
}

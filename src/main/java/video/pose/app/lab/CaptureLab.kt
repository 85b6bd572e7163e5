package video.pose.app.lab

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import video.pose.app.media.CapturePlans
import video.pose.core.media.CapabilityKey
import video.pose.core.media.CapabilityStatus
import video.pose.core.media.CodecCapabilityStore
import video.pose.core.media.PlaybackCatalog
import video.pose.core.media.VideoCodecFamily

/**
 * The `captureWouldStart` diagnostic: per-family measured rows and a
 * prediction of which rung of the start gate would refuse or wait.
 */
object CaptureLab {

    private const val OUTPUT = "productionProbeOutputV1"
    private const val POLICY = "productionPlanPolicyV1"

    /**
     * This instance's measured truth for every declarable family, in
     * `VideoCodecFamily.PREFERENCE` order:
     *  - no stored capability for this build fingerprint + app version → ABSENT;
     *  - a status other than SUPPORTED → that status, with the stored reason
     *    (at most 120 chars, spaces as underscores) in `note`;
     *  - SUPPORTED with a stored first output → `output` is
     *    `codecString:widthxheight@fps` and `entry` the matching
     *    PlaybackCatalog entry; with no match the note lists the catalog's
     *    entries for that family;
     *  - SUPPORTED without a stored first output → a note saying so;
     *  - a failed lookup → UNREADABLE with the exception's class name.
     * `policyCurrent` is true only when the stored row names this profile's
     * identity. Families for which `profile.spec(family)` is null are skipped.
     */
    suspend fun families(
        profile: CapturePlans.ProductProfile,
        store: CodecCapabilityStore,
        buildFingerprint: String,
        appVersionCode: Long,
    ): List<Family> {
        val rows = ArrayList<Family>()
        for (family in VideoCodecFamily.PREFERENCE) {
            val spec = profile.spec(family) ?: continue
            val capability = try {
                val key = CapabilityKey(
                    buildFingerprint = buildFingerprint,
                    appVersionCode = appVersionCode,
                    mime = family.mime,
                    specKey = spec.specKey,
                )
                store.get(key)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                rows += Family(family.mime, "UNREADABLE", null, null, null, null, e.javaClass.simpleName)
                continue
            }
            if (capability == null) {
                rows += Family(family.mime, "ABSENT", null, null, null, null, "measured_at_next_warm_up")
                continue
            }
            // An unparseable payload, or JSON that is not an object, becomes null. A SUPPORTED row
            // then falls through to no_measured_output_in_row, and policyCurrent is false.
            val payload = runCatching {
                Json.parseToJsonElement(capability.payloadJson) as? JsonObject
            }.getOrNull()
            val policyCurrent = payload
                ?.get(POLICY)?.jsonPrimitive?.contentOrNull == profile.identity
            // The stored reason is cut to 120 characters before spaces are replaced, so the note
            // stays a single token.
            when (capability.status) {
                CapabilityStatus.SUPPORTED -> {
                    val first = payload?.get(OUTPUT) as? JsonObject
                    val codecString = (first?.get("codecString") as? JsonPrimitive)?.contentOrNull
                    val width = (first?.get("width") as? JsonPrimitive)?.intOrNull
                    val height = (first?.get("height") as? JsonPrimitive)?.intOrNull
                    val fps = (first?.get("configuredFps") as? JsonPrimitive)?.intOrNull
                    // All four fields must be present and integral. A fractional value such as
                    // configuredFps 29.97 fails intOrNull and counts as missing.
                    if (codecString == null || width == null || height == null || fps == null) {
                        rows += Family(
                            family.mime, "SUPPORTED", capability.encoderName, null, policyCurrent,
                            null, "no_measured_output_in_row",
                        )
                    } else {
                        // The bitrate passed is the spec's target, not a measured value, so the
                        // match depends on the profile as well as the stored output.
                        val entry = PlaybackCatalog.entryFor(
                            codecString = codecString, width = width, height = height,
                            fps = fps, bitrateBps = spec.targetBitrateBps,
                        )
                        val note = if (entry == null) {
                            // Lists the probe codec strings of every catalog entry for this
                            // family, or "none" when the family has no entries. For example:
                            // outside_every_envelope;catalog_maxima=none.
                            val maxima = PlaybackCatalog.entries
                                .filter { it.codec == family }
                                .joinToString(",") { it.probeCodecString }
                                .ifEmpty { "none" }
                            "outside_every_envelope;catalog_maxima=$maxima"
                        } else null
                        rows += Family(
                            family.mime, "SUPPORTED", capability.encoderName,
                            "$codecString:${width}x$height@$fps", policyCurrent, entry?.id, note,
                        )
                    }
                }
                else ->
                    rows += Family(
                        family.mime, capability.status.name, capability.encoderName, null,
                        policyCurrent, null, capability.reason?.take(120)?.replace(' ', '_'),
                    )
            }
        }
        return rows
    }

    /**
     * One future-tense `wouldStart` line: the first gate rung that would
     * refuse or wait, checked in order, or the admission statement when none
     * does.
     */
    fun wouldStart(gate: Gate, audio: Boolean): String {
        // Rungs are checked top to bottom and the first match wins, so reordering changes which
        // refusal is reported when several apply.
        return when {
            // Authority is checked first, so an unarmed camera is reported even when permissions
            // are also missing.
            gate.authority == "NONE" ->
                "refused:camera_not_armed_or_camera_service_lost(no start authority: not visible, not armed)"
            !gate.cameraPermission ->
                "refused:camera_permission_required"
            audio && !gate.audioEligible ->
                "refused:microphone_rearm_required"
            audio && !gate.microphonePermission ->
                "refused:microphone_permission_required"
            (if (audio) gate.storageAudio else gate.storageVideo) != "ok" ->
                "refused:storage(${if (audio) gate.storageAudio else gate.storageVideo})"
            // A pending fence is only reported once authority, permissions and storage have
            // passed.
            gate.fencePending ->
                "waits:start_fence_owed(no limit of its own; the run's window ends it)"
            // An owed recovery is only considered after authority, permissions,
            // audio eligibility and storage have passed.
            gate.recoveryOwed ->
                "waits_15s_then_refused:camera_unavailable(SOURCE=recovery_owed: the driver has not completed a foreground recovery; see gate failure= and journal phase=)"
            // Reached only when nothing earlier refused or waited, so a missing plans object is
            // hidden behind an owed recovery.
            gate.stage == null ->
                "refused:camera_unavailable(SOURCE=no_plans_object)"
            !gate.selfPlan && (gate.stage == "COLD" || gate.stage == "WARMING") ->
                "waits_15s_then_refused:warm_up_timeout(measurement ${gate.stage})"
            !gate.selfPlan && gate.stage == "FAILED" ->
                "refused_at_once:camera_unavailable(SOURCE=plans_failed:${gate.stageReason ?: "-"}; see family lines)"
            // Reached for any stage other than COLD, WARMING or FAILED when selfPlan is false,
            // which includes READY.
            !gate.selfPlan ->
                "refused:no_common_catalog_entry(stage READY with no choice left: an actual output left its entry)"
            else ->
                "admitted_if_the_rider_declared_the_entry(else refused:no_common_catalog_entry; see plans entry= and demand declared=)"
        }
    }

    /**
     * One measured row for a family. `row` is SUPPORTED, ABSENT, UNREADABLE
     * or the stored capability status name; `entry` is the id of the catalog
     * entry matching the stored first output, and `note` explains a missing
     * or excluded value.
     */
    data class Family(
        val mime: String,
        val row: String,
        val encoder: String?,
        val output: String?,
        val policyCurrent: Boolean?,
        val entry: String?,
        val note: String?,
    ) {
        /**
         * The output is space-separated key=value fields, which is why stored reasons have their
         * spaces turned into underscores. A missing entry prints NONE rather than "-", and note
         * appears only when set.
         */
        fun line(): String =
            "family mime=$mime row=$row encoder=${encoder ?: "-"} output=${output ?: "-"} " +
                "policyCurrent=${policyCurrent ?: "-"} catalogEntry=${entry ?: "NONE"}" +
                (if (note == null) "" else " note=$note")
    }

    /**
     * Inputs to wouldStart, one per rung. An authority of "NONE" refuses outright, and a storage
     * value other than "ok" refuses and is echoed in the message.
     */
    data class Gate(
        val authority: String,
        val cameraPermission: Boolean,
        val microphonePermission: Boolean,
        val audioEligible: Boolean,
        val storageVideo: String,
        val storageAudio: String,
        val fencePending: Boolean,
        /** The driver still owes a foreground recovery. */
        val recoveryOwed: Boolean,
        val stage: String?,
        val stageReason: String?,
        val selfPlan: Boolean,
    )
}

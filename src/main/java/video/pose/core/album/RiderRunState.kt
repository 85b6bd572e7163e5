/*
 * Turns one rider's run evidence into a card state. `of` runs the private `known` classifier
 * twice: once over all evidence, and once with stale server and manifest data removed. It compares
 * the two displays to decide whether the card shows last-checked rather than current state.
 * `known` derives availability from expiry, refusal and the manifest's media state, then execution
 * from the local plan, server status and frames, and picks a display from both. `unresolved` and
 * the confirmed-no-video check read the raw evidence on their own, and the tap and permission
 * properties are recomputed from the stored fields on each read.
 */
package video.pose.core.album

/** One present run card. */
data class RiderRunState(
    val execution: RunExecution,
    val access: AlbumPairing,
    val availability: RunAvailability,
    val notices: Set<RunNotice>,
    /** Internal reason code. */
    val reason: String?,
    val display: RiderRunDisplay,
    /** Display derived from all evidence, including stale server and manifest data. */
    val lastKnown: RiderRunDisplay,
    val unresolved: Boolean,
    val lastChecked: Boolean,
    val withheld: Boolean = false,
    /**
     * Last-confirmed no-video is separate from fresh Not recorded.
     * Last-observed recording stays in-flight and is deliberately excluded.
     */
    val confirmedNoVideo: Boolean = false,
) {
    /**
     * Routing follows lastKnown, not display, so a card shown as OFFLINE_LAST_CHECKED still routes
     * by what the evidence last showed. A Details result for a withheld card becomes REVALIDATE,
     * and an unpaired card is mapped to null and then back to DETAILS by the elvis. Example:
     * lastKnown READY on a paired card gives REPLAY, while the same card unpaired gives DETAILS.
     */
    val tap: RunTap
        get() = when (lastKnown) {
            RiderRunDisplay.RECORDING,
            RiderRunDisplay.LAST_SEEN_RECORDING,
            -> RunTap.CURRENT_RUN
            RiderRunDisplay.READY,
            RiderRunDisplay.PLAYBACK_SHORTENED,
            RiderRunDisplay.PARTIALLY_AVAILABLE,
            RiderRunDisplay.RECORDED_NOT_CHECKED,
            -> RunTap.REPLAY
            RiderRunDisplay.PREPARING_REPLAY,
            RiderRunDisplay.UPLOADING_SOME_READY,
            -> RunTap.PENDING_PLAYER
            // lastChecked is true only when the full evidence and the fresh-only evidence
            // disagree, so these failure displays revalidate only when they rest on stale data.
            RiderRunDisplay.TIMING_NOT_VERIFIED,
            RiderRunDisplay.NO_SAFE_INTERVAL,
            RiderRunDisplay.UNAVAILABLE,
            RiderRunDisplay.NOT_RECORDED,
            ->
                // Failures seen only in stale evidence revalidate first.
                if (lastChecked) RunTap.REVALIDATE else RunTap.DETAILS
            else -> RunTap.DETAILS
        }.let { tap ->
            // A Details-only card must leave the retryable-withheld state.
            if (tap == RunTap.DETAILS && withheld) RunTap.REVALIDATE else tap
        }.let { tap ->
            // Only a paired camera makes the card actionable.
            if (access == AlbumPairing.PAIRED) tap else null
        } ?: RunTap.DETAILS

    /**
     * Derived from tap, so an unpaired card never allows replay, because its tap is always
     * DETAILS.
     */
    val replayAllowed: Boolean
        get() = tap == RunTap.CURRENT_RUN || tap == RunTap.PENDING_PLAYER || tap == RunTap.REPLAY

    /**
     * REVALIDATE also counts as askable; only DETAILS blocks it.
     */
    val askAllowed: Boolean
        get() = tap != RunTap.DETAILS

    /**
     * Uses display rather than lastKnown, so a card replaced by OFFLINE_LAST_CHECKED cannot
     * preview even if its last known state was READY.
     */
    val previewAllowed: Boolean
        get() = access == AlbumPairing.PAIRED && display in PREVIEWABLE

    /**
     * Hiding is blocked only while unresolved() holds, meaning the run has begun and no evidence
     * shows it ended.
     */
    val hideAllowed: Boolean
        get() = !unresolved

    companion object {
        /**
         * Emitted by known() as the reason when complete media has partly refused timing.
         */
        const val TIMING_PARTLY_REFUSED = "timing_partly_refused"
        /**
         * Matched against manifest.reason to choose NO_SAFE_INTERVAL for unavailable media.
         */
        const val NO_PROVABLE_INTERVAL = "no_provable_interval"
        /**
         * Manifest reasons in this set count as refused timing, the same as an explicit REFUSED
         * timing status.
         */
        val PROVISIONAL_TIMING_REASONS = setOf("timing_untrusted")

        /**
         * Only these displays let a paired card preview.
         */
        private val PREVIEWABLE = setOf(
            RiderRunDisplay.READY,
            RiderRunDisplay.PLAYBACK_SHORTENED,
            RiderRunDisplay.PARTIALLY_AVAILABLE,
            RiderRunDisplay.UPLOADING_SOME_READY,
        )

        /**
         * If one of these displays appears only because of stale evidence, it is replaced by
         * OFFLINE_LAST_CHECKED.
         */
        private val NEEDS_SERVER = PREVIEWABLE + setOf(
            RiderRunDisplay.CAMERA_ACCEPTED,
            RiderRunDisplay.RECORDING,
            RiderRunDisplay.LAST_SEEN_RECORDING,
            RiderRunDisplay.PREPARING_REPLAY,
            RiderRunDisplay.RECORDED_NOT_CHECKED,
        )
        fun of(evidence: RiderRunEvidence): RiderRunState {
            val all = known(evidence)
            // Server status and server notices count as current only when the server data is
            // fresh; the manifest and the refusal both depend on manifestFreshness.
            val server = evidence.server.takeIf { evidence.serverFreshness == Freshness.FRESH }
            val serverNotices = evidence.serverNotices.takeIf {
                evidence.serverFreshness == Freshness.FRESH
            }.orEmpty()
            val manifest = evidence.manifest.takeIf { evidence.manifestFreshness == Freshness.FRESH }
            val current = known(
                evidence.copy(
                    server = server,
                    serverNotices = serverNotices,
                    manifest = manifest,
                    refusal = evidence.refusal.takeIf {
                        evidence.manifestFreshness == Freshness.FRESH
                    },
                ),
            )
            // Example: a stale manifest with COMPLETE media gives all.display READY. The
            // fresh-only pass has no manifest, lands on NOT_CHECKED and gets a different display,
            // so changed is true. READY is in NEEDS_SERVER, so the card shows OFFLINE_LAST_CHECKED
            // while lastKnown keeps READY.
            val changed = all.display != current.display
            // An unpaired result never counts as last-checked, so it is shown directly.
            val lastChecked = changed && all.display != RiderRunDisplay.CAMERA_UNPAIRED
            val display = if (lastChecked && all.display in NEEDS_SERVER) {
                RiderRunDisplay.OFFLINE_LAST_CHECKED
            } else {
                all.display
            }
            // Reads the raw evidence, stale parts included, so stale data showing the run started
            // still keeps it unresolved.
            val unresolved = this.unresolved(evidence)
            val withheld = evidence.serverWithheld
            // Needs a local or manifest confirmation of no video, and any sign of recording or
            // recorded media cancels it. The server checks use the raw status even when it is
            // stale.
            val measuredNoVideo = !unresolved && (
                evidence.localConfirmedNoVideo ||
                    evidence.manifest?.confirmedNoVideo == true
                ) &&
                !evidence.localVideoObserved &&
                all.execution != RunExecution.RECORDED &&
                evidence.manifest?.playablePrefix != true &&
                evidence.localPlan !in setOf(
                    LocalPlanStatus.CAPTURED,
                    LocalPlanStatus.RECORDING_OBSERVED,
                    LocalPlanStatus.RECORDING_LAST_SEEN,
                ) &&
                evidence.server !in setOf(
                    ServerRunAvailability.RECORDED,
                    ServerRunAvailability.RECORDING_OBSERVED,
                )
            return RiderRunState(
                execution = all.execution,
                access = all.access,
                availability = all.availability,
                notices = all.notices,
                reason = all.reason,
                display = display,
                lastKnown = all.display,
                unresolved = unresolved,
                lastChecked = lastChecked,
                withheld = withheld,
                confirmedNoVideo = measuredNoVideo,
            )
        }

        /**
         * Shared output of both classifier passes; of() compares their display fields.
         */
        private data class Known(
            val execution: RunExecution,
            val access: AlbumPairing,
            val availability: RunAvailability,
            val notices: Set<RunNotice>,
            val reason: String?,
            val display: RiderRunDisplay,
        )

        /**
         * A manifest counts as ended only when its execution phase is TERMINAL; null is not ended.
         */
        private fun ended(manifest: ManifestSummary?): Boolean =
            manifest?.execution == AlbumExecutionPhase.TERMINAL

        // A run is unresolved once it has begun and no evidence shows it ended.
        private fun unresolved(evidence: RiderRunEvidence): Boolean {
            // Any manifest at all counts as a begun run.
            val begun =
                evidence.localPlan in setOf(
                    LocalPlanStatus.WAITING,
                    LocalPlanStatus.ACCEPTED,
                    LocalPlanStatus.RECORDING_OBSERVED,
                    LocalPlanStatus.RECORDING_LAST_SEEN,
                    LocalPlanStatus.OUTCOME_UNCONFIRMED,
                ) ||
                    evidence.server == ServerRunAvailability.ACCEPTED ||
                    evidence.server == ServerRunAvailability.RECORDING_OBSERVED ||
                    evidence.manifest != null
            // Any single end signal from the server, the local plan or the manifest is enough.
            val over =
                evidence.server == ServerRunAvailability.RECORDED ||
                    evidence.server == ServerRunAvailability.NOT_RECORDED ||
                    evidence.localPlan == LocalPlanStatus.CAPTURED ||
                    evidence.localPlan == LocalPlanStatus.REFUSED ||
                    ended(evidence.manifest)
            // Example: local plan ACCEPTED with server RECORDED is begun and over, so it is not
            // unresolved.
            return begun && !over
        }

        private fun known(evidence: RiderRunEvidence): Known {
            val manifest = evidence.manifest
            // A NOT_PAIRED refusal overrides the reported pairing, which in turn makes the display
            // CAMERA_UNPAIRED.
            val access = if (
                evidence.refusal == ManifestRefusal.NOT_PAIRED
            ) AlbumPairing.UNPAIRED else evidence.pairing
            // Server notices are used only when there is no manifest. In the fresh-only pass they
            // are already emptied when the server data is stale.
            val notices = buildSet {
                if (manifest?.shortened == true) add(RunNotice.SHORTENED)
                if (manifest == null) addAll(evidence.serverNotices)
            }
            val timingRefused = manifest?.timing == AlbumTimingStatus.REFUSED ||
                manifest?.reason in PROVISIONAL_TIMING_REASONS
            val timingPartlyRefused = manifest?.timing == AlbumTimingStatus.PARTLY_REFUSED
            // Expiry comes first, then the refusals that block access. A missing manifest means
            // NOT_CHECKED before any media state is looked at.
            val availability = when {
                evidence.expired -> RunAvailability.EXPIRED
                // Access failure must remain distinct from a scheduler outcome.
                evidence.refusal == ManifestRefusal.NOT_RUN_RIDER ||
                    evidence.refusal == ManifestRefusal.OTHER -> RunAvailability.UNAVAILABLE
                manifest == null -> RunAvailability.NOT_CHECKED
                else -> when (manifest.mediaState) {
                    // Pending media with a playable prefix is already partly playable.
                    AlbumMediaState.PENDING -> if (manifest.playablePrefix) {
                        RunAvailability.PLAYABLE_PREFIX
                    } else {
                        RunAvailability.PENDING
                    }
                    // Complete media with partly refused timing is only partially available.
                    AlbumMediaState.COMPLETE -> if (timingPartlyRefused) {
                        RunAvailability.PARTIAL
                    } else {
                        RunAvailability.PLAYABLE
                    }
                    AlbumMediaState.TRUNCATED -> RunAvailability.PARTIAL
                    // A pending timing status keeps unavailable media pending. An unprovable
                    // interval comes before refused timing, and anything else is plainly
                    // unavailable.
                    AlbumMediaState.UNAVAILABLE -> when {
                        manifest.timing == AlbumTimingStatus.PENDING -> RunAvailability.PENDING
                        manifest.reason == NO_PROVABLE_INTERVAL -> RunAvailability.NO_SAFE_INTERVAL
                        timingRefused -> RunAvailability.TIMING_NOT_VERIFIED
                        else -> RunAvailability.UNAVAILABLE
                    }
                    AlbumMediaState.UNSUPPORTED -> RunAvailability.UNAVAILABLE
                }
            }

            // Counts complete media or a playable prefix, whether or not the run has ended.
            val hasPlayableServerMedia =
                manifest?.playablePrefix == true ||
                    manifest?.mediaState == AlbumMediaState.COMPLETE
            // Since && binds tighter than ||, manifest media gives a recorded run only when the
            // manifest is also terminal.
            val providesVideo =
                evidence.server == ServerRunAvailability.RECORDED ||
                    evidence.localPlan == LocalPlanStatus.CAPTURED ||
                    ended(manifest) && hasPlayableServerMedia
            val currentFrames =
                evidence.localPlan == LocalPlanStatus.RECORDING_OBSERVED ||
                    evidence.server == ServerRunAvailability.RECORDING_OBSERVED
            val staleFrames = evidence.localPlan == LocalPlanStatus.RECORDING_LAST_SEEN
            val noVideo =
                evidence.server == ServerRunAvailability.NOT_RECORDED ||
                    evidence.localPlan == LocalPlanStatus.REFUSED
            val hasFrames = currentFrames || staleFrames
            val hasVerifiedServerRecording =
                evidence.server == ServerRunAvailability.ACCEPTED
            // No explicit end outcome can be manufactured from missing evidence.
            val execution = when {
                providesVideo -> RunExecution.RECORDED
                // A plain NOT_RECORDED needs no frames, no manifest and no server ACCEPTED status,
                // so any of these blocks a firm no-video result.
                noVideo && !hasFrames && manifest == null && !hasVerifiedServerRecording ->
                    RunExecution.NOT_RECORDED
                // Frames alongside a no-video outcome leave the outcome unconfirmed.
                noVideo && hasFrames -> RunExecution.OUTCOME_UNCONFIRMED
                currentFrames ->
                    RunExecution.RECORDING_OBSERVED
                evidence.localPlan == LocalPlanStatus.OUTCOME_UNCONFIRMED ->
                    RunExecution.OUTCOME_UNCONFIRMED
                hasFrames -> RunExecution.RECORDING_LAST_SEEN
                // Playable server media on a non-terminal manifest still counts as recorded once
                // the frame cases are ruled out.
                hasPlayableServerMedia -> RunExecution.RECORDED
                evidence.localPlan == LocalPlanStatus.ACCEPTED || hasVerifiedServerRecording ->
                    RunExecution.ACCEPTED
                // A manifest with no stronger signal leaves the outcome unconfirmed, not WAITING.
                manifest != null -> RunExecution.OUTCOME_UNCONFIRMED
                else -> RunExecution.WAITING
            }
            // Refusal reasons come before manifest reasons. For complete media with partly refused
            // timing the fixed code replaces the manifest's own reason.
            val reason = when {
                evidence.refusal == ManifestRefusal.NOT_RUN_RIDER -> "not_run_rider"
                evidence.refusal == ManifestRefusal.OTHER -> "refused"
                manifest?.mediaState == AlbumMediaState.UNSUPPORTED -> "unsupported"
                manifest != null && timingPartlyRefused &&
                    manifest.mediaState == AlbumMediaState.COMPLETE -> TIMING_PARTLY_REFUSED
                // Falls back to the truncation reason when the manifest has no reason.
                manifest != null -> manifest.reason ?: manifest.truncationReason
                else -> null
            }
            // Keeps only the frame states, so the prefix and pending branches can still show
            // active recording.
            val processing = when (execution) {
                RunExecution.RECORDING_OBSERVED,
                RunExecution.RECORDING_LAST_SEEN,
                -> execution
                else -> null
            }
            // Pairing comes before everything else, then availability in a fixed order. Execution
            // is used only to refine pending, prefix and not-checked availability.
            val display = when {
                access == AlbumPairing.UNPAIRED -> RiderRunDisplay.CAMERA_UNPAIRED
                availability == RunAvailability.EXPIRED -> RiderRunDisplay.EXPIRED
                availability == RunAvailability.UNAVAILABLE -> RiderRunDisplay.UNAVAILABLE
                availability == RunAvailability.TIMING_NOT_VERIFIED ->
                    RiderRunDisplay.TIMING_NOT_VERIFIED
                availability == RunAvailability.NO_SAFE_INTERVAL ->
                    RiderRunDisplay.NO_SAFE_INTERVAL
                availability == RunAvailability.PARTIAL -> RiderRunDisplay.PARTIALLY_AVAILABLE
                availability == RunAvailability.PLAYABLE &&
                    RunNotice.SHORTENED in notices -> RiderRunDisplay.PLAYBACK_SHORTENED
                availability == RunAvailability.PLAYABLE -> RiderRunDisplay.READY
                availability == RunAvailability.PLAYABLE_PREFIX ->
                    when (processing) {
                        RunExecution.RECORDING_OBSERVED -> RiderRunDisplay.RECORDING
                        RunExecution.RECORDING_LAST_SEEN -> RiderRunDisplay.LAST_SEEN_RECORDING
                        else -> RiderRunDisplay.UPLOADING_SOME_READY
                    }
                availability == RunAvailability.PENDING ->
                    when (processing) {
                        RunExecution.RECORDING_OBSERVED -> RiderRunDisplay.RECORDING
                        RunExecution.RECORDING_LAST_SEEN -> RiderRunDisplay.LAST_SEEN_RECORDING
                        else -> RiderRunDisplay.PREPARING_REPLAY
                    }
                availability == RunAvailability.NOT_CHECKED ->
                    when (execution) {
                        RunExecution.RECORDING_OBSERVED -> RiderRunDisplay.RECORDING
                        RunExecution.RECORDING_LAST_SEEN -> RiderRunDisplay.LAST_SEEN_RECORDING
                        RunExecution.NOT_RECORDED -> RiderRunDisplay.NOT_RECORDED
                        RunExecution.WAITING -> RiderRunDisplay.WAITING_FOR_CAMERA
                        RunExecution.ACCEPTED -> RiderRunDisplay.CAMERA_ACCEPTED
                        RunExecution.OUTCOME_UNCONFIRMED -> RiderRunDisplay.OUTCOME_UNCONFIRMED
                        // A recorded run with no manifest shows RECORDED_NOT_CHECKED only on a
                        // server RECORDED status. Other video sources, such as a local capture,
                        // show PREPARING_REPLAY.
                        RunExecution.RECORDED ->
                            if (evidence.server == ServerRunAvailability.RECORDED) {
                                RiderRunDisplay.RECORDED_NOT_CHECKED
                            } else {
                                RiderRunDisplay.PREPARING_REPLAY
                            }
                    }
                else -> throw NoWhenBranchMatchedException()
            }
            // The display here is the raw classification; of() may still replace it with
            // OFFLINE_LAST_CHECKED.
            return Known(execution, access, availability, notices, reason, display)
        }
    }
}

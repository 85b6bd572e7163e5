/*
 * Builds everything the Home screen shows from several inputs: the entry status, the rider's
 * control view, pairing progress, account pairings, group members, published and person names,
 * browsers and batteries. Each phone id gets one name through a fixed fallback chain, and that
 * name is reused by every face, row and list. A blocking condition wins over everything else.
 * After that, Home shows the local camera face while there are no targets, and otherwise the
 * remote face, which comes from the rider's targets or, with no targets, from the selection. The
 * button, the phone rows, the badges, the links and the attention list are each worked out from
 * the same shared values. The function reads only its arguments and the monotonic clock.
 */
package video.pose.app.ui.home

import android.os.SystemClock
import video.pose.app.AppGraph
import video.pose.app.album.PhoneIdentity
import video.pose.app.camera.BackgroundAvailability
import video.pose.app.pairing.ProductionPairingOwner
import video.pose.app.rider.RiderControl
import video.pose.app.ui.PhoneNames
import video.pose.core.interval.IntervalEndReason
import video.pose.core.interval.IntervalStatus
import video.pose.core.projection.RiderTargetPhase
import video.pose.core.projection.RiderViewPhase

/**
 * What Home shows, from the entry status, the rider's view (null until control is up), the paired
 * peers, the account's pairings, the talk members, the published phones and the cameras' batteries.
 */
internal fun homeState(
    view: AppGraph.EntryView,
    rider: RiderControl.View?,
    peers: Map<String, ProductionPairingOwner.PeerProgress>,
    pending: Boolean,
    identities: Map<String, PhoneIdentity>,
    pairings: Set<String>,
    members: Set<String>,
    published: Map<String, String>,
    persons: Map<String, String>,
    browsers: Set<String>,
    batteries: Map<String, Int?>,
): HomeState {
    // This phone's own id. It always shows as Link.SELF and its row is always available;
    // listOfNotNull drops it when absent.
    val self = view.deviceId
    // Is an empty map while the rider view is null, so no camera name, LOCAL link or availability
    // can come from cameras before control is up.
    val cameras = rider?.cameras.orEmpty().associateBy { it.id }
    // The fallback order is: the user-set name unless blank, the published name, the person name,
    // the camera's own name unless blank, and finally PhoneNames.of. A Save with a blank name
    // therefore falls through to the later sources.
    fun name(id: String): String =
        identities[id]?.name?.takeIf { it.isNotBlank() } ?: published[id] ?: persons[id]
            ?: cameras[id]?.name?.takeIf { it.isNotBlank() } ?: PhoneNames.of(id)

    // The first matching case wins, so a required restart hides a storage fault. A null rider
    // never blocks here; only a present rider with valid == false does.
    val blocked = when {
        rider?.restartRequired == true -> Face.Block.RESTART_REQUIRED
        view.fault == AppGraph.Fault.STORAGE || view.storageError != null -> Face.Block.STORAGE_UNAVAILABLE
        view.setup == AppGraph.Setup.ENROLLMENT_BLOCKED -> Face.Block.SETUP_FAILED
        rider?.valid == false -> Face.Block.STATUS_UNAVAILABLE
        else -> null
    }?.let(Face::Blocked)

    // Computed once and used twice: by the local face below and by HomeState.background.
    val background = backgroundCamera(view)
    // There is no local face while the camera is idle. ACTIVE_STATE_UNKNOWN and ACTIVE_RECORDING
    // have their own faces, and every other status, including ENABLING and the INACTIVE_ values,
    // shows as ON.
    val local = if (view.cameraIdle) null else Face.ThisCamera(
        state = when (background.status) {
            BackgroundStatus.ACTIVE_STATE_UNKNOWN -> Face.Local.UNKNOWN
            BackgroundStatus.ACTIVE_RECORDING -> Face.Local.RECORDING
            else -> Face.Local.ON
        },
        sound = if (view.background.microphone) Face.LocalSound.ON else Face.LocalSound.OFF,
    )

    val targets = rider?.targets.orEmpty()
    // Remaining milliseconds are rounded up to whole seconds: 1 ms and 1000 ms both give 1, 1001
    // ms gives 2, and 0 gives 0. The value is null outside the COUNTDOWN phase.
    val countdown = rider?.countdownRemainingMs?.takeIf { rider.phase == RiderViewPhase.COUNTDOWN }
        ?.let { ((it + 999) / 1000).toInt() }
    // Time since the run's start on the monotonic clock, taken once per call, so it only advances
    // when homeState runs again. A start lying in the future clamps to 0.
    val observedMs = rider?.timing?.let { SystemClock.elapsedRealtime() - it.startsAtElapsedMs }?.coerceAtLeast(0)
    // Works out one target's face. CLOCK_RECOVERY_NEEDED for the whole run overrides every target
    // phase.
    fun face(id: String, target: RiderControl.Target): Face {
        val n = name(id)
        if (rider?.phase == RiderViewPhase.CLOCK_RECOVERY_NEEDED) return Face.ClockRecovery(n)
        return when (target.phase) {
            // While a countdown runs, it replaces the waiting face. Otherwise an accepted target
            // waits for frames and a target that has not accepted yet shows as sent.
            RiderTargetPhase.WAITING_ACCEPTANCE, RiderTargetPhase.ACCEPTED ->
                countdown?.let { Face.Countdown(n, it, target.accepted) }
                    ?: if (target.accepted) Face.Waiting(n, Face.Wait.FRAMES) else Face.Waiting(n, Face.Wait.SENT)
            // Once an end has been requested, a recording target shows Stopping. Elapsed time
            // appears only after that target has observed a frame; before that it is null.
            RiderTargetPhase.RECORDING_PREDICTED, RiderTargetPhase.RECORDING_OBSERVED ->
                if (rider?.endRequested == true) Face.Stopping(n, target.accepted)
                else Face.Recording(n, observedMs.takeIf { target.observedFrame }, rider?.frameFresh == true)
            // EXPIRED is checked before PREPARING_VIDEO, so a timed-out target shows TimeUp even
            // while the video is being prepared.
            RiderTargetPhase.ENDED -> when {
                target.terminal == IntervalStatus.EXPIRED -> Face.TimeUp(n)
                rider?.phase == RiderViewPhase.PREPARING_VIDEO -> Face.Waiting(n, Face.Wait.CAMERA_SAVING)
                else -> Face.Ended(n, end(target.endReason), target.observedFrame)
            }
            RiderTargetPhase.CANCELLED -> Face.Cancelled(n)
            // A refusal without a stated reason shows as OTHER.
            RiderTargetPhase.REFUSED -> Face.RecRefused(n, clear = true, why = target.refusal ?: RiderControl.CameraRefused.OTHER)
            RiderTargetPhase.FAILED -> Face.Failed(n, clear = true, reason = target.failure)
            RiderTargetPhase.UNCONFIRMED -> Face.Unconfirmed(n)
        }
    }

    val selected = rider?.selectedCameraIds.orEmpty()
    // The phones that could be recorded from. Group members are not included, so a phone that is
    // only a member still leads to NoPhone.
    val others = cameras.keys + peers.filterValues { it.locallyTrusted }.keys + pairings + published.keys
    // Cases are taken in order. For example, two targets that both have a terminal status give
    // MultipleResults; if one is unfinished, the next case shows a single target. UNCONFIRMED
    // counts as failed.
    val remote: Face = when {
        rider == null -> Face.Loading
        targets.size > 1 && targets.values.none { it.terminal == null } -> Face.MultipleResults(
            ended = targets.values.count { it.phase == RiderTargetPhase.ENDED },
            cancelled = targets.values.count { it.phase == RiderTargetPhase.CANCELLED },
            failed = targets.values.count { it.phase == RiderTargetPhase.FAILED || it.phase == RiderTargetPhase.UNCONFIRMED },
            refused = targets.values.count { it.phase == RiderTargetPhase.REFUSED },
        )
        // Shows the rider's selected target, or the first target when the selected one has none.
        targets.isNotEmpty() -> (targets.entries.firstOrNull { it.key == rider.selected } ?: targets.entries.first())
            .let { face(it.key, it.value) }
        // Entries equal to this phone's own id do not count as another phone.
        others.none { it != self } -> Face.NoPhone
        selected.isEmpty() -> Face.ChoosePhone
        selected.none { it in cameras } -> Face.NoPhoneReachable
        // For a single selection, the open acknowledgement decides the face. With no
        // acknowledgement, an offline-only camera is NotPrepared and anything else is Ready.
        // Several selections give one Ready face with the names joined by ", ".
        selected.size == 1 -> selected.first().let { id ->
            when (rider.opens[id]) {
                RiderControl.Ack.SENT -> Face.Preparing(name(id))
                RiderControl.Ack.CAMERA_REFUSED -> Face.PrepareRefused(name(id))
                RiderControl.Ack.CAMERA_ACCEPTED -> Face.Ready(name(id))
                null -> if (cameras[id]?.offlineOnly == true) Face.NotPrepared(name(id)) else Face.Ready(name(id))
            }
        }
        else -> Face.Ready(selected.joinToString { name(it) })
    }

    // Order matters: canEnd during a countdown becomes CANCEL before it can become STOP, and
    // STOP_AGAIN needs both a pending end request and permission to retry.
    val button = when {
        blocked != null || rider == null -> RecordAction.NONE
        rider.canEnd && rider.phase == RiderViewPhase.COUNTDOWN -> RecordAction.CANCEL
        rider.canEnd -> RecordAction.STOP
        rider.endRequested && rider.canRetryEnd -> RecordAction.STOP_AGAIN
        rider.runUnresolved -> RecordAction.CLEAR
        rider.canBegin -> RecordAction.REC
        else -> RecordAction.NONE
    }

    // A phone without a target takes its badge from the open acknowledgement. A phone with a
    // target takes it from the target's phase. RECORDING_PREDICTED still reads as STARTING; only
    // an observed recording shows RECORDING or STOPPING.
    fun badge(id: String): Badge? {
        val target = targets[id] ?: return when (rider?.opens?.get(id)) {
            RiderControl.Ack.SENT -> Badge.PREPARING
            RiderControl.Ack.CAMERA_ACCEPTED -> Badge.READY
            RiderControl.Ack.CAMERA_REFUSED -> Badge.PROBLEM
            null -> null
        }
        return when (target.phase) {
            RiderTargetPhase.WAITING_ACCEPTANCE -> Badge.PREPARING
            RiderTargetPhase.ACCEPTED, RiderTargetPhase.RECORDING_PREDICTED -> Badge.STARTING
            RiderTargetPhase.RECORDING_OBSERVED -> if (rider?.endRequested == true) Badge.STOPPING else Badge.RECORDING
            RiderTargetPhase.ENDED -> Badge.LAST_RECORDING
            RiderTargetPhase.REFUSED, RiderTargetPhase.FAILED, RiderTargetPhase.UNCONFIRMED -> Badge.PROBLEM
            RiderTargetPhase.CANCELLED -> null
        }
    }

    // Order matters. An account pairing beats a local peer, and a trusted peer whose internet
    // state is settled shows ACCOUNT_PENDING instead of PAIRED while a pairing is pending. Peers
    // that are not locally trusted are ignored.
    fun link(id: String): Link {
        val peer = peers[id]?.takeIf { it.locallyTrusted }
        return when {
            id == self -> Link.SELF
            id in pairings -> Link.ACCOUNT
            peer != null -> when (peer.internet) {
                ProductionPairingOwner.Internet.WAITING_CREDENTIAL -> Link.WAITING_SIGN_IN
                ProductionPairingOwner.Internet.WAITING_PROOF,
                ProductionPairingOwner.Internet.OWN_PROOF_ACCEPTED -> Link.FINISHING_PAIRING
                else -> if (pending) Link.ACCOUNT_PENDING else Link.PAIRED
            }
            id in published -> Link.ACCOUNT
            id in cameras -> Link.LOCAL
            else -> Link.UNKNOWN
        }
    }

    // The row order follows the source order here: self, then cameras, trusted peers, pairings,
    // published names and members. distinct keeps the first place of an id that appears more than
    // once, and blank ids are dropped.
    val ids = (listOfNotNull(self) + cameras.keys + peers.filterValues { it.locallyTrusted }.keys + pairings +
        published.keys + members).filter { it.isNotBlank() }.distinct()
    val phones = ids.map { id ->
        val camera = cameras[id]
        // This phone is always available. Another phone is available only when it is a camera that
        // is not offline-only; recentlyActive repeats the same value.
        val available = id == self || (camera != null && !camera.offlineOnly)
        // Only observed recording shows time. Every recording row shares the same observedMs and
        // maxRemainingMs.
        val recording = targets[id]?.phase == RiderTargetPhase.RECORDING_OBSERVED
        PhoneRow(
            id = id,
            name = name(id),
            model = null,
            selected = id in selected,
            available = available,
            link = link(id),
            badge = badge(id),
            batteryPercent = batteries[id],
            recentlyActive = available,
            accountPaired = id in pairings,
            colorKey = identities[id]?.color,
            iconKey = identities[id]?.icon,
            locallyTrusted = peers[id]?.locallyTrusted == true,
            inGroup = id in members,
            unfinishedRun = targets[id]?.let { it.terminal == null } == true,
            browser = id in browsers,
            recordingMs = observedMs?.takeIf { recording },
            remainingMs = rider?.maxRemainingMs?.takeIf { recording },
        )
    }

    // The checks are independent, so several entries can show together in this fixed order. A null
    // attentionOriginals counts as 0.
    val attention = buildList {
        if (rider?.restartRequired == true) add(Attention.RESTART)
        if (view.fault == AppGraph.Fault.STORAGE || view.storageError != null) add(Attention.STORAGE)
        if (view.setup == AppGraph.Setup.ENROLLMENT_BLOCKED) add(Attention.SETUP)
        if (view.setup == AppGraph.Setup.CREDENTIAL_REFUSED) add(Attention.SIGN_IN)
        if (view.fault == AppGraph.Fault.UPLOADS || (view.attentionOriginals ?: 0) > 0) add(Attention.UPLOADS)
        if (!view.networkAvailable) add(Attention.CONNECTION)
        if (pending || peers.values.any { it.hookFailed }) add(Attention.PAIRING)
    }

    // The headline is blocked first, then the local face while no target exists, then the remote
    // face. waitingFor lists acceptances only while the run is active.
    return HomeState(
        headline = blocked ?: local?.takeIf { targets.isEmpty() } ?: remote,
        remote = remote,
        local = local,
        button = button,
        hint = Face.EarlierSession.takeIf { rider?.sessionRetired == true && targets.isNotEmpty() },
        canStopWaiting = rider != null && rider.canClose && !rider.canEnd &&
            (rider.phase == RiderViewPhase.RECORDING_UNCONFIRMED || rider.outstanding),
        phones = phones,
        attention = attention,
        replay = rider?.takeIf { it.canReplay }?.let {
            // The tile names the rider's selected camera. runOver marks a run that ended at the
            // maximum duration.
            ReplayTile(name(it.selected), runOver = it.endReason == IntervalEndReason.MAX_DURATION)
        },
        refusal = rider?.refusal,
        background = background,
        waitingFor = targets.filterValues { it.phase == RiderTargetPhase.WAITING_ACCEPTANCE && rider?.runActive == true }
            .keys.map(::name),
        preparing = rider?.opens.orEmpty().filterValues { it == RiderControl.Ack.SENT }.keys.map(::name),
        recordingSummary = rider?.notice,
        pendingUploads = view.pendingOriginals,
        countdown = countdown,
    )
}

/**
 * A capture failure and a missing reason both show as UNKNOWN.
 */
private fun end(reason: IntervalEndReason?): Face.End = when (reason) {
    IntervalEndReason.RIDER_END -> Face.End.YOUR_STOP
    IntervalEndReason.MAX_DURATION -> Face.End.TIME_LIMIT
    IntervalEndReason.CAMERA_STOP -> Face.End.STOPPED_ON_THAT_PHONE
    IntervalEndReason.CAPTURE_FAILURE, null -> Face.End.UNKNOWN
}

/** The background camera as Home shows it: ACTIVE splits by whether the camera records. */
private fun backgroundCamera(view: AppGraph.EntryView): BackgroundCamera {
    val state = view.background
    val status = when (state.status) {
        // ACTIVE splits on cameraIdle, so it never yields ACTIVE_STATE_UNKNOWN.
        BackgroundAvailability.Status.ACTIVE ->
            if (view.cameraIdle) BackgroundStatus.ACTIVE_NOT_RECORDING else BackgroundStatus.ACTIVE_RECORDING
        BackgroundAvailability.Status.ENABLING -> BackgroundStatus.ENABLING
        // Builds the constant by name, with a null reason treated as OFF, so OFF gives
        // INACTIVE_OFF. Each Inactive value needs a BackgroundStatus constant of the same name
        // with the INACTIVE_ prefix.
        BackgroundAvailability.Status.INACTIVE ->
            BackgroundStatus.valueOf("INACTIVE_" + (state.inactive ?: BackgroundAvailability.Inactive.OFF).name)
    }
    // Retry is offered only when background is enabled, the status is inactive and the stored
    // reason is not OFF.
    return BackgroundCamera(
        enabled = state.enabled,
        status = status,
        canRetry = state.enabled && state.status == BackgroundAvailability.Status.INACTIVE &&
            state.inactive != BackgroundAvailability.Inactive.OFF,
        unsaved = view.soundUnsaved,
    )
}

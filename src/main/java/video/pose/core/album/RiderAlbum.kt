package video.pose.core.album

/** A rider's album: the run items and the dropped entries. */
public data class RiderAlbum(
    val items: List<RiderRunItem>,
    val dropped: List<AlbumDrop>,
)

/**
 * Orders a camera's server shares by how much they can show: coverage version, availability rank,
 * number of notices, fresh over cached, then generation. The greatest is the best share.
 */
private val COVERAGE_ORDER: Comparator<ServerShare> = compareBy<ServerShare>(
    { it.contribution.coverageVersion ?: -1 },
    { it.contribution.availability.rank },
    { it.contribution.notices.size },
    { it.freshness == Freshness.FRESH },
    { it.generation },
)

/** True only when this pairing is PAIRED and its exchange is exactly [exchange]. */
fun LocalPairing?.inForce(exchange: String?): Boolean =
    this != null && status == AlbumPairing.PAIRED && exchangeId != null && exchange != null && exchangeId == exchange

/** Either side UNPAIRED makes the result UNPAIRED; otherwise only a PAIRED local pairing counts as paired. */
fun combinePairing(local: AlbumPairing, server: AlbumPairing?): AlbumPairing = when {
    // An UNPAIRED from either side overrides even a local PAIRED.
    local == AlbumPairing.UNPAIRED || server == AlbumPairing.UNPAIRED -> AlbumPairing.UNPAIRED
    local == AlbumPairing.PAIRED -> AlbumPairing.PAIRED
    else -> AlbumPairing.UNKNOWN
}

/**
 * Explicit ranks keep the coverage order independent of enum declaration order: RECORDED outranks
 * NOT_RECORDED, which outranks RECORDING_OBSERVED.
 */
private val ServerRunAvailability.rank: Int
    get() = when (this) {
        ServerRunAvailability.UNKNOWN -> 0
        ServerRunAvailability.ACCEPTED -> 1
        ServerRunAvailability.RECORDING_OBSERVED -> 2
        ServerRunAvailability.NOT_RECORDED -> 3
        ServerRunAvailability.RECORDED -> 4
    }

/**
 * Per camera, the access fence. It starts from the stored fences filed under their own camera id,
 * then applies every server contribution (a denial always, a grant only while the local pairing is
 * in force under the same exchange), then this rider's own manifests the same way.
 */
private fun accessFences(inputs: RiderAlbumInputs): Map<String, CameraAccessFence> {
    // Fences filed under a key other than their own camera id are discarded. The copy lets updates
    // proceed without touching inputs.fences.
    val fences = HashMap(inputs.fences.filter { it.key == it.value.cameraId })

    fun inForce(camera: String, exchange: String?) = inputs.pairing[camera].inForce(exchange)

    fun update(camera: String, change: (CameraAccessFence) -> CameraAccessFence) {
        fences[camera] = change(fences[camera] ?: CameraAccessFence(camera))
    }

    // Server contributions are applied before this rider's manifests, so manifest denials and
    // grants act on the fence the server data already shaped.
    for (obs in inputs.server) {
        for (c in obs.run.contributions) {
            val exchange = obs.exchanges[c.cameraId]
            when {
                c.access == AlbumPairing.UNPAIRED ->
                    update(c.cameraId) { it.denied(obs.generation, exchange) }
                c.access == AlbumPairing.PAIRED && inForce(c.cameraId, exchange) ->
                    update(c.cameraId) { it.affirmed(obs.generation, exchange) }
            }
        }
    }

    // This rider's own manifests: a NOT_PAIRED refusal denies, a summary under the live exchange affirms.
    for ((key, check) in inputs.manifests) {
        // Manifests fetched for other riders never move this rider's fences.
        if (key.run.riderDeviceId != inputs.self) continue
        when {
            check.refusal == ManifestRefusal.NOT_PAIRED ->
                update(key.cameraId) { it.denied(check.generation, check.exchangeId) }
            check.summary != null && inForce(key.cameraId, check.exchangeId) ->
                update(key.cameraId) { it.affirmed(check.generation, check.exchangeId) }
        }
    }

    return fences
}

/**
 * Derives one camera's effective access, its best unfenced server share and its usable manifest from
 * the standing pairing and the camera's fence:
 *  - pairing UNPAIRED → UNPAIRED;
 *  - a standing fence → UNPAIRED, unless it was denied under another exchange than the current one;
 *  - otherwise the pairing combined with the newest unfenced server share.
 */
private fun cameraShare(
    pairing: LocalPairing,
    fence: CameraAccessFence,
    contributions: List<ServerShare>,
    manifest: ManifestCheck?,
): CameraShare {
    val exchange = pairing.exchangeId

    fun inForce(exchange: String?) = pairing.inForce(exchange)

    // UNPAIRED shares are left out here, so they affect access only through the fence built in
    // accessFences, never through newest.
    val usable = contributions.filter { it.contribution.access != AlbumPairing.UNPAIRED && !fence.fences(it.generation) }
    // Access follows the newest usable generation, while the share shown follows the coverage
    // order below. The two can be different shares.
    val newest = usable.maxByOrNull { it.generation }
    val access = when {
        pairing.status == AlbumPairing.UNPAIRED -> AlbumPairing.UNPAIRED
        // A fence denied under another exchange than the current one no longer applies, so access
        // then comes from the pairing alone. The newest server share is ignored here: PAIRED stays
        // PAIRED and anything else becomes UNKNOWN. Without a current exchange or a recorded
        // denial exchange, the fence holds.
        fence.standing -> if (exchange != null && fence.deniedUnder != null && fence.deniedUnder != exchange)
            combinePairing(pairing.status, null)
        else AlbumPairing.UNPAIRED
        else -> combinePairing(pairing.status, newest?.contribution?.access)
    }
    val best = usable.maxWithOrNull(COVERAGE_ORDER)
    // Fresh only when the share was fresh and answered under the exchange that is in force now.
    val serverFreshness = if (best != null && best.freshness == Freshness.FRESH && inForce(best.exchange)) {
        Freshness.FRESH
    } else {
        Freshness.CACHED
    }
    // A manifest counts only if it says something, is not a NOT_PAIRED refusal and is not fenced.
    val manifestEvidence = manifest?.takeIf {
        // A manifest with neither summary nor refusal says nothing and is ignored.
        it.refusal != ManifestRefusal.NOT_PAIRED &&
            (it.summary != null || it.refusal != null) && !fence.fences(it.generation)
    }
    val manifestFreshness = if (manifestEvidence != null && manifestEvidence.freshness == Freshness.FRESH && inForce(manifestEvidence.exchangeId)) {
        Freshness.FRESH
    } else {
        Freshness.CACHED
    }
    // Records that some server share or manifest was set aside by the fence.
    val withheld = contributions.any { fence.fences(it.generation) } ||
        (manifest != null && (manifest.summary != null || manifest.refusal != null) && fence.fences(manifest.generation))
    return CameraShare(access, best, serverFreshness, manifestEvidence, manifestFreshness, withheld)
}

/**
 * Merges the rider's local plans and server observations into album items, in album order. Plans
 * from another rider and runs without any camera are dropped and named; a run present in both views
 * shows each camera once.
 */
fun mergeRiderRuns(inputs: RiderAlbumInputs): RiderAlbum {
    val drops = mutableListOf<AlbumDrop>()
    // Fold local plans with the same AlbumRunId: earliest wall time, trusted only if every plan is
    // trusted, and each camera keeps its most advanced status.
    val localById = linkedMapOf<AlbumRunId, LocalRiderPlan>()
    for (plan in inputs.local) {
        if (plan.riderDeviceId != inputs.self) {
            drops += AlbumDrop(plan.sessionId, plan.runId, AlbumDropReason.OTHER_RIDER)
            continue
        }
        if (plan.cameras.isEmpty()) {
            drops += AlbumDrop(plan.sessionId, plan.runId, AlbumDropReason.NO_CAMERA)
            continue
        }
        val key = AlbumRunId(inputs.self, plan.sessionId, plan.runId)
        val held = localById[key]
        // Example: plans at 5000 ms trusted and 3000 ms untrusted fold to 3000 ms, untrusted. A
        // camera in both plans keeps the status with the higher ordinal.
        localById[key] = if (held == null) plan else held.copy(
            createdWallEpochMs = minOf(held.createdWallEpochMs, plan.createdWallEpochMs),
            clockTrusted = held.clockTrusted && plan.clockTrusted,
            cameras = (held.cameras.keys + plan.cameras.keys).associateWith { id ->
                listOfNotNull(held.cameras[id], plan.cameras[id]).maxBy { it.ordinal }
            },
            confirmedNoVideoCameras = held.confirmedNoVideoCameras.orEmpty() + plan.confirmedNoVideoCameras.orEmpty(),
            videoObservedCameras = held.videoObservedCameras.orEmpty() + plan.videoObservedCameras.orEmpty(),
        )
    }

    val serversById = linkedMapOf<AlbumRunId, MutableList<ServerRunObservation>>()
    for (obs in inputs.server) {
        val run = obs.run
        // An overflowed run is kept even with no listed contributions, since its cameras could not
        // all be listed.
        if (run.contributions.isEmpty() && !run.overflow) {
            // A run that armed no camera has nothing to show.
            drops += AlbumDrop(run.sessionId, run.runId, AlbumDropReason.NO_CAMERA)
            continue
        }
        // Server runs are keyed under this rider, so they merge with local plans of the same
        // session and run.
        serversById.getOrPut(AlbumRunId(inputs.self, run.sessionId, run.runId)) { mutableListOf() } += obs
    }

    val fences = accessFences(inputs)
    // The union lists each run once, local plans first. sortedForAlbum decides the final order.
    val ids = localById.keys + serversById.keys
    val items = ids.map { id ->
        val local = localById[id]
        val servers = serversById[id].orEmpty()
        val contributions = servers
            .flatMap { obs ->
                obs.run.contributions.map { c ->
                    ServerShare(c, obs.generation, obs.exchanges[c.cameraId], obs.freshness)
                }
            }
            .groupBy { it.contribution.cameraId }
        val authoritative = if (local != null) {
            AlbumDisplayDate.ofWallClock(local.createdWallEpochMs, local.clockTrusted)
        } else {
            // Server only: take the best-dated run; its wall time counts only if its date quality vouches for it.
            val best = servers.map { it.run }
                .sortedWith(compareBy<ServerRun>({ it.dateQuality.ordinal }, { it.createdWallEpochMs ?: Long.MAX_VALUE }))
                .first()
            val trusted = if (best.dateQuality.vouched) best.createdWallEpochMs else null
            AlbumDisplayDate.ofWallClock(trusted)
        }
        // The union of local and server camera ids shows each camera once, sorted by id.
        val cameras = (local?.cameras?.keys.orEmpty() + contributions.keys).sorted().map { camera ->
            // No local pairing means unknown, never known-paired.
            val pairing = inputs.pairing[camera] ?: LocalPairing(AlbumPairing.UNKNOWN)
            val fence = fences[camera] ?: CameraAccessFence(camera)
            val shown = cameraShare(pairing, fence, contributions[camera].orEmpty(), inputs.manifests[RiderContributionKey(id, camera)])
            val share = shown.access
            RiderRunContribution(
                camera,
                RiderRunState.of(
                    RiderRunEvidence(
                        pairing = share,
                        localPlan = local?.cameras?.get(camera),
                        server = shown.server?.contribution?.availability,
                        serverNotices = shown.server?.contribution?.notices.orEmpty(),
                        serverFreshness = shown.serverFreshness,
                        manifest = shown.manifest?.summary,
                        refusal = shown.manifest?.refusal,
                        manifestFreshness = shown.manifestFreshness,
                        serverWithheld = shown.withheld,
                        // Only the local plan row can vouch for these.
                        localConfirmedNoVideo = camera in local?.confirmedNoVideoCameras.orEmpty(),
                        localVideoObserved = camera in local?.videoObservedCameras.orEmpty(),
                    )
                ),
            )
        }
        RiderRunItem(
            id = id,
            date = authoritative,
            contributions = cameras,
            source = when {
                local != null && servers.isNotEmpty() -> AlbumRunSource.BOTH
                local != null -> AlbumRunSource.LOCAL_ONLY
                else -> AlbumRunSource.SERVER_ONLY
            },
            cameraCount = maxOf(
                cameras.size,
                servers.maxOfOrNull { it.run.cameraCount } ?: 0,
            ),
        )
    }
    return RiderAlbum(items.sortedForAlbum(), drops)
}

package video.pose.core.album

class RiderAlbumRepository(
    private val store: RiderAlbumStore,
    val plans: AlbumLocalPlanPort,
) {

    private var applied: Long = 0L

    private suspend fun collect(
        me: String,
        window: AlbumWindow,
        planRevision: Long,
    ): Held {
        // Merges the local plan stream with the remote row stream in cursor order;
        // on equal cursors the local entry is taken first. Local plans of other
        // devices or without cameras are kept as strays, at most `limit` of them.
        val limit = window.limit
        val query = window.query
        val local = Source<LocalRiderPlan>(limit) { after, n -> localEntries(me, after, n, query) }
        val remote = Source<ServerRunObservation>(limit) { after, n ->
            store.rows(me, after, n, query).map { AlbumRunCursor.of(it.run) to it }
        }
        val heldRows = ArrayList<ServerRunObservation>()
        val heldPlans = ArrayList<LocalRiderPlan>()
        val strays = ArrayList<LocalRiderPlan>()
        var truncated = false
        var count = 0
        var examined = 0
        var lastRun: AlbumRunCursor? = null
        while (true) {
            val plan = local.peek(window.after)
            val row = remote.peek(window.after)
            if (plan == null && row == null) break
            // At most four candidates are examined per page slot.
            if (count == limit || examined == limit * 4) {
                // The page filled, or the examining budget ran out; more
                // qualifying rows may exist beyond this point.
                truncated = true
                break
            }
            examined++
            val takeRemote = row != null && (plan == null || plan.first > row.first)
            if (takeRemote) {
                val hit = row!!
                remote.take()
                // This is set even when the row is skipped, so the next page starts past every
                // examined entry.
                lastRun = hit.first
                // An own plan with cameras that the query takes already covers
                // this run, so the remote row is skipped.
                var plan2 = plans.plan(me, hit.second.run.sessionId, hit.second.run.runId)
                // A plan from another device or without cameras is dropped here, so the row is
                // held without a plan.
                if (plan2 != null && !(plan2.riderDeviceId == me && plan2.cameras.isNotEmpty())) plan2 = null
                if (plan2 == null || !query.takes(plan2)) {
                    heldRows += hit.second
                    count++
                    heldPlans += listOfNotNull(plan2)
                }
            } else {
                val entry = plan!!
                local.take()
                lastRun = entry.first
                if (entry.second.riderDeviceId == me && entry.second.cameras.isNotEmpty()) {
                    heldPlans += entry.second
                    count++
                    val hit = store.row(me, entry.second.sessionId, entry.second.runId)
                    if (hit != null) heldRows += hit
                } else if (strays.size < limit) {
                    strays += entry.second
                }
            }
        }
        // Contribution keys of every chosen plan and row.
        val keys = (heldPlans
            .flatMap { p -> p.cameras.keys.map { RiderContributionKey(AlbumRunId(me, p.sessionId, p.runId), it) } } +
            heldRows.flatMap { o -> o.run.contributions.map { c ->
                RiderContributionKey(AlbumRunId(me, o.run.sessionId, o.run.runId), c.cameraId)
            } }).toSet()
        // The store is only queried when there are keys, and any returned keys that were not
        // requested are dropped.
        val manifests = if (keys.isEmpty()) emptyMap() else store.manifests(me, keys).filterKeys { it in keys }
        return Held(
            window = window,
            sync = applied,
            plan = planRevision,
            rows = heldRows,
            plans = heldPlans + strays,
            manifests = manifests,
            keys = keys,
            shortPage = truncated,
            lastRun = lastRun,
        )
    }

    companion object
}

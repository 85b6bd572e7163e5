package video.pose.core.sync

import video.pose.core.model.AssetType
import video.pose.core.model.ReplicaState

fun AssetType.tier(): Tier = when (this) {
    AssetType.THUMBNAIL, AssetType.METADATA, AssetType.PROXY -> Tier.REVIEW
    AssetType.ORIGINAL, AssetType.COMPACT, AssetType.POSE_DATA -> Tier.BULK
}

/**
 * Review types all outrank bulk types; within bulk, pose data ranks above compact, then original.
 */
fun AssetType.basePriority(): Double = when (this) {
    AssetType.THUMBNAIL -> 100.0
    AssetType.METADATA -> 95.0
    AssetType.PROXY -> 90.0
    AssetType.ORIGINAL -> 20.0
    AssetType.COMPACT -> 25.0
    AssetType.POSE_DATA -> 30.0
}

object SyncScheduler {

    // Continuous priority; higher scores are scheduled first within a tier.
    fun score(item: SyncItem, input: SchedulerInput): Double {
        val c = input.config
        // Runs older than the horizon get zero, never a negative score; e.g. horizon 5, latest run
        // 10, item run 8 gives (5 - 2) * recencyPerRun = 3 * recencyPerRun.
        val recency = (c.recencyHorizonRuns - (input.latestRunNumber - item.runNumber)).coerceAtLeast(0) * c.recencyPerRun
        val activeRun = if (item.runNumber == input.latestRunNumber) c.activeRunBonus else 0.0
        val user = if (item.userRequested) c.userRequestedBonus else 0.0
        // Clamped at zero so a firstSeenAt later than now adds no negative aging.
        val waitedMinutes = (input.now - item.firstSeenAt).coerceAtLeast(0L) / 60_000.0
        val aging = minOf(c.agingCap, waitedMinutes * c.agingBonusPerMinute)
        // A zero byteSize gets no bonus and is never divided by; half the bytes received earns
        // half of progressBonusMax.
        val progress = if (item.byteSize > 0) c.progressBonusMax * (item.bytesReceived.toDouble() / item.byteSize) else 0.0
        val servedMiB = (input.recentBytesServed[item.cameraId] ?: 0L) / (1024.0 * 1024.0)
        // Always a penalty or zero, capped so heavy recent service cannot bury an item.
        val fairness = -minOf(c.fairnessPenaltyCap, servedMiB * c.fairnessPenaltyPerMiB)
        return item.assetType.basePriority() + recency + activeRun + user + aging + progress + fairness
    }

    fun plan(input: SchedulerInput): Plan {
        val c = input.config
        val dataUp = input.peers.filter { it.connectionState.dataUp }.map { it.cameraId }.toSet()
        val decisions = ArrayList<Decision>()
        val activeById = input.active.associateBy { it.assetId }
        val itemById = input.items.associateBy { it.assetId }

        // 1. Fail-safe: anything actively running on a peer that has lost data-up pauses.
        val survivingActive = mutableListOf<ActiveTransfer>()
        for (a in input.active) {
            val item = itemById[a.assetId]
            // Peer loss is checked before the item lookup, so a transfer on a lost peer is paused
            // even when its item is unknown or complete.
            if (a.cameraId !in dataUp) {
                decisions += Decision.Pause(a.assetId, a.cameraId, "peer-lost")
            } else if (item == null || item.replicaState == ReplicaState.COMPLETE) {
                // unknown or completed item: dropped without a pause decision
            } else {
                survivingActive += a
            }
        }

        val candidates = input.items
            .filter { it.cameraId in dataUp && it.replicaState != ReplicaState.COMPLETE && it.replicaState != ReplicaState.VERIFYING }
            .map { ScoredItem(it, score(it, input)) }
            .sortedWith(
                compareBy<ScoredItem> { it.item.tier.ordinal } // tier first
                    .thenByDescending { it.score }
                    .thenByDescending { it.item.runNumber }
                    .thenBy { it.item.byteSize }
                    .thenBy { it.item.cameraId }
                    .thenBy { it.item.assetId },
            )

        // Working view of the slot state as we plan; starts from survivingActive.
        val running: MutableSet<String> = survivingActive.map { it.assetId }.toMutableSet()
        val perPeer: MutableMap<String, Int> = survivingActive.groupingBy { it.cameraId }.eachCount().toMutableMap()
        fun freeSlots() = c.maxActiveTransfers - running.size

        fun pauseActive(a: ActiveTransfer, reason: String) {
            running.remove(a.assetId)
            // A missing count defaults to 1 so the decrement lands on zero.
            perPeer[a.cameraId] = (perPeer[a.cameraId] ?: 1) - 1
            decisions += Decision.Pause(a.assetId, a.cameraId, reason)
        }

        // Score lookup so preemption can compare who is most evictable.
        val scoreById = candidates.associate { it.item.assetId to it.score }

        // 2. REVIEW preemption: seek out any REVIEW item not yet running. If there is no free slot
        //    or its peer is at the per-peer cap, evict the most-evictable current BULK transfer.
        //    REVIEW is never itself preempted.
        val waitingReview = candidates.filter { it.item.tier == Tier.REVIEW && it.item.assetId !in running }
        for (w in waitingReview) {
            if (freeSlots() <= 0 || (perPeer[w.item.cameraId] ?: 0) >= c.maxActivePerPeer) {
                val sameTierVictim = run {
                    // Restrict to victims on the same peer if that's the per-peer blocker.
                    val bulkRunning = survivingActive.filter { it.assetId in running && itemById[it.assetId]?.tier == Tier.BULK }
                    // When the per-peer cap is the blocker, only a victim on that peer frees
                    // capacity the waiting item can use.
                    val pool = if ((perPeer[w.item.cameraId] ?: 0) >= c.maxActivePerPeer) bulkRunning.filter { it.cameraId == w.item.cameraId } else bulkRunning
                    // Transfers with no candidate score sort last, so they are the least likely
                    // victims.
                    pool.minByOrNull { scoreById[it.assetId] ?: Double.MAX_VALUE }
                }
                // With no BULK victim the REVIEW item waits; eviction only frees the slot, and
                // step 4 does the starting.
                val victim = sameTierVictim ?: continue
                pauseActive(victim, "preempted-by-review")
            }
        }

        // 3. Starvation aging / fairness: BULK only. For a waiting BULK candidate, pause the
        //    lowest-scored running BULK transfer on another peer that is far over the fair share
        //    and scores below the candidate, so someone else can run this cycle.
        val totalServed = input.recentBytesServed.values.sum().toDouble()
        val peers = dataUp.size
        // E.g. 300 MiB served across 3 data-up peers gives a 100 MiB share; with a multiplier of
        // 2, only peers above 200 MiB qualify.
        val fairShare = if (peers > 0) totalServed / peers else 0.0
        val waitingBulk = candidates.filter { it.item.tier == Tier.BULK && it.item.assetId !in running }
        for (w in waitingBulk) {
            if (freeSlots() > 0) break // a free slot means no starvation pressure here
            val lowerScoreLeader = survivingActive
                .filter { it.assetId in running && itemById[it.assetId]?.tier == Tier.BULK && it.cameraId != w.item.cameraId }
                .filter {
                    val served = (input.recentBytesServed[it.cameraId] ?: 0L).toDouble()
                    fairShare > 0.0 && served > c.starvationShareMultiplier * fairShare &&
                        (scoreById[it.assetId] ?: 0.0) < w.score
                }
                .minByOrNull { scoreById[it.assetId] ?: Double.MAX_VALUE } ?: continue
            pauseActive(lowerScoreLeader, "fairness")
        }

        // 4. Fill free slots with the highest-priority eligible candidates, obeying the
        //    per-peer cap. Skip items we just paused this cycle.
        for (cand in candidates) {
            if (freeSlots() <= 0) break
            if (cand.item.assetId in running) continue
            // A transfer paused earlier in this pass is not restarted in the same plan.
            if (activeById[cand.item.assetId] != null && cand.item.assetId !in running) {
                // was running but got paused just above; do not immediately re-add it
                if (decisions.any { it is Decision.Pause && it.assetId == cand.item.assetId }) continue
            }
            // A candidate whose peer is full is skipped and lower-ranked ones are still tried.
            if ((perPeer[cand.item.cameraId] ?: 0) < c.maxActivePerPeer) {
                running += cand.item.assetId
                perPeer[cand.item.cameraId] = (perPeer[cand.item.cameraId] ?: 0) + 1
                decisions += Decision.Start(cand.item, cand.score)
            }
        }

        return Plan(decisions, candidates)
    }
}

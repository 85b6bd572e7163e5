/*
 * Decides whether a run counts as refused on this device, using three sources: a flow of
 * screen-run facts from the originals database, the rider plan journal and the composition's
 * camera journal. A settled run counts at once. Otherwise the facts must show an END request, no
 * demand and a refusal, and the journal entry must match the plan's BEGIN command and issuer proof
 * for this device. Any missing facts, plan, BEGIN command, composition or journal entry yields
 * false.
 */
package video.pose.app

import kotlinx.coroutines.flow.first

import video.pose.app.interval.RoomRiderPlanJournal
import video.pose.app.media.originals.OriginalsMount
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.RiderPlanScope
import video.pose.core.interval.RunKey

internal class RunRefusalCheck(private val mount: OriginalsMount, private val graph: AppGraph) :
    suspend (RunKey) -> Boolean {
    override suspend fun invoke(run: RunKey): Boolean {
        val reads = mount.db.cameraJournalDao()
            .observeScreenRun(mount.deviceId, run.sessionId, run.runId)
        // Ends the screen first when a rider plan exists without an END request, then re-reads the
        // facts. Success is false until the camera journal holds a durable REFUSED result for this
        // device's exact BEGIN.
        val facts = reads.first() ?: return false
        if (facts.riderRevision != null && !facts.endRequested) {
            // The join waits for that end before the second read; with no rider set, this step is
            // skipped.
            graph.rider.value?.endScreen(run)?.join()
        }
        val refreshed = reads.first() ?: return false
        if (refreshed.settled) return true
        if (!refreshed.endRequested || refreshed.demanded || !refreshed.refused) return false
        val plans = RoomRiderPlanJournal(mount.db, mount.deviceId)
        val plan = plans.read(RiderPlanScope(run)).plans[run] ?: return false
        val begin = plan.beginCommands[mount.deviceId] ?: return false
        val command = IntervalCommandKey(run.sessionId, run.runId, begin.commandId)
        val journal = graph.existingComposition()?.journal ?: return false
        val durable = journal.read(CameraJournalScope(commandKey = command))?.commands?.get(command)
        return durable != null && durable.command == begin &&
            durable.issuerProof == plan.beginProofs[mount.deviceId] &&
            durable.result.durable && durable.result.disposition == CommandDisposition.REFUSED
    }
}

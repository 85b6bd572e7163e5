/*
 * Pages through one camera's pending backend commands from a cursor and validates each page. It
 * then hands every command's proof to the ingress and tallies delivered, answered and refused
 * outcomes. Answered records go to the optional committed sink. The report says whether the
 * backlog drained within maxPages or gives the cursor to resume from.
 */
package video.pose.core.interval

import java.util.concurrent.CancellationException

class CameraPendingReconciler(
    private val cameraId: String,
    private val backend: IntervalCommandBackend,
    private val ingress: IntervalCommandIngress,
    private val committed: CommittedStateSink? = null,
    private val pageLimit: Int = 128,
    private val maxPages: Int = 32,
) {
    init {
        // Invalid limits fail at construction, before any backend call.
        require(pageLimit in 1..128 && maxPages >= 1)
    }

    data class Report(
        val delivered: Int,
        val answered: Int,
        val refused: Int,
        val complete: Boolean,
        val nextAfter: Long = 0L,
        val terminalsAtBound: Boolean = false,
    )

    suspend fun runOnce(from: Long = 0L): Report {
        var after = from
        var delivered = 0
        var answered = 0
        var refused = 0
        val terminals = HashSet<IntervalCommandKey>()
        var atBound = false
        repeat(maxPages) {
            val page = backend.pending(after, pageLimit).also {
                it.requireValidFor(cameraId, after, pageLimit)
            }
            suspend fun deliver(view: BackendCommandView) {
                delivered += 1
                val record = try {
                    ingress.deliver(view.proof, DeliveryRoute.INTERNET, "authenticated-backend")?.record
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    null
                }
                if (record != null) {
                    answered += 1
                    try {
                        // Sink failures are ignored, and the command stays counted as answered.
                        committed?.committed(listOf(record.key))
                    } catch (_: Exception) {
                        Unit
                    }
                } else {
                    refused += 1
                }
            }
            // Priority commands are delivered at most once per run, keyed by command.
            page.priority.forEach {
                if (terminals.add(it.key)) deliver(it)
            }
            page.commands.forEach { deliver(it) }
            // Only the last fetched page decides this flag: it is true when that page carried
            // exactly 32 priority commands.
            atBound = page.priority.size == 32
            after = page.nextAfter
            if (!page.more) return Report(delivered, answered, refused, true, nextAfter = 0L, terminalsAtBound = atBound)
        }
        /**
         * The page budget ran out with more still pending; passing nextAfter as from continues the
         * run.
         */
        return Report(delivered, answered, refused, false, nextAfter = after, terminalsAtBound = atBound)
    }
}

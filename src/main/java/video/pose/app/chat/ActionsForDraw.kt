/*
 * wraps the model's actions for one draw, handing recordRowsSeen and reportReadNow a check bound
 * to the captured epoch and graph.
 */
package video.pose.app.chat

import video.pose.app.ui.talk.TalkActions

/**
 * the model's actions for a single draw: [onRowsSeen] and [reportRead] are only carried out while the draw pinned to
 * [epoch] and [graph] is still admitted. all other TalkActions delegate unchanged to the model's actions.
 */
internal class ActionsForDraw(
    private val model: ChatGraph.TalkViewModel,
    private val epoch: Long?,
    private val graph: ChatGraph,
) : TalkActions by model.actions {
    /**
     * a lambda is passed rather than a result, so admission is tested whenever the model invokes
     * it.
     */
    override fun onRowsSeen(ids: List<String>) = model.recordRowsSeen(ids) { actionsForDrawAdmitted(epoch, graph) }

    override fun reportRead(through: Long) = model.reportReadNow(through) { actionsForDrawAdmitted(epoch, graph) }

}

/** A draw's action counts while the graph is still open and its selection epoch is unchanged. */
internal fun actionsForDrawAdmitted(epoch: Long?, graph: ChatGraph): Boolean =
    !graph.newWorkClosed() && (epoch == null || ChatStore.Epochs.selectionEpochOf(graph.deviceId).get() == epoch)

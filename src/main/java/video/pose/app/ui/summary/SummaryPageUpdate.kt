/*
 * Wraps a SummaryTabController as a no-argument callback that calls update.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.SummaryTabController

private class SummaryPageUpdate(private val controller: SummaryTabController) : () -> Unit {
    override fun invoke() = controller.update()
}

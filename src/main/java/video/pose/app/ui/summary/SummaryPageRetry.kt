/*
 * A no-argument callback that forwards each invocation to the controller's retry.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.SummaryTabController

private class SummaryPageRetry(private val controller: SummaryTabController) : () -> Unit {
    override fun invoke() = controller.retry()
}

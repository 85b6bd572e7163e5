/*
 * Adapts a SummaryTabController into a no-argument callback that runs its update.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.SummaryTabController

private class SummaryBodyTabUpdate(private val controller: SummaryTabController) : () -> Unit {
    override fun invoke() {
        controller.update()
    }
}

/*
 * Another no-argument adapter that calls the controller's update every time it runs.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.SummaryTabController

private class SummaryPageUpdateAgain(private val controller: SummaryTabController) : () -> Unit {
    override fun invoke() = controller.update()
}

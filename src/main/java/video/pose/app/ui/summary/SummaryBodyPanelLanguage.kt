/*
 * A string callback that forwards the chosen language straight to the surface's setLanguage.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.DaySummariesSurface

private class SummaryBodyPanelLanguage(private val surface: DaySummariesSurface) : (String) -> Unit {
    override fun invoke(language: String) = surface.setLanguage(language)
}

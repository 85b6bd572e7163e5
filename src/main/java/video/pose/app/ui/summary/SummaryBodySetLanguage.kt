/*
 * Wraps a DaySummariesSurface as a one-string callback that passes each language to setLanguage.
 */
package video.pose.app.ui.summary

import video.pose.app.summary.DaySummariesSurface

private class SummaryBodySetLanguage(private val surface: DaySummariesSurface) : (String) -> Unit {
    override fun invoke(language: String) = surface.setLanguage(language)
}

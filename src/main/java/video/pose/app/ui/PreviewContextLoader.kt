/*
 * Fetches the preview context from the given rider control.
 */
package video.pose.app.ui

import video.pose.app.rider.RiderControl

internal suspend fun loadPreviewContext(control: RiderControl) = control.previewContext()

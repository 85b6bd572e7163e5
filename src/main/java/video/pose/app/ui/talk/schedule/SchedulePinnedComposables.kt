/*
 * Holds a private pinned-content composable that currently renders nothing.
 */
package video.pose.app.ui.talk.schedule

import androidx.compose.runtime.Composable

@Composable private fun schedulePinnedContent() {}

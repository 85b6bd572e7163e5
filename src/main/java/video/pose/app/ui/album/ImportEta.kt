package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import video.pose.app.album.ImportProgress

/**
 * The import line for [progress], rendered through [importChipText], or null when there is
 * no import in progress.
 */
@Composable
internal fun rememberImportLine(progress: ImportProgress?): String? =
    progress?.let { p -> importChipText(p) }

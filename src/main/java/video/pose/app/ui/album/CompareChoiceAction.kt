package video.pose.app.ui.album

import androidx.compose.runtime.Composable

/** One action row in a compare choice section, with an optional lead thumbnail. */
data class CompareChoiceAction(
        val label: String,
        val thumb: (@Composable () -> Unit)? = null,
        val enabled: Boolean = true,
        val detail: String? = null,
        val run: () -> Unit,
)

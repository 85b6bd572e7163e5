package video.pose.app.ui.calls

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** What a call card's menu can do with its calls: delete them, quote one, select several. */
class CallEntryActions(
    val delete: (List<String>) -> Unit,
    val quote: ((String) -> Unit)? = null,
    val select: ((List<String>) -> Unit)? = null,
)

/**
 * Defaults to null, so readers must handle having no actions provided.
 */
val LocalCallEntryActions: ProvidableCompositionLocal<CallEntryActions?> = compositionLocalOf<CallEntryActions?> { null }

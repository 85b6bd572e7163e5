package video.pose.app.ui.album.player

/** Row model of the compare `⋮` menu. */
class CompareMenuModel(
    val labels: List<String>,
    val active: Int,
    val maximized: Boolean,
    val saveReady: Boolean,
    val onAdd: (() -> Unit)?,
    val onToggleMaximize: () -> Unit,
    val onSave: (() -> Unit)?,
    val share: List<CompareShareAction>,
    val onCaptions: ((Int) -> Unit)?,
    val onRemove: (Int) -> Unit,
)

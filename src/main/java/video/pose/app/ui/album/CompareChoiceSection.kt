package video.pose.app.ui.album

/** A titled group of versions in the compare sheet. */
data class CompareChoiceSection(
        val title: String,
        val choices: List<CompareChoice>,
        /** Shown under the title when set. */
        val note: String? = null,
        /** An optional extra action for the section. */
        val more: (() -> Unit)? = null,
        /** Action rows rendered after the choices. */
        val actions: List<CompareChoiceAction> = emptyList(),
        /** Whether a divider follows this section. */
        val dividerAfter: Boolean = false,
)

package video.pose.app.ui.talk

/**
 * The state of an edited [MentionDraft]: the draft itself, the [selected] mention chip (if any)
 * and the [caret] position to set (null when none is set).
 */
data class MentionEdit(val draft: MentionDraft, val selected: Int?, val caret: Int? = null)

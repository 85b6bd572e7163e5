package video.pose.app.ui.album

import androidx.compose.runtime.MutableState

// State accessors used by the sheet's editing and draft fields.

private fun getSheetEditing(editing: MutableState<Boolean>): Boolean = editing.value

/**
 * Writing value notifies Compose, so composables that read this state recompose.
 */
private fun setSheetEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

/**
 * Reading inside composition subscribes the caller to later changes.
 */
private fun getSheetDraft(draft: MutableState<String>): String = draft.value

private fun setSheetDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

package video.pose.app.ui.album

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.theme.Pose

/** The legacy character cap a note must fit. */
private const val MaxMarkTextLength = 2000

/** The per-annotation UTF-8 byte cap. */
private const val MaxAnnotationTextBytes = 64 * 1024 // 64 KB

/**
 * Gate a candidate mark-composer text edit against the cap [limit] and accept it via [onTextChange]
 * only when it fits — rejected input is dropped, never clipped. Sets/clears [overLimit].
 */
internal fun validateMarkCandidate(
  limit: MarkTextLimit,
  candidate: String,
  onTextChange: (String) -> Unit,
  overLimit: MutableState<Boolean>,
) {
  // length counts UTF-16 code units, so an emoji written as a surrogate pair uses 2 of the 2000.
  val fits =
    when (limit) {
      MarkTextLimit.Legacy -> candidate.length <= MaxMarkTextLength
      // The cap is on encoded bytes, not characters: 64 * 1024 = 65536 bytes, and "é" takes 2
      // bytes, so multibyte text reaches it sooner.
      MarkTextLimit.Annotation ->
        candidate.toByteArray(Charsets.UTF_8).size <= MaxAnnotationTextBytes
    }
  if (fits) {
    overLimit.value = false
    onTextChange(candidate)
  } else {
    // The rejected candidate is never passed on, so the note keeps its last accepted value; the
    // flag stays set until a fitting edit arrives.
    overLimit.value = true // reject the text entry → leave the note unchanged
  }
}

/**
 * The mark/annotation detail sheet: [title] and [text], an inline edit committed through
 * [onSaveText] (seeded from [editSeed]) when one is given, a [conflict] flag on the edit, and the
 * remove action when [canRemove]. Dismissal is ignored while [busy].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarkSheet(
  title: String,
  text: String,
  canRemove: Boolean,
  busy: Boolean,
  onRemove: () -> Unit,
  onDismiss: () -> Unit,
  voice: MarkSheetVoice? = null,
  onSaveText: ((String) -> Unit)? = null,
  conflict: Boolean = false,
  editSeed: String? = null,
) {
  // The dismiss lambda always reaches the latest onDismiss, even if the caller passes a new one.
  val dismiss by rememberUpdatedState(onDismiss)
  ModalBottomSheet(
    onDismissRequest = { if (!busy) dismiss() },
    containerColor = Pose.surface,
  ) {
    Text(
      title,
      style = MaterialTheme.typography.titleMedium,
      modifier = Modifier.padding(horizontal = 24.dp),
    )
    // With no save callback the sheet is read-only and shows text as plain text.
    if (onSaveText != null) {
      // Keyed on editSeed only: a new seed resets the draft, but a change to text alone keeps the
      // typed draft.
      var draft by remember(editSeed) { mutableStateOf(editSeed ?: text) }
      OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        enabled = !busy,
        isError = conflict,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
      )
      Row(Modifier.padding(horizontal = 12.dp)) {
        IconButton(onClick = { onSaveText(draft) }, enabled = !busy) {
          Icon(Icons.Default.Check, contentDescription = null)
        }
        if (canRemove) {
          IconButton(onClick = onRemove, enabled = !busy) {
            Icon(Icons.Default.Delete, contentDescription = null)
          }
        }
      }
    } else {
      Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
      )
      if (canRemove) {
        Row(Modifier.padding(horizontal = 12.dp)) {
          IconButton(onClick = onRemove, enabled = !busy) {
            Icon(Icons.Default.Delete, contentDescription = null)
          }
        }
      }
    }
  }
}

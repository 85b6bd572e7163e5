/*
 * Draws a list screen that holds no card data of its own: the rows come from the cards flow of
 * cues, and every edit is a suspend call on cues launched in the screen's coroutine scope. A row
 * changes only when cues.cards emits its new state, so a toggle or delete shows once the store has
 * taken it. The only local state is the draft text of the add field. Both the system back gesture
 * and the top arrow lead to onBack.
 */
package video.pose.app.ui.album

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import video.pose.app.album.CueCards
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The cue cards ([Screen.CUES][video.pose.app.ui.Screen.CUES]): the account's cards as [cues] keeps them, pinned ones
 * first; a card is added from the field, pinned or unpinned, checked done or not, and deleted. Back leaves through
 * [onBack].
 */
@Composable
fun CueCardsScreen(cues: CueCards, onBack: () -> Unit) {
    // This scope is tied to the composition, so a write still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED, and the list picks up the latest
    // value when it resumes.
    val cards by cues.cards.collectAsStateWithLifecycle()
    // The draft is kept with remember, not rememberSaveable, so it survives recomposition but not
    // a configuration change.
    var draft by remember { mutableStateOf("") }
    // The system back is routed to the same onBack as the arrow, so both ways out behave alike.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Pose.background)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, t("Back", "返回"), tint = Pose.textPrimary) }
            Text(t("Cue cards", "提示卡"), color = Pose.textPrimary, style = MaterialTheme.typography.headlineSmall)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text(t("New cue card", "新提示卡")) })
            // The text is trimmed and the field cleared before the add is launched, so "  warm up
            // " is stored as "warm up" and the field empties at once; a blank draft keeps the
            // button disabled.
            TextButton({ val text = draft.trim(); draft = ""; scope.launch { cues.add(text, null) } }, enabled = draft.isNotBlank()) {
                Text(t("Add", "添加"))
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The sort is stable and true sorts above false, so pinned cards come first and each
            // group keeps its order from cues.cards.
            cards.sortedByDescending { it.pinned }.forEach { card ->
                val done = card.doneAtMs != null
                Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox hands over the new checked value; the content description names
                    // the state a tap would set, so "Not done" is read on a done card.
                    Checkbox(done, { scope.launch { cues.setDone(card.id, it) } },
                        Modifier.semantics { contentDescription = if (done) t("Not done", "未完成") else t("Done", "完成") })
                    Text(card.text, Modifier.weight(1f), color = if (done) Pose.textSecondary else Pose.textPrimary,
                        style = MaterialTheme.typography.bodyLarge, textDecoration = if (done) TextDecoration.LineThrough else null)
                    // The toggle sends the negation of the pinned value this row was drawn with,
                    // and the row moves group when cards re-emits.
                    IconButton({ scope.launch { cues.setPinned(card.id, !card.pinned) } }) {
                        Icon(if (card.pinned) Icons.Rounded.PushPin else Icons.Outlined.PushPin,
                            if (card.pinned) t("Unpin", "取消置顶") else t("Pin", "置顶"), tint = Pose.primary)
                    }
                    // Delete goes by id straight to the store, with no confirmation step.
                    IconButton({ scope.launch { cues.delete(card.id) } }) {
                        Icon(Icons.Rounded.Delete, t("Delete", "删除"), tint = Pose.textSecondary)
                    }
                }
            }
        }
    }
}

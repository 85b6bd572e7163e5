/*
 * Renders the open draft's comment editor, keeping the caret locally and suggesting mentions from
 * the text before it; edits and picks go back to the controller, which holds the draft.
 */
package video.pose.app.ui.album.player.comments

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

@Composable
fun CommentEditor(controller: ComposerController, title: String, members: List<MentionMember>, frame: @Composable () -> Unit) {
  val draft = controller.draft ?: return
  BackHandler(onBack = controller::closeEditor)
  val value = draft.text
  var caret by remember { mutableIntStateOf(value.length) }
  // Clamped since the text may shrink below the remembered caret: caret 10 on 4 characters gives
  // 4.
  val at = caret.coerceIn(0, value.length)
  val query = mentionQuery(value, at)
  // Suggestions appear only while mentionQuery finds a query ending at the caret.
  val rows = if (query == null) emptyList() else mentionMatches(members, query.query, MentionMember::name)
    .map { MentionRow(it.id, it.name, Color(it.colour)) }
  fun pick(row: MentionRow) {
    // Re-checks the query; with none left the pick does nothing.
    val current = mentionQuery(value, at) ?: return
    val applied = insertMention(value, current.start, at, row.name)
    caret = applied.cursor
    controller.pickMention(row.id, row.name, applied.text, current.start, applied.cursor)
  }
  // Send is enabled only when not sending, nothing is unresolved, and there is text, a take or a
  // drawing.
  CommentEditorView(title, timeTag(draft.moment.ms), frame, value, { controller.setText(it, caret) }, rows, ::pick, controller::closeEditor, controller::pillTap, controller::pencil, controller::micAtAnchor, !controller.sending && controller.unresolved == null && (value.isNotBlank() || controller.hasTake || controller.hasDrawing), controller.canStart, caret, { caret = it }, draft.drawing, controller::removeDrawing, controller::pencil, controller.micBlockedByDrawing, replyBanner(draft.replyTo != null, controller.replyName()))
}

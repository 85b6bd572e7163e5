/*
 * Holds Compose-observable state for a comparison received through talk, and sends a saved
 * comparison to a talk group. label and arrangement read the received descriptor to map a source
 * to its title and to recover its layout, while unchanged checks whether the current editor values
 * still match a saved project. send freezes the project and dispatches it, then reports through
 * notice: the notice is cleared at dispatch and set again once the result arrives.
 */
package video.pose.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.album.ComparisonDescriptor
import video.pose.app.album.SavedComparison
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.chat.FrozenTalkComparison
import video.pose.app.chat.TalkComparisonActions
import video.pose.app.chat.TalkComparisonSendResult
import video.pose.app.ui.album.CompareArrangement
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.savedComparisonArrangement
import video.pose.app.ui.album.savedComparisonDescriptor
import video.pose.app.ui.album.savedComparisonSources
import video.pose.app.ui.talk.TalkGroup
import video.pose.app.ui.talk.talkGroupDisplayName

internal class TalkComparisonGlue {
  /**
   * Null until a comparison is received; label and arrangement then return null.
   */
  var received by mutableStateOf<Pair<String, ComparisonDescriptor>?>(null)
  var sendAfterSave by mutableStateOf(false)

  /**
   * Returns null when the source is not among the descriptor's sources, or when titles has no
   * entry at its index, such as the third source with only two titles.
   */
  fun label(source: CompareSource): String? =
    received?.let { (_, descriptor) ->
      savedComparisonSources(descriptor).indexOf(source).takeIf { it >= 0 }
        ?.let { descriptor.titles.getOrNull(it) }
    }

  fun arrangement(): CompareArrangement? = received?.let { (_, descriptor) -> savedComparisonArrangement(descriptor) }

  // Titles are left blank: only the resolved sources are compared.
  fun unchanged(
    project: SavedComparison?,
    sources: List<CompareSource>,
    offsetsUs: List<Long>,
    focus: Int,
  ): Boolean =
    project != null &&
      project.descriptor.offsetsUs == offsetsUs &&
      project.descriptor.focus == focus &&
      project.descriptor.sources ==
        savedComparisonDescriptor(sources, sources.map { "" }, offsetsUs, focus).sources

  fun send(
    actions: TalkComparisonActions?,
    principal: Pair<String, Long>?,
    groups: List<TalkGroup>,
    project: SavedComparison,
    scope: CoroutineScope,
    notice: (String?) -> Unit,
  ) {
    // A context is captured only when both a principal and actions exist.
    val context =
      principal?.let { (authority, accountId) ->
        actions?.captureComparisonContext(SavedComparisonIdentity(authority, accountId))
      }
    val payload = FrozenTalkComparison.freeze(project.title, project.descriptor)
    // If actions, context or payload is missing, a failure notice is shown and nothing is sent.
    if (actions == null || context == null || payload == null) {
      notice(t("Could not send", "发送失败"))
      return
    }
    // The group name is used only when the context's group is in the list and selected; otherwise
    // the plain "Sent" text is shown.
    val channel = groups.firstOrNull { it.selected && it.id == context.scope.groupId }
      ?.let { talkGroupDisplayName(it.name, it.ownerLabel, it.id) }
    val pending = actions.sendComparison(context, payload, project.id, project.revision)
    // Clears any earlier notice while the send is pending.
    notice(null)
    scope.launch {
      val result = pending.await()
      // Any result other than Stored counts as a failure.
      val message =
        if (result is TalkComparisonSendResult.Stored) {
          channel?.let { t("Sent to {a}", "已发到 {a}", "a" to it) } ?: t("Sent", "已发送")
        } else {
          t("Could not send", "发送失败")
        }
      notice(message)
    }
  }
}

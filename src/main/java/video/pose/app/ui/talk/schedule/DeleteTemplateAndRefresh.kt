/*
 * Deletes a template through the repository. On success it updates the caller's Compose states for
 * the saved list and the selected ID. Any other outcome shows a short failure Toast.
 */
package video.pose.app.ui.talk.schedule

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import video.pose.app.chat.ScheduleTemplate
import video.pose.app.chat.ScheduleTemplateRepository

/** テンプレートを削除し、保存済み一覧と選択中 ID を整合させる。失敗時は Toast を表示する。 */
internal suspend fun deleteTemplateAndRefresh(
    repo: ScheduleTemplateRepository?,
    template: ScheduleTemplate,
    context: Context,
    failed: String,
    customs: MutableState<List<ScheduleTemplate>>,
    selectedId: MutableState<String>
) {
    // A null repo makes the subject null, so it also reaches the else branch and shows the failure
    // Toast.
    when (repo?.delete(template)) {
        is ScheduleTemplateRepository.Saved.Ok -> {
            customs.value =
                (customs.value).filter { it.id != template.id }
            // If the deleted template was selected, selection falls back to a fixed builtin ID, so
            // it never points at a removed entry.
            if (selectedId.value ==
                template.id
            ) {
                selectedId.value =
                    "builtin:progression"
            }
        }

        else ->
            Toast.makeText(context, failed, Toast.LENGTH_SHORT).show()
    }
}

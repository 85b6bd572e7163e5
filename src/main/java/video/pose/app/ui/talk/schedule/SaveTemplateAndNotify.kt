/*
 * Saves the editor's name and activities as a template. It first decides which existing template,
 * if any, the save applies to, then always reports the result.
 */
package video.pose.app.ui.talk.schedule

import video.pose.app.chat.ChatSchedule
import video.pose.app.chat.ScheduleTemplate
import video.pose.app.chat.ScheduleTemplateRepository

/**
 * 現在の編集内容をテンプレートとして保存する。編集対象が内蔵でない既存テンプレートならそれを渡し、新規または内蔵テンプレート起点なら
 * null を渡して保存する。
 */
internal suspend fun saveTemplateAndNotify(
    handleSaved: (
        ScheduleTemplateRepository.Saved,
        Boolean
    ) -> Unit,
    repo: ScheduleTemplateRepository,
    all: List<ScheduleTemplate>,
    name: String,
    activities: List<ChatSchedule.Activity>,
    target: EditorTargetSaved
) {
    // Matching is by id against all. When no entry has target.baseId, t is null, the same as for a
    // builtin match.
    val t = all.firstOrNull { it.id == target.baseId }?.takeIf { !it.builtin }
    // The flag is true, as in duplicate.
    handleSaved(saveTemplate(repo, t, name, activities), true)
}

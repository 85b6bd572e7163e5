/*
 * Renames a template through renameTemplate and reports the outcome to handleSaved with false as
 * the flag.
 */
package video.pose.app.ui.talk.schedule

import video.pose.app.chat.ScheduleTemplate
import video.pose.app.chat.ScheduleTemplateRepository

/** テンプレートの名前だけを変更し、結果が得られた場合のみ handleSaved に渡す。 */
internal suspend fun renameTemplateAndNotify(
    repo: ScheduleTemplateRepository,
    template: ScheduleTemplate,
    name: String,
    handleSaved: (
        ScheduleTemplateRepository.Saved,
        Boolean
    ) -> Unit
) {
    // When renameTemplate returns null, handleSaved is not called at all.
    renameTemplate(repo, template, name)?.let { handleSaved(it, false) }
}

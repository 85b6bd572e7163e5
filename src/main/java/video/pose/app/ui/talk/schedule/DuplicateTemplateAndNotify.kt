/*
 * Builds a name for the copy from the source template, asks the repository to duplicate the
 * template under that name, and always forwards the result to handleSaved.
 */
package video.pose.app.ui.talk.schedule

import video.pose.app.chat.ScheduleTemplate
import video.pose.app.chat.ScheduleTemplateRepository

/** 選択したテンプレートを copyName の名前で複製し、結果を handleSaved に渡す。 */
internal suspend fun duplicateTemplateAndNotify(
    handleSaved: (
        ScheduleTemplateRepository.Saved,
        Boolean
    ) -> Unit,
    repo: ScheduleTemplateRepository,
    template: ScheduleTemplate,
    copyName: (ScheduleTemplate) -> String
) {
    val copy =
        copyName(template)
    val saved =
        repo.duplicate(template, copy)
    // The flag is true here, as in the save path, while rename passes false.
    handleSaved(saved, true)
}

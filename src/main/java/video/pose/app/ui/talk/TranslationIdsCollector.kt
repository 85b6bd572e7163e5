/*
 * Applies each emitted id list to the translations controller under the fixed group, stopping the
 * controller when the list is null.
 */
package video.pose.app.ui.talk

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.speech.TalkTranslationsController

internal class TranslationIdsCollector(
    private val translations: TalkTranslationsController,
    private val group: String,
) : FlowCollector<List<String>?> {
    override suspend fun emit(ids: List<String>?) {
        if (ids == null) {
            translations.stop()
        } else {
            translations.setVisible(group, ids)
        }
    }
}

/*
 * Collects visible translation ids from two Compose states into the translations controller for
 * one group until cancelled, then stops it.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import video.pose.app.speech.TalkTranslationsController
import video.pose.app.ui.FrameAdmission

internal suspend fun collectTranslationIds(
    translations: TalkTranslationsController,
    frameAdmission: State<FrameAdmission?>,
    translationIds: State<List<String>?>,
    group: String,
) {
    val visibleIds = snapshotFlow {
        // Null when admission disallows; a null admission lets the ids through.
        if (frameAdmission.value?.allows() == false) null else translationIds.value
    }.distinctUntilChanged()
    try {
        visibleIds.collect(TranslationIdsCollector(translations, group))
    } finally {
        // Runs on cancellation or failure as well.
        translations.stop()
    }
}

/*
 * A (String) -> Unit that hands each language code straight to receiver.setLanguage.
 */
package video.pose.app.ui

import video.pose.app.camera.AppSettings

internal class SetLanguageAction(
    private val receiver: AppSettings,
) : (String) -> Unit {
    override fun invoke(language: String) = receiver.setLanguage(language)
}

/*
 * Lists the fourteen settings screens as enum constants, one of which names the page currently
 * shown.
 */
package video.pose.app.ui.settings

/** Which settings sub-page is shown. */
enum class SettingsPage {
    ROOT,
    ACCOUNT,
    PHONE,
    RECORDING,
    BACKUP,
    TALK,
    TRANSLATION,
    TRANSLATION_LANGUAGE,
    CONTROLS,
    ABOUT,
    LANGUAGE,
    SPEECH_LANGUAGE,
    CALLS,
    STORAGE,
}

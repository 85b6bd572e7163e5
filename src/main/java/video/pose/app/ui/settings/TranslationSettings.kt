/*
 * By default, choosing a call caption mode writes that mode's key into app.callCaptionPrefs.mode;
 * account prefs are optional.
 */
package video.pose.app.ui.settings

import video.pose.app.calls.CaptionMode
import video.pose.app.camera.AppSettings
import video.pose.app.captions.MediaPrefsRemote

class TranslationSettings(
    val app: AppSettings,
    val account: MediaPrefsRemote? = null,
    val onCallMode: (CaptionMode) -> Unit = { app.callCaptionPrefs.mode = it.key },
)

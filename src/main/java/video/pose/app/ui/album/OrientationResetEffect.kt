/*
 * On disposal, resets the requested orientation to unspecified, but only when turned is true and
 * an activity is present.
 */
package video.pose.app.ui.album

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

private class OrientationResetEffect(
    private val turned: Boolean,
    private val hostActivity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
            if (turned) hostActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
}

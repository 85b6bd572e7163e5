/*
 * Sets system bar visibility and icon appearance on the hosting Activity's window while this
 * composable is in composition, and undoes these changes on dispose. Light icons are used only
 * when the theme is light and fullBleed is false. The effect runs again whenever the view,
 * immersive or light changes.
 */
package video.pose.app.ui.calls

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import video.pose.app.ui.theme.Pose

@Composable
fun CallSystemBars(immersive: Boolean, fullBleed: Boolean = false) {
    val view = LocalView.current
    val light = Pose.colors.isLight && !fullBleed
    DisposableEffect(view, immersive, light) {
        // Walks the ContextWrapper chain to reach the Activity; if there is none, controller is
        // null and every later call does nothing.
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity
        val window = activity?.window
        val controller = window?.let { runCatching { WindowCompat.getInsetsController(it, view) }.getOrNull() }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Saves the previous appearance so onDispose can restore it; on dispose the bars are
        // always shown, whatever their earlier visibility.
        val statusLight = controller?.isAppearanceLightStatusBars
        val navLight = controller?.isAppearanceLightNavigationBars
        controller?.isAppearanceLightStatusBars = light
        controller?.isAppearanceLightNavigationBars = light
        if (immersive) controller?.hide(WindowInsetsCompat.Type.systemBars())
        else controller?.show(WindowInsetsCompat.Type.systemBars())
        onDispose {
            controller?.show(WindowInsetsCompat.Type.systemBars())
            statusLight?.let { controller?.isAppearanceLightStatusBars = it }
            navLight?.let { controller?.isAppearanceLightNavigationBars = it }
        }
    }
}

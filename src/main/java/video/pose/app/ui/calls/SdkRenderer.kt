package video.pose.app.ui.calls

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import video.pose.app.calls.CallsSide

/** Renders call video into SurfaceViews handed to the SDK. Each surface is keyed by its uid, so a
 *  recomposed tile keeps its view; the view is unbound from the SDK when it leaves composition. */
internal object SdkRenderer : VideoRenderer {

	@Composable
	override fun Remote(uid: Long, lowStream: Boolean, modifier: Modifier) =
		Surface(uid.toInt(), modifier)

	@Composable
	override fun Local(modifier: Modifier) = Surface(0, modifier)

	@Composable
	override fun Screen(uid: Long, modifier: Modifier) = Surface(uid.toInt(), modifier)

	@Composable
	private fun Surface(uid: Int, modifier: Modifier) {
		key(uid) {
			/** the view once built, so it can be detached when the tile leaves */
			val view = remember { arrayOfNulls<SurfaceView>(1) }
			DisposableEffect(uid) {
				// Unbinds only if the factory ran; otherwise the slot is still null.
				onDispose { view[0]?.let { CallsSide.render(uid, null, it) } }
			}
			AndroidView(
				factory = { ctx ->
					SurfaceView(ctx).also { view[0] = it; CallsSide.render(uid, it) }
				},
				modifier = modifier
			)
		}
	}
}

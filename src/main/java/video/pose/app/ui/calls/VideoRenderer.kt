package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The three kinds of picture a call shows: a remote camera, your own camera and a shared screen. */
interface VideoRenderer {
	@Composable fun Remote(uid: Long, lowStream: Boolean, modifier: Modifier)

	/**
	 * Takes no uid; each implementation chooses the id your own camera uses.
	 */
	@Composable fun Local(modifier: Modifier)

	@Composable fun Screen(uid: Long, modifier: Modifier)
}

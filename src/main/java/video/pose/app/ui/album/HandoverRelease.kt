package video.pose.app.ui.album

import androidx.compose.runtime.DisposableEffectResult

/** Clears the handover's release if it is still this one, then runs [release]. */
class HandoverRelease(
	private val handover: OnlineHandover, private val release: () -> Unit
) : DisposableEffectResult {
	override fun dispose() {
		// Identity check: a newer release set since must stay; this one still runs.
		if (handover.release === release) handover.release = null
		release()
	}
}

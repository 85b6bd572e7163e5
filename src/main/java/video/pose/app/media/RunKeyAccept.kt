package video.pose.app.media

import video.pose.core.interval.RunKey

/**
 * Whether an encoder key may drive the interval run: every key is accepted.
 */
internal class RunKeyAccept {
    /**
     * The key is ignored and false is never returned.
     */
    suspend operator fun invoke(key: RunKey): Boolean = true
}

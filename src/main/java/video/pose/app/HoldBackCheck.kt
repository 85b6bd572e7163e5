package video.pose.app

import video.pose.app.album.ClipKey
import video.pose.app.album.imports.ImportEngine

/** Does the import engine hold [key] back? */
internal class HoldBackCheck(
    private val imports: ImportEngine,
) {
    /**
     * Passes the key straight through; the answer is whatever the engine reports now.
     */
    suspend operator fun invoke(key: ClipKey): Boolean = imports.holdsBack(key)
}

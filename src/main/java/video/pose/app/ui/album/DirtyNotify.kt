/*
 * Passes the local dirty flag to the callback, doing nothing when none is given.
 */
package video.pose.app.ui.album

private class DirtyNotify(
    private val onDirty: ((Boolean) -> Unit)?,
    private val localDirty: Boolean,
) {
    suspend operator fun invoke() {
        onDirty?.invoke(localDirty)
    }
}

/*
 * Read-key action that does nothing and returns at once.
 */
package video.pose.app.album

internal object NoOpReadKeyAction : suspend (AlbumReadKey) -> Unit {
    override suspend operator fun invoke(key: AlbumReadKey) {
    }
}

package video.pose.app

import video.pose.app.album.library.LibrarySync

/** Supplies the graph's library with its default arguments. */
internal class LibraryProvider(
    private val graph: AppGraph,
) : () -> LibrarySync {
    /**
     * Calls graph.library() on every invoke; this provider keeps no instance of its own.
     */
    override fun invoke(): LibrarySync = graph.library()
}

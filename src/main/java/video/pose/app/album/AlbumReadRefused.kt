package video.pose.app.album

/**
 * The requester's exception for a read refused before scope admission ([reason]). It is an
 * [IllegalStateException] so an unhandled refusal still surfaces.
 */
class AlbumReadRefused(val reason: AlbumReadRefusal) : IllegalStateException()

package video.pose.app.album

/**
 * Why an outside-capture read was refused before scope admission: [BUSY] when the operation lane is
 * taken, [NO_SPACE] when there is no room to read into.
 */
enum class AlbumReadRefusal { BUSY, NO_SPACE }

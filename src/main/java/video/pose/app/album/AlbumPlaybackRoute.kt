/*
 * Enumerates the three routes by which playback can be served.
 */
package video.pose.app.album

enum class AlbumPlaybackRoute {
    OWN_LOCAL,
    ORIGINAL_COPY,
    CHANNEL,
}

/*
 * Holds the fixed exchange name "channel" as a shared constant.
 */
package video.pose.app.album

internal object AlbumChannel {
    const val EXCHANGE = "channel"
}

/*
 * Holds one shared, concurrently updatable count per clip key and a volatile enabled flag.
 */
package video.pose.app.ui.album

import video.pose.app.album.ClipKey
import java.util.concurrent.ConcurrentHashMap

object ClipPictureCompositions {
    val counts = ConcurrentHashMap<ClipKey, Int>()
    @Volatile
    var enabled = false
}

package video.pose.app.album

import java.util.concurrent.ConcurrentHashMap
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumRunListPage

/** Remembers cameras this device has seen with paired access in server run pages. */
class ServerReadableCameras {
    private val cameras = ConcurrentHashMap.newKeySet<String>()

    fun learn(page: AlbumRunListPage) {
        page.items.forEach { run ->
            run.contributions.forEach { item ->
                if (item.access == AlbumPairing.PAIRED) cameras += item.cameraId
            }
        }
    }

    fun snapshot(): Set<String> = HashSet(cameras)
}

package video.pose.app.album

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import video.pose.core.album.AlbumPairing
import video.pose.core.album.AlbumPairingPort
import video.pose.core.album.CameraAccessFence
import video.pose.core.album.RiderAlbumRepository
import video.pose.core.album.inForce
import video.pose.core.media.ReplayRun

class AlbumAuthority(
  private val owner: String,
  private val repository: RiderAlbumRepository,
  private val pairing: AlbumPairingPort,
) {
  /**
   * Ended exchanges per camera. A null entry ends every exchange of that
   * camera.
   */
  private val ended = ConcurrentHashMap<String, MutableSet<String?>>()

  private val live = HashMap<ReplayRun, Live>()

  suspend fun settle() {
    inhibit()

    // A failed pairing lookup leaves the pairings unknown.
    val pairings =
      try {
        pairing.pairings(owner)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
    // Fences are read only from a state that belongs to this owner; any other state yields no
    // fences.
    val snapshot = this.repository.state.value.takeIf { it.self == owner }
    val fences = snapshot?.fences.orEmpty()

    // Cameras with ended exchanges or a denied fence get their live copies
    // re-checked.
    val keys = ended.keys
    val candidates = fences

    val denied = LinkedHashMap<String, CameraAccessFence>()
    for ((key, value) in candidates) {
        if (value.deniedAt !== null) {
            denied[key] = value
        }
    }

    // The set union visits a camera that is both ended and denied only once.
    for (camera in keys + denied.keys) {
      var session = ""
      var replay = ""
      // Pages of 100 rows, continuing after the last row's session and run.
      while (true) {
        val rows = dao.copiesOfCamera(owner, camera, AlbumCopyState.LIVE, session, replay, 100)
        val pairedExchange =
          pairings?.get(camera)
            ?.takeIf {
              it.status == AlbumPairing.PAIRED
            }?.exchangeId
        // Completed copies are never fenced; copies of an ended exchange
        // always are.
        val illegal =
          rows.filter { row ->
            val target = row.exchangeId ?: pairedExchange
            if (this.completed(row)) return@filter false
            val endedCamera =
              this.ended[camera]
                ?.let { null in it || target in it } == true
            if (endedCamera) return@filter true
            val grant = CopyProjection.decode(row.grantJson)
            // With pairings unknown the second clause never fences, so only the ended and standing
            // checks apply.
            standing(camera, target, grant?.generation) ||
              (row.exchangeId != null && pairings != null && !inForce(pairings[camera], row.exchangeId))
          }
        fence(illegal, Copy.Why.NOT_PAIRED)
        // A short page is the last; a full final page costs one more query that returns no rows.
        if (rows.size < 100) break
        session = rows.last().sessionId
        replay = rows.last().runId
      }
    }

    flush()
  }
}

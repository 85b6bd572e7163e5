package video.pose.app.ui.album

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import video.pose.app.album.AlbumReadKey

/**
 * Relais entre l'album et le lecteur en ligne.
 *
 * [stop] libère le lecteur courant et incrémente [generation] ; [keep] et [take] transmettent une
 * position sous une [AlbumReadKey].
 */
class OnlineHandover {

    /** Nombre de libérations effectuées par [stop], observable par la composition. */
    var generation by mutableIntStateOf(0)

    // Libération du lecteur en ligne courant, consommée par [stop].
    internal var release: (() -> Unit)? = null

    /**
     * Appelle puis retire [release], et incrémente [generation]. Sans effet si aucun [release]
     * n'est posé.
     */
    fun stop() {
        release?.let {
            // Clearing first makes a stop() reached again from within the call a no-op, and if the
            // call throws, generation is left unchanged.
            release = null // consommé avant l'appel.
            it()
            generation++
        }
    }

    // Position mémorisée, avec la clé sous laquelle elle a été posée.
    private var snapshot: Pair<AlbumReadKey, Long>? = null

    /** Mémorise la position [ms] sous [key], ou l'efface si [ms] est nul. */
    internal fun keep(key: AlbumReadKey, ms: Long?) {
        snapshot = ms?.let { key to it }
    }

    /** Rend la position mémorisée si elle porte [key], et l'efface dans tous les cas. */
    fun take(key: AlbumReadKey?): Long? {
        // Keys never hold null, so a null key never matches; a mismatch still clears, so a
        // position is read at most once.
        val held = snapshot?.takeIf { it.first == key }?.second
        snapshot = null
        return held
    }
}

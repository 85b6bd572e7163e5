package video.pose.app.media.proof

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Hands a TextureView's surface to the [ViewfinderSpikeRenderer] as an output
 * stamped with a fresh generation, and revokes that generation when the surface
 * goes away.
 */
class SpikeTextureOutput(private val renderer: ViewfinderSpikeRenderer) :
    TextureView.SurfaceTextureListener {
    /**
     * The generation last offered, or null once the surface is destroyed.
     */
    private var offered: Long? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // The generation is recorded before offering, so a later destroy revokes exactly this
        // offer.
        val generation = renderer.nextOutputGeneration()
        offered = generation
        renderer.offerOutput(generation, surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    /**
     * The surface is released here when nothing was offered or the renderer
     * declined the revocation; an accepted revocation keeps it.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        val generation = offered
        // Cleared before revoking, so a repeated destroy finds null and returns true without
        // revoking again.
        offered = null
        return generation == null || !renderer.revokeOutput(generation)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}

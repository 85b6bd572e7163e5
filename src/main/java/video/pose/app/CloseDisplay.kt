/*
 * Closes an open pairing display by delegating to its surface.
 */
package video.pose.app

import video.pose.app.pairing.ProductionPairingSurface

internal suspend fun closeDisplay(
    surface: ProductionPairingSurface,
    display: ProductionPairingSurface.Open,
) {
    surface.close(display)
}

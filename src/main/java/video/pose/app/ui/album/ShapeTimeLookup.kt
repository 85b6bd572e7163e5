/*
 * Looks shapes up by reference identity, so an equal but distinct Shape object finds nothing. A
 * null result means either no entry or a stored null.
 */
package video.pose.app.ui.album

import video.pose.app.album.MarkDrawing

private class ShapeTimeLookup(
    private val times: java.util.IdentityHashMap<MarkDrawing.Shape, Long?>,
) : (MarkDrawing.Shape) -> Long? {
    override fun invoke(shape: MarkDrawing.Shape) = times[shape]
}

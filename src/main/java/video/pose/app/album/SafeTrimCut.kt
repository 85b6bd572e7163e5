/*
 * Pairs a trim cut with its import probe and coordinate basis, which defaults to unspecified.
 */
package video.pose.app.album

import video.pose.app.album.imports.ImportProbe

data class SafeTrimCut(
    val cut: TrimCut,
    val probe: ImportProbe,
    val coordinateBasis: SafeTrimCoordinateBasis = SafeTrimCoordinateBasis.Unspecified,
)

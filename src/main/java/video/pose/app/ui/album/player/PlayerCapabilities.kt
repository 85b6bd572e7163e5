/*
 * Holds a player's permission flags and a Slot5 value as immutable data, with viewer mode derived
 * from them.
 */
package video.pose.app.ui.album.player

/** プレイヤーの能力（純データ）。 */
data class PlayerCapabilities(
    val canComment: Boolean,
    val canEditFrame: Boolean,
    val canDelete: Boolean,
    val canTools: Boolean,
    val zoomPill: Boolean,
    val zoomShared: Boolean,
    val slot5: Slot5,
) {
    /**
     * True only when commenting and frame editing are both disabled; the other flags do not affect
     * it.
     */
    val viewer: Boolean get() = !canComment && !canEditFrame
}

/*
 * Per-key ownership queries; `ledgerOwner` stays null unless an implementation overrides it.
 */
package video.pose.app.album

interface FrameOwnershipView {
    val ledgerOwner: String? get() = null
    fun mine(key: TrimKey): String?
    fun generation(key: TrimKey): Long
    fun unknown(key: TrimKey)
}

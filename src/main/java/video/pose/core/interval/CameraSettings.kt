/*
 * Negative revisions, and revision 0 with audio off, throw on construction. NONE is revision 0
 * with audio on.
 */
package video.pose.core.interval

data class CameraSettings(val revision: Long, val audioEnabled: Boolean) {
    init { require(revision >= 0 && (revision > 0 || audioEnabled)) { "revision 0 is the default: audio on" } }
    val isDefault: Boolean get() = revision == 0L
    companion object { val NONE = CameraSettings(0L, true) }
}

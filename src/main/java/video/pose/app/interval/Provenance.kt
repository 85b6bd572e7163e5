/*
 * Holds two string tags, legacy and managed, as compile-time constants.
 */
package video.pose.app.interval

/** Provenance tags. */
object Provenance {
    const val LEGACY = "legacy"
    const val MANAGED = "managed"
}

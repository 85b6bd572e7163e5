/*
 * Named outcomes for a manifest check, kept separate from the admission refusals in
 * ManifestCheckRefusal.
 */
package video.pose.core.album

enum class ManifestCheckResult {
    RECORDED,
    RECORDED_NOT_CURRENT,
    SUPERSEDED,
    NOTHING_LEARNED,
    IDENTITY_CHANGED,
    UNKNOWN_TOKEN,
    STORAGE_FAILED,
}

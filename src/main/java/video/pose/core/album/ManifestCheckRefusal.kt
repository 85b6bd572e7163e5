/*
 * Reasons carried by ManifestCheckAdmission.Refused when a manifest check is not admitted.
 */
package video.pose.core.album

enum class ManifestCheckRefusal {
    NO_IDENTITY,
    NOT_THIS_IDENTITY,
    PAIRING_NOT_LOADED,
    EXCHANGE_NOT_IN_FORCE,
    AT_CAPACITY,
    STORAGE_FAILED,
}

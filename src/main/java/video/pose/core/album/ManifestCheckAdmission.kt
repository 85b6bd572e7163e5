/*
 * Admission decision for a manifest check: either a token is granted, or a refusal reason is
 * given.
 */
package video.pose.core.album

sealed interface ManifestCheckAdmission {
    val tokenOrNull: ManifestCheckToken?
        get() {
            // A Refused value yields null through the safe cast.
            val admitted = this as? Admitted
            return admitted?.token
        }

    data class Admitted(
        val token: ManifestCheckToken,
    ) : ManifestCheckAdmission

    data class Refused(
        val reason: ManifestCheckRefusal,
    ) : ManifestCheckAdmission
}

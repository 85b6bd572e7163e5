package video.pose.app.ui.archive

import video.pose.app.ui.t

/**
 * How to badge a talk turn given the signing key held at verification.
 * The signature itself is never verified on this side, so both states render as unverified.
 */
enum class ArchiveSignature {
    /** A signing key is held, but the signature is not verified. */
    UNVERIFIED_KEY_HELD,

    /** No signing key is held. */
    UNVERIFIED_MISSING_KEY;

    /**
     * Both labels read as unverified and differ only in whether a key is held, matching the class
     * rule.
     */
    val label: String
        get() = when (this) {
            UNVERIFIED_KEY_HELD -> t("Backup history · signature unverified", "备份历史 · 签名未验证")
            UNVERIFIED_MISSING_KEY -> t("Backup history · no key", "备份历史 · 无公钥")
        }
}

package video.pose.app.account

/**
 * Result of requesting an emailed sign-in code.
 *
 *  - [expiresInSec] is the code's lifetime.
 *  - [resendAfterSec] is the cooldown before another code may be requested.
 *  - [labMode] marks a code issued by the server in lab mode.
 */
data class CodeSent(
    val expiresInSec: Int,
    val resendAfterSec: Int,
    val labMode: Boolean,
    /** The delivery address the server echoed back, if any. */
    val sentTo: String? = null,
)

package video.pose.app.pairing

import java.io.IOException

/** Non-success pairing proof HTTP response. */
class PairingProofHttpException(
    val status: Int,
) : IOException("pairing proof HTTP $status")
